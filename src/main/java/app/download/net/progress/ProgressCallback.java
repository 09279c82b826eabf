package app.download.net.progress;

/**
 * 请求的进度监听器，回调在主线程
 */

public interface ProgressCallback {
    void onStart();

    /**
     * @param progress 已下载的长度
     * @param total 文件总长度
     */
    void onProgress(long progress, long total);

    void onNext(Object t);

    void onPause();

    void onStop();

    void onComplete();

    void onError(Throwable e);
}
