package app.download;

/**
 * 常量
 */

public class Constants {
    /** Retrofit的baseUrl，任务的完整下载地址会覆盖它 */
    public final static String DOWNLOAD_BASE_URL = "http://localhost/";
}
