/*
 * States a download request reports: running, paused, stopped, finished or failed.
 */
package app.download.net;

/**
 * 下载状态
 */

public enum DownloadState {
    START, PAUSE, STOP, FINISH, ERROR
}
