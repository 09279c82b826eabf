/*
 * Counts the bytes that pass through each read. After every read it reports the running total, the
 * wrapped body's contentLength and whether the end was reached to the owner's listener.
 */
package app.download.net.progress;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

import java.io.IOException;

/**
 * 负责发送下载进度
 */

public class ProgressSource extends ForwardingSource {
    public final ProgressResponseBody owner;
    public long bytesRead = 0;

    public ProgressSource(ProgressResponseBody owner, Source delegate) {
        super(delegate);
        this.owner = owner;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long read = super.read(sink, byteCount);
        // read() returns the number of bytes read, or -1 if this source is exhausted.
        bytesRead += read != -1 ? read : 0;

        // This fires once per read, on whichever thread reads the body. The final call has done
        // set to true and an unchanged total.
        if (owner.getListener() != null)
            owner.getListener().onProgress(bytesRead, owner.getResponseBody().contentLength(), read == -1);
        return read;
    }
}
