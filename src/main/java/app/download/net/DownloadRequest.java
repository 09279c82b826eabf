/*
 * Holds everything one download needs: its address and the scheme-plus-host prefix taken from it,
 * where to save it, a connect timeout in seconds, byte offsets kept up to date while it runs, the
 * service built for it, a progress callback and a state. Both constructors set url and derive
 * baseUrl through toBaseUrl. Every other field is filled in later through setters by Downloader
 * and DownloadSubscriber.
 */
package app.download.net;

import app.download.net.progress.ProgressCallback;

/**
 * 此次请求到下载方法
 */

public class DownloadRequest {
    /** 真正的请求地址 */
    public String url;
    /** 请求地址拼凑为baseUrl */
    public String baseUrl;
    /** 保存地址 */
    public String savePath;
    /** 请求client的最大超时时间 */
    public int DEFAULT_TIMEOUT = 6;
    /** 文件总长度 */
    public long rangeStart;
    /** 当前记录到长度 */
    public long rangeEnd;
    /** 用于后续重新开始任务使用 */
    public DownloadService service;
    /** 该请求的进度监听器 */
    public ProgressCallback listener;
    /** 该请求的下载状态 */
    public DownloadState state;

    public DownloadRequest(String url) {
        setUrl(url);
        setBaseUrl(toBaseUrl(url));
    }

    public DownloadRequest(String url, ProgressCallback listener) {
        setUrl(url);
        setBaseUrl(toBaseUrl(url));
        setListener(listener);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The value is read as seconds by Downloader.start. It only takes effect when the service is
     * first built for this request.
     */
    public void setConnectionTime(int time){
        DEFAULT_TIMEOUT = time;
    }

    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    public void setService(DownloadService service) {
        this.service = service;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
    }

    public void setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public String toBaseUrl(String url) {
        String baseUrl = "";
        int beginIndex = url.indexOf("://");
        if (beginIndex != -1) {
            baseUrl = url.substring(0, beginIndex + 3);
            url =  url.substring(beginIndex + 3);
        }
        int endIndex = url.indexOf("/");
        if (endIndex != -1) {
            url = url.substring(0, endIndex + 1);
        }
        baseUrl += url;
        return baseUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getConnectionTime(){
        return DEFAULT_TIMEOUT;
    }

    public ProgressCallback getListener() {
        return listener;
    }

    public DownloadService getService() {
        return service;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }
}
