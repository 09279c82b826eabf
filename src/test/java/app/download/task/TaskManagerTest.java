/*
 * Robolectric tests for TaskManager against FileServer's MockWebServer, checking the saved bytes
 * and the order of TaskListener callbacks. They also check that a second start is refused while a
 * task is registered, and that stopAll deletes only the files of tasks not recorded in TaskStore.
 * setUp resets the singleton, so each test begins with no registered task.
 */
package app.download.task;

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
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MockWebServer server;
    TaskManager manager;

    /** Records the callbacks in order. */
    static class Events implements TaskListener {
        List<String> names = new ArrayList<>();
        DownloadTask completed;

        @Override public void onStart() { names.add("start"); }
        @Override public void onNext(Object t) { names.add("next"); }
        @Override public void onComplete(DownloadTask task) { names.add("complete"); completed = task; }
        @Override public void onError(Throwable e) { names.add("error"); }
    }

    @Before
    public void setUp() {
        TaskManager.INSTANCE = null;
        manager = TaskManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Every test here starts a server, so no null check is needed.
        server.shutdown();
    }

    DownloadTask task(String id, Events events) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setDownUrl(server.url("/" + id + ".bin").toString());
        // Saves under save/<id>, so each task writes its own file.
        task.setSavePath(new File(folder.getRoot(), "save/" + id).getPath());
        task.setListener(events);
        return task;
    }

    @Test
    public void startDownloadsTheWholeFile() throws Exception {
        server = FileServer.start(false);
        Events events = new Events();
        DownloadTask task = task("whole", events);

        manager.start(task);
        await(() -> events.completed != null);

        assertArrayEquals(DATA, Files.readAllBytes(new File(task.getSavePath()).toPath()));
        // Every call is recorded, not just the first of each kind, so this list means exactly one
        // onNext.
        assertEquals(List.of("start", "next", "complete"), events.names);
        assertEquals(task, events.completed);
    }

    @Test
    public void aSecondStartWhileATaskIsRegisteredDoesNothing() throws Exception {
        server = FileServer.start(false);
        Events events = new Events();
        Events second = new Events();
        manager.start(task("first", events));
        await(() -> events.completed != null);

        DownloadTask other = task("second", second);
        manager.start(other);
        // A refused start gives no callback to wait on, so the test just sleeps before checking.
        Thread.sleep(200);

        assertEquals(1, server.getRequestCount());
        assertTrue(second.names.isEmpty());
        // The refused task created no file at its save path.
        assertFalse(new File(other.getSavePath()).exists());
    }

    @Test
    public void stopAllDeletesOnlyUnrecordedFiles() throws Exception {
        server = FileServer.start(true);
        DownloadTask running = task("running", new Events());
        manager.start(running);
        // Waits until the file exists, so stopAll lands on a download that is still writing.
        await(() -> new File(running.getSavePath()).exists());
        manager.stopAll();
        // No record was put for the unfinished task, so its partial file is deleted.
        assertFalse(new File(running.getSavePath()).exists());

        Events events = new Events();
        DownloadTask finished = task("finished", events);
        manager.start(finished);
        await(() -> events.completed != null);
        manager.stopAll();
        // TaskCallback recorded this task after its write, so stopAll keeps the whole file.
        assertArrayEquals(DATA, Files.readAllBytes(new File(finished.getSavePath()).toPath()));
    }
}
