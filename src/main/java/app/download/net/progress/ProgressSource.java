package app.download.net.progress;

import i.I;
import i.g_2;
import i.m_2;

import java.io.IOException;

/**
 * 负责发送下载进度
 */

public class ProgressSource extends m_2 {
    public final ProgressResponseBody owner;
    public long bytesRead = 0;

    public ProgressSource(ProgressResponseBody owner, I delegate) {
        super(delegate);
        this.owner = owner;
    }

    @Override
    public long c(g_2 sink, long byteCount) throws IOException {
        long read = super.c(sink, byteCount);
        // read() returns the number of bytes read, or -1 if this source is exhausted.
        bytesRead += read != -1 ? read : 0;

        // bytesRead is a running total for this source. The done flag is true only on the call
        // that found it exhausted.
        if (owner.getListener() != null)
            owner.getListener().onProgress(bytesRead, owner.getResponseBody().VR(), read == -1);
        return read;
    }
}
