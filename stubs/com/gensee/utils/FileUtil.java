/*
 * Stand-in for the closed SDK's file helper: only the member TaskManager calls.
 */
package com.gensee.utils;

import java.io.File;

public class FileUtil {
    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
