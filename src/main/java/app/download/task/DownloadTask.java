/*
 * Plain holder for one download task: its URL, save path, integer state starting at STATE_IDLE,
 * listener and id. TaskManager keys running tasks by downUrl and looks up id in TaskStore when
 * deciding whether to delete the file.
 */
package app.download.task;

/**
 * 下载任务单位
 */

public class DownloadTask {
    /**
     * setState accepts any int; these four values are the named states.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_DOWNLOADING = 1;
    public final static int STATE_PAUSED = 2;
    public final static int STATE_FINISHED = 3;

    //下载文件url
    public String downUrl;
    //下载文件的存储位置
    public String savePath;
    //当前任务的状态
    public int state = STATE_IDLE;

    //任务监听器
    public TaskListener listener;
    public String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public String getSavePath() {
        return savePath;
    }

    public int getCurrentState() {
        return state;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public TaskListener getListener() {
        return listener;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }
}
