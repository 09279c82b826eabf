package app.download.net.progress;

/**
 * 读取进度监听
 */

public interface ProgressListener {
    /**
     * @param currentRange 此响应已读取的长度
     * @param total 此响应的长度
     * @param done 是否读取完毕
     */
    void onProgress(long currentRange, long total, boolean done);
}
