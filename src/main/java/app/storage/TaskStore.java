/*
 * Process-wide in-memory map from task id to save path; put and get synchronize on the class, and
 * a repeated id overwrites its path.
 */
package app.storage;

import java.util.HashMap;

/**
 * 已下载完成的任务记录，以任务id为键，保存地址为记录，保存在内存中
 */

public class TaskStore {
    public static HashMap<String, String> records = new HashMap<>();

    public static synchronized void putRecord(String id, String record) {
        records.put(id, record);
    }

    public static synchronized String getRecord(String id) {
        return records.get(id);
    }
}
