/*
 * Singleton that runs a download task against the fixed Constants.DOWNLOAD_BASE_URL and writes the
 * body into a memory-mapped file. start proceeds only while no subscriber is registered, builds a
 * fresh Retrofit service with a 3 second connect timeout, always requests from byte 0, and runs
 * TaskCallback on an io thread before TaskSubscriber sees events on the main thread. stopAll
 * unsubscribes running tasks and deletes files that have no stored record.
 */
package app.download.task;

import android.text.TextUtils;

import com.gensee.utils.FileUtil;

import app.download.Constants;
import app.storage.TaskStore;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import app.download.net.DownloadService;
import app.download.net.convert.DownloadConverterFactory;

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
 * 下载管理
 */

public class TaskManager {
    public static volatile TaskManager INSTANCE;

    //任务订阅容器
    public HashMap<String, TaskSubscriber> subscribers = new HashMap<>();
    //使用中的任务
    public Set<DownloadTask> tasks = new HashSet<>();
    /**
     * The same object that start stores in subscribers; it is replaced on each accepted start.
     */
    public TaskSubscriber subscriber;

    public static TaskManager getInstance() {
        if (INSTANCE == null) {
            synchronized (TaskManager.class) {
                if(INSTANCE == null){
                    INSTANCE = new TaskManager();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * 开始下载，同一时间只处理一个任务
     */
    public void start(DownloadTask task) {
        // A call made while any subscriber is registered is dropped, not queued.
        if(subscribers.size() == 0){
            subscriber = new TaskSubscriber(task);
            subscribers.put(task.getDownUrl(), subscriber);
            tasks.add(task);

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(3L, TimeUnit.SECONDS);
            builder.addInterceptor(interceptor);
            // The task URL is resolved against DOWNLOAD_BASE_URL, and "bytes=0-" always fetches
            // from the start, so nothing is resumed.
            new Retrofit.Builder().client(builder.build()).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).baseUrl(Constants.DOWNLOAD_BASE_URL).build()
                    .create(DownloadService.class)
                    .download("bytes=0-", task.getDownUrl())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .map(new DownloadConverterFactory())
                    .doOnNext(new TaskCallback(this, task))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    /**
     * 停止所有任务的订阅
     */
    public void stopAll(){
        // Only tasks still registered are cancelled, and the tasks set itself is not cleared.
        for (DownloadTask task: tasks) {
            if(subscribers.containsKey(task.getDownUrl())){
                subscribers.get(task.getDownUrl()).unsubscribe();
                subscribers.remove(task.getDownUrl());
                //清除文件
                if(TextUtils.isEmpty(TaskStore.getRecord(task.getId())))
                    FileUtil.deleteFile(task.getSavePath());
            }
        }
    }

    /**
     * 写入文件
     * @param body 请求返回的数据
     * @param saveFile 需要存的地方
     * @param rangeEnd 映射的文件长度
     */
    public void writeResponse(ResponseBody body, File saveFile, long rangeEnd) throws IOException {
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        RandomAccessFile rf = new RandomAccessFile(saveFile, "rwd");
        FileChannel channel = rf.getChannel();
        try {
        //使用内存映射写入文件
        MappedByteBuffer mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE,
                0, rangeEnd);

        byte[] buffer = new byte[1024 * 8];
        int len;
        while ((len = body.byteStream().read(buffer)) != -1) {
            mappedBuffer.put(buffer, 0, len);
        }

        } finally {
        // Runs even on failure, so the stream and file are closed.
        body.byteStream().close();
        if (channel != null) {
            channel.close();
        }
        rf.close();
        }
    }
}
