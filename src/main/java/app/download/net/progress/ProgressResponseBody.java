/*
 * Wraps a ResponseBody so that reading its bytes reports progress to a ProgressListener. source()
 * builds a buffered source over a ProgressSource on first use. ProgressSource reads the listener
 * and the wrapped body's length back through the protected getters.
 */
package app.download.net.progress;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * 负责进度
 */

public class ProgressResponseBody extends ResponseBody {
    public ResponseBody responseBody;
    public ProgressListener listener;
    public BufferedSource bufferedSource;

    /**
     * contentType() and contentLength() pass straight through to the wrapped body. Only reads made through source()
     * are reported to the listener.
     */
    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The cached source keeps a single running count; a second wrapper would start again at 0.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ProgressSource(this, source);
    }

    protected ProgressListener getListener(){
        return listener;
    }

    protected ResponseBody getResponseBody(){
        return responseBody;
    }
}
