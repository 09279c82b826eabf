/*
 * Passes each response body through unchanged, as a Func1 mapping step in an Rx stream.
 */
package app.download.net.convert;

import okhttp3.ResponseBody;
import rx.functions.Func1;

/**
 * 请求返回的数据交给写入文件的回调，原样传递
 */

public class DownloadConverterFactory implements Func1<ResponseBody, ResponseBody> {
    @Override
    public ResponseBody call(ResponseBody body) {
        return body;
    }
}
