/*
 * Process-wide singleton that starts, pauses and stops downloads and writes their bodies to disk.
 * The subscribers map, keyed by URL, marks which downloads are running. The requests set holds
 * each request whose Retrofit service has been built. start wires a new DownloadSubscriber into
 * the client's ProgressInterceptor and asks for bytes from rangeEnd onward. It runs
 * DownloadCallback on an io thread and delivers events to the subscriber on the main thread. pause
 * and stop unsubscribe but keep the request in requests, so a later start reuses its stored
 * service and resumes from rangeEnd.
 */
package app.download.net;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import app.download.net.convert.DownloadConverterFactory;
import app.download.net.progress.ProgressInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 下载器
 */

public class Downloader {
    //本类单例
    public static volatile Downloader INSTANCE;


    //请求订阅容器
    public HashMap<String, DownloadSubscriber> subscribers = new HashMap<>();
    //使用中的任务
    public Set<DownloadRequest> requests = new HashSet<>();


    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static Downloader getInstance() {
        if (INSTANCE == null) {
            synchronized (Downloader.class) {
                if(INSTANCE == null){
                    INSTANCE = new Downloader();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 写入文件
     * @param body 请求返回的数据
     * @param saveFile 需要存的地方
     * @param request 此请求
     */
    public void writeResponse(ResponseBody body, File saveFile, DownloadRequest request) throws IOException {
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        // saveLength is the full file size. It comes from contentLength() on a fresh download (rangeStart 0),
        // otherwise from the rangeStart that DownloadSubscriber.onProgress recorded.
        long saveLength;
        if(request.getRangeStart() == 0){
            saveLength = body.contentLength();
        }else {
            saveLength = request.getRangeStart();
        }
        // In "rwd" mode, each write to the file's content goes to storage synchronously.
        RandomAccessFile rf = new RandomAccessFile(saveFile, "rwd");
        FileChannel channel = rf.getChannel();
        try {
        //使用内存映射写入文件
        MappedByteBuffer mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE,
                request.getRangeEnd(), saveLength - request.getRangeEnd());

        byte[] buffer = new byte[1024 * 8];
        int len;
        while ((len = body.byteStream().read(buffer)) != -1) {
            mappedBuffer.put(buffer, 0, len);
        }

        } finally {
        // Runs even when mapping or writing fails, so the stream and file are released.
        body.byteStream().close();
        if (channel != null) {
            channel.close();
        }
        rf.close();
        }
    }


    /**
     * 取消当前下载
     */
    public void cancel(DownloadRequest request) {
        stop(request);
    }


    /**
     * 暂停所有请求任务
     */
    public void pauseAll() {
        // pause removes entries from subscribers only, so iterating requests is safe. Clearing
        // requests afterwards means the next start rebuilds the service.
        for (DownloadRequest request : requests) {
            pause(request);
        }
        subscribers.clear();
        requests.clear();
    }

    /**
     * 暂停指定请求任务
     * @param request 此请求
     */
    public void pause(DownloadRequest request) {
        // Fires PAUSE and onPause even when nothing is running for this URL.
        if(request == null) return;
        request.setState(DownloadState.PAUSE); //暂停状态
        if(request.getListener() != null){
        request.getListener().onPause();
        }
        if(subscribers.containsKey(request.getUrl())){
            subscribers.get(request.getUrl()).unsubscribe();
            subscribers.remove(request.getUrl());
        }
    }

    /**
     * 开始任务
     */
    public void start(DownloadRequest request) {
        // Only one running download per URL; a second start for the same URL does nothing while
        // the first is registered.
        if(request != null && subscribers.get(request.getUrl()) == null){
            DownloadSubscriber downloadSubscriber = new DownloadSubscriber(request);
            subscribers.put(request.getUrl(), downloadSubscriber);

            DownloadService downloadService;
            // DownloadRequest does not override equals, so membership is by object identity.
            if(!requests.contains(request)){
                ProgressInterceptor interceptor = new ProgressInterceptor(downloadSubscriber);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(request.getConnectionTime(), TimeUnit.SECONDS);
                builder.addInterceptor(interceptor);
                downloadService = new Retrofit.Builder().client(builder.build()).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .baseUrl(request.getBaseUrl()).build().create(DownloadService.class);
                request.setService(downloadService);
                requests.add(request);
            }else {
                downloadService = request.getService();
            }

            // For example, rangeEnd 0 gives "bytes=0-", meaning the whole file, and rangeEnd 400
            // gives "bytes=400-", meaning the rest after byte 399.
            downloadService.download("bytes=" + request.getRangeEnd() + "-", request.getUrl())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .map(new DownloadConverterFactory())
                    .doOnNext(new DownloadCallback(this, request))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(downloadSubscriber);

        }
    }

    /**
     * 停止所有请求任务
     */
    public void stopAll() {
        for (DownloadRequest request : requests) {
            stop(request);
        }
        subscribers.clear();
        requests.clear();
    }

    /**
     * 停止指定请求任务
     * @param request 此请求
     */
    public void stop(DownloadRequest request) {
        // Same as pause apart from the state and callback. The request stays in requests unless
        // stopAll clears them.
        if(request == null) return;
        request.setState(DownloadState.STOP); //停止状态
        if(request.getListener() != null){
        request.getListener().onStop();
        }
        if(subscribers.containsKey(request.getUrl())){
            subscribers.get(request.getUrl()).unsubscribe();
            subscribers.remove(request.getUrl());
        }

    }

    /**
     * Returns the live set that start and stopAll modify, not a copy.
     */
    public Set<DownloadRequest> getRequests() {
        return requests;
    }
}
