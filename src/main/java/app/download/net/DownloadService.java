package app.download.net;

import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import rx.Observable;

/**
 * 下载接口
 */

public interface DownloadService {
    /**
     * Streaming, so the body is read while it is written and not held in memory first.
     * @param range 请求头Range，如 "bytes=400-"
     * @param url 完整的下载地址
     */
    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("Range") String range, @Url String url);
}
