/*
 * Backs up one installed app's private data folder and its external folder into a folder on shared
 * storage, along with a copy of its APK. init sets the package, the backup name and the target
 * folder, and empties both path maps, so it must run before Startback. Startback passes each root
 * to back, which recurses through backFile and saves each non-empty file under a running number.
 * map_file records each number's original path and map_path records each folder. Both maps are
 * saved as JSON beside the copies, and the backup name is stamped into the package's backup.json.
 */
package com.selvano.backup.Backup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selvano.backup.MainActivity;
import com.selvano.backup.cmd.Cmd;
import com.selvano.backup.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Apkback {
    private static Context MyContext = MainActivity.getInstance();// 自己的上下文
    private static Context BackContext = null;// 包名的上下文

    private static String PackName;// 包名
    private static String Backpath;// 备份路径
    private static String BackName;// 备份名称
    /**
     * Running counters. flag_file is raised before use, so the first stored file is named 1;
     * flag_path is used and then raised, so the first folder key is 0.
     */
    private static int flag_file = 0;
    private static int flag_path = 0;
    /**
     * fastjson objects: map_file maps a file number, plus the extra key backapk, to an original
     * path; map_path maps a folder number to an original folder path.
     */
    private static Map map_file;
    private static Map map_path;
    private static int MyUid;
    private static int PackUid;

    public static void init(String packName, String backpath) {
        map_file = JSON.parseObject("{}");
        map_path = JSON.parseObject("{}");
        PackName = packName;
        BackName = backpath;
        // Example: com.x and b1 give <getSDpath_pback()>/pback/com.x/b1, while BackName keeps the
        // bare b1 as the backup.json key.
        Backpath = FileUtil.getSDpath_pback() + "/pback/" + PackName + "/" + backpath;// 备份路径
    }

    public static Boolean Startback() {
        MyUid = MyContext.getApplicationInfo().uid;
        // 开启目标APP的上下文
        try {
            // Throws NameNotFoundException when the package is not installed; returning false here
            // means nothing has been stopped or written yet.
            BackContext = MyContext.createPackageContext(PackName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        PackUid = BackContext.getApplicationInfo().uid;
        String[] BackPath = {BackContext.getApplicationInfo().dataDir, ""};
        // Cutting the external cache path at the package name and adding the name back keeps the
        // app's own folder, e.g. /storage/emulated/0/Android/data/com.x/cache becomes
        // /storage/emulated/0/Android/data/com.x; if the split gives no parts, slot 1 stays empty.
        String[] path = BackContext.getExternalCacheDir().getPath().split(PackName);
        if (path != null && path.length > 0) {
            BackPath[1] = path[0] + PackName;
        }
        Cmd.StopApk(PackName, null); // 停止运行此APP
        // 如果文件不存在就自动创建
        FileUtil.judeDirExists(Backpath + "/");
        // Each root is handed to Cmd.ChangeUid with this app's uid before copying and with the
        // package uid after, so the change only spans that root's copy.
        for (int i = 0; i < BackPath.length; i++) {
            Cmd.ChangeUid(BackPath[i], MyUid, null);//文件所属者变成该app
            setpermission(BackPath[i]);// 设置文件夹权限
            File file = new File(BackPath[i] + "/");
            // The maximum is reset for each root to its total bytes, the same sum that back and
            // backFile report through pro_setProgress.
            MainActivity.getInstance().pro_setMax(getTotalSizeOfFilesInDir(file));//设置进度条最大值
            back(file, Backpath + "/");
            Cmd.ChangeUid(BackPath[i], PackUid, null);//文件所属者还回去
        }
        //备份APK
        String sourceDir = BackContext.getApplicationInfo().sourceDir;
        // The whole APK is read into memory and written as back.apk.
        byte[] b = FileUtil.readTobyte(sourceDir);
        FileUtil.savebyteToFile(Backpath + "/back.apk", b);
        map_file.put("backapk", sourceDir);// 备份apk的路径
        String Str = JSON.toJSONString(map_path);
        FileUtil.saveStringToFile(Backpath + "/map_path.json", Str);//保存路径
        Str = JSON.toJSONString(map_file);
        FileUtil.saveStringToFile(Backpath + "/map_file.json", Str);//保存文件
        // A missing or empty backup.json starts a new object; an entry with the same backup name
        // is overwritten with the new minute-precision time.
        String str = FileUtil.readToString(FileUtil.getSDpath_pback() + "/pback/" + PackName + "/backup.json");
        if (str == null || str.length() < 1) {
            str = "{}";
        }
        Map map = JSON.parseObject(str);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//设置日期格式
        String date = df.format(new Date());
        map.put(BackName, date);
        Str = JSON.toJSONString(map);
        FileUtil.saveStringToFile(FileUtil.getSDpath_pback() + "/pback/" + PackName + "/backup.json", Str);
        //完成
        Log.d("调试输出：2222:", "OK");
        MainActivity.getInstance().pro_setopen();
        return true;
    }

    //设置权限
    public static void setpermission(String Path) {
        // Runs only when Path is not writable. It rebuilds the path one part at a time and passes
        // each unreadable prefix to Cmd.chmod: 700 with true for Path itself, 771 with false for
        // parents. Example: /data/data/com.x tries /data/, /data/data/, then /data/data/com.x/;
        // File drops the trailing slash, so the last equals file.
        File file = new File(Path);
        if (!file.canWrite()) {
            String[] Parts = Path.split("/");
            String Prefix = "/";
            for (int i = 0; i < Parts.length; i++) {
                if (Parts[i].length() > 0) {
                    Prefix += Parts[i] + "/";
                    File f = new File(Prefix);
                    if (!f.canRead()) {
                        if (f.equals(file)) {
                            Cmd.chmod(Prefix, "700", true, null);
                        } else
                            Cmd.chmod(Prefix, "771", false, null);
                    }
                }
            }
        }
    }

    //备份文件
    public static void backFile(File file, String Target) {
        // Each non-empty file is saved under Target as the next number, and map_file maps that
        // number to the file's original absolute path. Each non-empty folder gets a map_path entry
        // so restore can recreate it. Empty files and empty folders are only logged.
        if (file.isDirectory()) {
            File[] Files = file.listFiles();
            if (Files != null && Files.length > 0) {
                map_path.put(flag_path + "", file.getAbsolutePath());
                flag_path++;
                for (File f : Files) {
                    backFile(f, Target);
                }
            } else
                Log.d("调试输出：8888_backFile", "" + file.getAbsolutePath());
        } else {
            // Progress advances by the file length even if the read then fails, so the sum still
            // reaches the maximum.
            if (file.length() > 0) {
                byte[] b = FileUtil.readTobyte_File(file);
                MainActivity.getInstance().pro_setProgress(file.length());
                if (b != null) {
                    flag_file++;
                    // Target ends with a slash, so copies are stored as bare numbers, e.g.
                    // .../b1/7.
                    FileUtil.savebyteToFile(Target + flag_file, b);
                    map_file.put(flag_file + "", file.getAbsolutePath());
                } else
                    Log.d("调试输出：8888_backFile1", file.getAbsolutePath());
            } else Log.d("调试输出：8888_backFile2", file.getAbsolutePath());
        }
    }

    /**
     * Entry for one root: a plain file is stored directly, and anything else is listed as a
     * folder, so a root that cannot be listed is only logged. Children go to backFile for the
     * recursion.
     */
    public static void back(File file, String Target) {
        if (file.isFile()) {
            if (file.length() > 0) {
                byte[] b = FileUtil.readTobyte_File(file);
                MainActivity.getInstance().pro_setProgress(file.length());
                if (b != null) {
                    flag_file++;
                    FileUtil.savebyteToFile(Target + flag_file, b);
                    map_file.put(flag_file + "", file.getAbsolutePath());
                } else
                    Log.d("调试输出：8888_backFile1", file.getAbsolutePath());
            } else Log.d("调试输出：8888_backFile2", file.getAbsolutePath());
        } else {
            File[] Files = file.listFiles();
            if (Files != null && Files.length > 0) {
                map_path.put(flag_path + "", file.getAbsolutePath());
                flag_path++;
                for (File f : Files) {
                    backFile(f, Target);
                }
            } else
                Log.d("调试输出：8888_backFile", file.getAbsolutePath());
        }
    }

    /**
     * Sums file lengths through all subfolders; a folder that cannot be listed adds 0.
     */
    public static long getTotalSizeOfFilesInDir(final File file) {
        if (file.isFile())
            return file.length();
        final File[] children = file.listFiles();
        long total = 0;
        if (children != null)
            for (final File child : children)
                total += getTotalSizeOfFilesInDir(child);
        return total;
    }
}
