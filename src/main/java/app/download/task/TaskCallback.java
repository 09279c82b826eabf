/*
 * Writes a task's response body to the task's save path via TaskManager.writeResponse, passing the
 * body's content length. Only after the write succeeds is the task id stored in TaskStore with its
 * save path. A failed write is rethrown unchecked and records nothing.
 */
package app.download.task;

import java.io.File;
import java.io.IOException;

import app.storage.TaskStore;
import okhttp3.ResponseBody;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

/**
 * 将请求返回的数据写入任务的保存地址，写完后记录此任务
 */

public class TaskCallback implements Action1<ResponseBody> {
    public TaskManager taskManager;
    public DownloadTask task;

    public TaskCallback(TaskManager taskManager, DownloadTask task) {
        this.taskManager = taskManager;
        this.task = task;
    }

    @Override
    public void call(ResponseBody body) {
        try {
            taskManager.writeResponse(body, new File(task.getSavePath()), body.contentLength());
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
        // A recorded task keeps its file when TaskManager.stopAll runs.
        TaskStore.putRecord(task.getId(), task.getSavePath());
    }
}
