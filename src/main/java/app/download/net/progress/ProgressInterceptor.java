/*
 * Lets each OkHttp call proceed, then rebuilds the response with its body wrapped in a
 * ProgressResponseBody built with the given listener. newBuilder keeps the status and headers of
 * the response.
 */
package app.download.net.progress;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 拦截响应，用ProgressResponseBody包装其数据
 */

public class ProgressInterceptor implements Interceptor {
    public ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), listener))
                .build();
    }
}
