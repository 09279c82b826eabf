package app.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves DATA at any path ending in .bin from a MockWebServer on this machine, answering
 * "Range: bytes=N-" with 206 and the tail; any other path gets 404.
 */
public class FileServer {
    public static final byte[] DATA = new byte[32 * 1024];

    static {
        new Random(7).nextBytes(DATA);
    }

    /** A slow server sends 1 KiB every 20 ms, so a download can be caught while it runs. */
    public static MockWebServer start(boolean slow) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().endsWith(".bin")) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                MockResponse response = new MockResponse().setResponseCode(from == 0 ? 200 : 206)
                        .setBody(new Buffer().write(DATA, from, DATA.length - from));
                return slow ? response.throttleBody(1024, 20, TimeUnit.MILLISECONDS) : response;
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper, where the callbacks arrive, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
