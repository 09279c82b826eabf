/*
 * Writes a response body to its request's save path through Downloader.writeResponse, handing over
 * the request as well. An IOException is rethrown unchecked with Exceptions.propagate, so the
 * failure reaches the stream's error handler instead of being lost.
 */
package app.download.net;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

/**
 * 将请求返回的数据写入此请求的保存地址
 */

public class DownloadCallback implements Action1<ResponseBody> {
    public Downloader downloader;
    public DownloadRequest request;

    public DownloadCallback(Downloader downloader, DownloadRequest request) {
        this.downloader = downloader;
        this.request = request;
    }

    @Override
    public void call(ResponseBody body) {
        try {
            downloader.writeResponse(body, new File(request.getSavePath()), request);
        } catch (IOException e) {
            // Rethrown unchecked, so it reaches the subscriber's onError.
            throw Exceptions.propagate(e);
        }
    }
}
