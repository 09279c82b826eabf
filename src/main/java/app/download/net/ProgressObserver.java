package app.download.net;

import rx.functions.Action1;

/**
 * 在主线程把已下载的长度交给此请求的进度监听器
 */

public class ProgressObserver implements Action1<Long> {
    public DownloadSubscriber<?> subscriber;

    public ProgressObserver(DownloadSubscriber<?> subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void call(Long count) {
        // The listener may have been collected since the count was recorded.
        if (subscriber.listenerRef.get() != null) {
            subscriber.listenerRef.get().onProgress(count, subscriber.request.getRangeStart());
        }
    }
}
