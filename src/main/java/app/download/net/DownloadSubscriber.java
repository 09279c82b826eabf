/*
 * Passes the Rx lifecycle of one download to the request's ProgressCallback and records the
 * matching DownloadState on the request. Downloader.start also hands this subscriber to
 * ProgressInterceptor as a ProgressListener. onProgress therefore turns per-response byte counts
 * into an absolute file position, stores it as rangeEnd and posts it to the main thread.
 */
package app.download.net;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import app.download.net.progress.ProgressCallback;
import app.download.net.progress.ProgressListener;

/**
 * 进度监听器，用作接受下载进度的监听
 */

public class DownloadSubscriber<T> extends Subscriber<T> implements ProgressListener {
    public DownloadRequest request;

    public WeakReference<ProgressCallback> listenerRef;

    public DownloadSubscriber(DownloadRequest request) {
        // The callback is captured once and held weakly. If the caller drops it, events are
        // silently skipped, and a later setListener on the request is not seen.
        listenerRef =  new WeakReference<>(request.getListener());
        this.request = request;
    }

    @Override
    public void onCompleted() {
        if (listenerRef.get() != null) {
            listenerRef.get().onComplete();
        }
        request.setState(DownloadState.FINISH);
    }

    @Override
    public void onError(Throwable e) {
        // stop runs first, so the listener gets onStop before onError, and STOP is then
        // overwritten by ERROR.
        Downloader.getInstance().stop(request);
        if (listenerRef.get() != null) {
            listenerRef.get().onError(e);
        }
        request.setState(DownloadState.ERROR);
    }

    @Override
    public void onStart() {
        if (listenerRef.get() != null) {
            listenerRef.get().onStart();
        }
        request.setState(DownloadState.START); //开始状态
    }

    @Override
    public void onNext(T t) {
        if (listenerRef.get() != null) {
            listenerRef.get().onNext(t);
        }
    }

    @Override
    public void onProgress(long currentRange, long total, boolean done) {
        //count为已下载的坐标容量位置
        long count;
        // On a resumed request, rangeStart already holds the full length, and total is only the
        // remaining part. For example, with a 1000 byte file paused at 400, the resume response
        // has total 600, and currentRange 100 gives 100+1000-600=500. On a first run, rangeStart
        // is 0, so the full length is stored and the count is used as is.
        if(request.getRangeStart() > total){
            count = currentRange + request.getRangeStart() - total;
        }else {
            request.setRangeStart(total);
            count = currentRange;
        }
        request.setRangeEnd(count);

        if (listenerRef.get() != null) {
            Observable.just(count)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProgressObserver(this));
        }
    }
}
