package com.selvano.backup.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

//文件读写
public class FileUtil {
    /**
     * The external storage root; backups live in its pback folder.
     */
    public static String getSDpath_pback() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The file's text as UTF-8, or null when it can't be read.
     */
    public static String readToString(String fileName) {
        byte[] b = readTobyte(fileName);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] readTobyte(String fileName) {
        return readTobyte_File(new File(fileName));
    }

    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] readTobyte_File(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.d("调试输出：readTobyte_File", file.getAbsolutePath());
            return null;
        }
    }

    public static void saveStringToFile(String fileName, String str) {
        savebyteToFile(fileName, str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Overwrites the file; failures are only logged.
     */
    public static void savebyteToFile(String fileName, byte[] b) {
        try {
            Files.write(new File(fileName).toPath(), b);
        } catch (IOException e) {
            Log.d("调试输出：savebyteToFile", fileName);
        }
    }

    /**
     * Makes the folder, with its parents, when it is missing.
     */
    public static void judeDirExists(String path) {
        File file = new File(path);
        if (!file.exists() && !file.mkdirs())
            Log.d("调试输出：judeDirExists", path);
    }
}
