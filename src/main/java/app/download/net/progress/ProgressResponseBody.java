package app.download.net.progress;

import h.J;
import h.X;

import i.I;
import i.i_2;
import i.x;

/**
 * 负责进度
 */

public class ProgressResponseBody extends X {
    public X responseBody;
    public ProgressListener listener;
    public i_2 bufferedSource;

    /**
     * WR() and VR() pass straight through to the wrapped body. Only reads made through source()
     * are reported to the listener.
     */
    public ProgressResponseBody(X responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public J WR() {
        return responseBody.WR();
    }

    @Override
    public long VR() {
        return responseBody.VR();
    }

    @Override
    public i_2 source() {
        // The wrapped source is built once and cached, so every caller shares one ProgressSource
        // and its count is never restarted.
        if (bufferedSource == null) {
            bufferedSource = x.e(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private I wrapSource(I source) {
        return new ProgressSource(this, source);
    }

    protected ProgressListener getListener(){
        return listener;
    }

    protected X getResponseBody(){
        return responseBody;
    }
}
