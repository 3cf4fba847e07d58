package com.selvano.backup.Backup;

import java.io.File;

//删除文件夹
public class deletefile {
    /**
     * Deletes the folder and everything in it; a missing folder is left as it is.
     */
    public static void delFolder(String folderPath) {
        delFile(new File(folderPath));
    }

    private static void delFile(File file) {
        File[] Files = file.listFiles();
        if (Files != null) {
            for (File f : Files) {
                delFile(f);
            }
        }
        file.delete();
    }
}
