/*
 * Robolectric tests that drive Downloader against FileServer's local MockWebServer, checking the
 * saved bytes, the order of ProgressCallback events and the request state. setUp resets the
 * singleton, so state such as the subscribers map starts empty in each test. Callbacks posted to
 * the main looper arrive while FileServer.await idles that looper, until a condition holds or ten
 * seconds pass. Slow servers are used where a download must be caught mid-stream for pause, cancel
 * or stopAll.
 */
package app.download.net;

import static app.download.FileServer.DATA;
import static app.download.FileServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.FileServer;
import app.download.net.progress.ProgressCallback;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MockWebServer server;
    Downloader downloader;

    /** Records each kind of callback once, in the order first seen. */
    static class Events implements ProgressCallback {
        List<String> names = new ArrayList<>();
        /**
         * last is the most recent progress value and total the last total passed; after a full
         * download both equal DATA.length.
         */
        long last, total;
        /**
         * Stays true only while each progress value is at least the previous one; it starts true,
         * so a run with no progress calls also passes.
         */
        boolean rising = true;
        Throwable error;

        void add(String name) {
            if (!names.contains(name)) names.add(name);
        }

        @Override public void onStart() { add("start"); }
        @Override public void onProgress(long progress, long total) {
            add("progress");
            // &= makes one drop permanent, e.g. progress 10, 5, 20 leaves rising false.
            rising &= progress >= last;
            last = progress;
            this.total = total;
        }
        @Override public void onNext(Object t) { add("next"); }
        @Override public void onPause() { add("pause"); }
        @Override public void onStop() { add("stop"); }
        @Override public void onComplete() { add("complete"); }
        @Override public void onError(Throwable e) { add("error"); error = e; }
    }

    @Before
    public void setUp() {
        Downloader.INSTANCE = null;
        downloader = Downloader.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // baseUrlIsTheSchemeAndHostOfTheUrl never starts a server, so server is null there.
        if (server != null) server.shutdown();
    }

    DownloadRequest request(String path, Events events) throws Exception {
        DownloadRequest request = new DownloadRequest(server.url(path).toString(), events);
        // The file is named after the path, e.g. /a.bin saves to <tmp>/save/a.bin, so two requests
        // in one test never share a file.
        request.setSavePath(new File(folder.getRoot(), "save" + path).getPath());
        return request;
    }

    byte[] saved(DownloadRequest request) throws Exception {
        return Files.readAllBytes(new File(request.getSavePath()).toPath());
    }

    @Test
    public void startDownloadsTheWholeFileWithRisingProgress() throws Exception {
        server = FileServer.start(false);
        Events events = new Events();
        DownloadRequest request = request("/file.bin", events);

        downloader.start(request);
        await(() -> request.getState() == DownloadState.FINISH);

        assertArrayEquals(DATA, saved(request));
        // Exact order: onStart before any progress, then onNext, then onComplete; no pause, stop
        // or error may appear.
        assertEquals(List.of("start", "progress", "next", "complete"), events.names);
        assertTrue(events.rising);
        // Both the final progress and the reported total are 32768, the 32 KiB of DATA.
        assertEquals(DATA.length, events.last);
        assertEquals(DATA.length, events.total);
    }

    @Test
    public void pauseThenStartResumesFromTheSavedByte() throws Exception {
        server = FileServer.start(true);
        Events events = new Events();
        DownloadRequest request = request("/file.bin", events);

        downloader.start(request);
        // Waits until some bytes are recorded, so the pause lands mid-download; the slow server
        // needs about 640 ms for 32 KiB, 1 KiB per 20 ms.
        await(() -> request.getRangeEnd() > 0);
        downloader.pause(request);
        assertEquals(DownloadState.PAUSE, request.getState());
        Thread.sleep(300); // the cancelled read ends on another thread
        // rangeEnd after the pause is the resume offset; it must be below 32768, or the pause came
        // too late to test resuming.
        long saved = request.getRangeEnd();
        assertTrue(saved < DATA.length);

        downloader.start(request);
        await(() -> request.getState() == DownloadState.FINISH);

        // Discards the first recorded request, so the next one taken is the resumed start.
        server.takeRequest();
        // The resumed request asks for the tail from the saved byte, e.g. 4096 saved gives
        // "bytes=4096-", and the server answers 206 with the rest.
        assertEquals("bytes=" + saved + "-", server.takeRequest().getHeader("Range"));
        // The head from the first run plus the tail from the second must rebuild DATA exactly.
        assertArrayEquals(DATA, saved(request));
        assertTrue(events.names.containsAll(List.of("pause", "complete")));
    }

    @Test
    public void cancelStopsAndALaterStartRuns() throws Exception {
        server = FileServer.start(true);
        Events events = new Events();
        DownloadRequest request = request("/file.bin", events);

        downloader.start(request);
        await(() -> request.getRangeEnd() > 0);
        downloader.cancel(request);

        // cancel takes effect at once: the state, the stop callback and the removal from
        // subscribers are all checked without waiting.
        assertEquals(DownloadState.STOP, request.getState());
        assertTrue(events.names.contains("stop"));
        // subscribers is keyed by URL; the entry must be gone, or the later start would be ignored
        // like a duplicate of a live URL.
        assertFalse(downloader.subscribers.containsKey(request.getUrl()));

        downloader.start(request);
        await(() -> request.getState() == DownloadState.FINISH);
        assertArrayEquals(DATA, saved(request));
    }

    @Test
    public void pauseAllAndStopAllReachEveryRunningRequest() throws Exception {
        server = FileServer.start(true);
        Events eventsA = new Events();
        Events eventsB = new Events();
        DownloadRequest a = request("/a.bin", eventsA);
        DownloadRequest b = request("/b.bin", eventsB);

        downloader.start(a);
        downloader.start(b);
        // Both must have received bytes, so pauseAll and stopAll each act on two live downloads at
        // once.
        await(() -> a.getRangeEnd() > 0 && b.getRangeEnd() > 0);
        downloader.pauseAll();
        assertEquals(DownloadState.PAUSE, a.getState());
        assertEquals(DownloadState.PAUSE, b.getState());
        assertTrue(eventsA.names.contains("pause") && eventsB.names.contains("pause"));

        downloader.start(a);
        downloader.start(b);
        // Called right after restarting, without waiting, so stopAll must also reach requests that
        // have only just started.
        downloader.stopAll();
        assertEquals(DownloadState.STOP, a.getState());
        assertEquals(DownloadState.STOP, b.getState());
        assertTrue(eventsA.names.contains("stop") && eventsB.names.contains("stop"));
        assertTrue(downloader.subscribers.isEmpty());
    }

    @Test
    public void anHttpErrorStopsThenReportsTheError() throws Exception {
        server = FileServer.start(false);
        Events events = new Events();
        DownloadRequest request = request("/missing", events);

        downloader.start(request);
        // /missing lacks the .bin suffix, so the server answers 404 and the request ends in ERROR
        // instead of FINISH.
        await(() -> request.getState() == DownloadState.ERROR);

        // the error body's progress is posted on its own and may come at any point
        events.names.remove("progress");
        // onStop comes before onError, and neither next nor complete is reported.
        assertEquals(List.of("start", "stop", "error"), events.names);
        // The error message carries the HTTP status code.
        assertTrue(events.error.getMessage().contains("404"));
    }

    @Test
    public void anErrorOnARequestWithoutAListenerStillStops() throws Exception {
        server = FileServer.start(false);
        // Built without a listener: the error path must still reach ERROR and clear subscribers
        // when there is no callback to call.
        DownloadRequest request = new DownloadRequest(server.url("/missing").toString());
        request.setSavePath(new File(folder.getRoot(), "missing").getPath());

        downloader.start(request);
        await(() -> request.getState() == DownloadState.ERROR);
        assertTrue(downloader.subscribers.isEmpty());
    }

    @Test
    public void aSecondStartOfALiveUrlIsIgnored() throws Exception {
        server = FileServer.start(true);
        DownloadRequest request = request("/file.bin", new Events());
        Events second = new Events();

        downloader.start(request);
        // Same URL as the running request, but a separate request object with its own listener.
        downloader.start(request("/file.bin", second));
        await(() -> request.getState() == DownloadState.FINISH);

        // Only one HTTP request reached the server, and the second listener heard nothing, not
        // even onStart.
        assertEquals(1, server.getRequestCount());
        assertTrue(second.names.isEmpty());
    }

    @Test
    public void baseUrlIsTheSchemeAndHostOfTheUrl() {
        DownloadRequest request = new DownloadRequest("http://127.0.0.1:8080/files/a.zip");
        // Keeps the scheme, host and port, ending with a slash.
        assertEquals("http://127.0.0.1:8080/", request.getBaseUrl());
        // Without a scheme, the text up to and including the first slash is kept.
        assertEquals("example.com/", request.toBaseUrl("example.com/files/a.zip"));
        // With no slash after the host, the URL is returned unchanged and no slash is added.
        assertEquals("https://example.com", request.toBaseUrl("https://example.com"));
    }
}
