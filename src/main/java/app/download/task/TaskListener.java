/*
 * Task callbacks for start, each emitted item, completion with the task, and error.
 */
package app.download.task;

/**
 * 任务监听器，回调在主线程
 */

public interface TaskListener {
    void onStart();

    void onNext(Object t);

    void onComplete(DownloadTask task);

    void onError(Throwable e);
}
