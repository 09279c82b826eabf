/*
 * Forwards the Rx events of one task to the task's TaskListener, which is held weakly. Events are
 * dropped once the listener is null or collected. Unlike DownloadSubscriber, it never changes the
 * task's state, and completion passes the task itself.
 */
package app.download.task;

import java.lang.ref.WeakReference;

import rx.Subscriber;

/**
 * 任务订阅者，将事件传给监听器
 */


public class TaskSubscriber<T> extends Subscriber<T> {

    public WeakReference<TaskListener> listenerRef;
    public DownloadTask task;

    /**
     * The listener is read once here, so a later setListener on the task is not seen.
     */
    public TaskSubscriber(DownloadTask task) {
        listenerRef =  new WeakReference<>(task.getListener());
        this.task = task;
    }

    @Override
    public void onCompleted() {
        if (listenerRef.get() != null) {
            listenerRef.get().onComplete(task);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (listenerRef.get() != null) {
            listenerRef.get().onError(e);
        }
    }

    @Override
    public void onStart() {
        if (listenerRef.get() != null) {
            listenerRef.get().onStart();
        }
    }

    @Override
    public void onNext(T t) {
        if (listenerRef.get() != null) {
            listenerRef.get().onNext(t);
        }
    }
}
