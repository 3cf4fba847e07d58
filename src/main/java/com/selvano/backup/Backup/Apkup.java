/*
 * Restores a backup written by Apkback into the package's folders. init loads map_file.json and
 * map_path.json and opens the package context. It returns false if either file is missing or empty
 * or the package is not found, and Startup depends on the state it sets. Startup clears the app
 * and prepares its folders. It then recreates recorded folders through uppath and copies each
 * numbered file back to its recorded path through upFile. inUpPath checks every recorded path
 * against the app's folders, and paths outside them are skipped and logged.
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
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//还原封装
public class Apkup {
    private static Context MyContext = MainActivity.getInstance();// 自己的上下文
    private static Context BackContext = null;// 包名的上下文

    private static String PackName;// 包名
    private static String Backpath;// 备份路径
    private static int flag_file = 0;
    private static int flag_path = 0;
    private static Map map_file;
    private static Map map_path;
    /**
     * Folder paths already handled in this run, so a path listed twice in map_path is processed
     * once.
     */
    private static Map map_paths;
    /**
     * Set by Startup before uppath and upFile; while null, inUpPath rejects every path.
     */
    private static String[] UpPath;// 还原目标文件夹
    private static int MyUid;
    private static int PackUid;

    public static Boolean init(String packName, String backpath) {
        PackName = packName;
        Backpath = FileUtil.getSDpath_pback() + "/pback/" + PackName + "/" + backpath;// 备份路径
        String str = FileUtil.readToString(Backpath + "/map_file.json");//读取文件
        if (str == null || str.length() < 1) {
            //不存在map_file.json
            Log.d("调试输出：2222:", "map_file.json未找到");
            return false;
        }
        map_file = JSON.parseObject(str);
        str = FileUtil.readToString(Backpath + "/map_path.json");//读取路径
        if (str == null || str.length() < 1) {
            //不存在map_path.json
            Log.d("调试输出：2222:", "map_path.json未找到");
            return false;
        }
        map_path = JSON.parseObject(str);
        map_paths = JSON.parseObject("{}");
        MyUid = MyContext.getApplicationInfo().uid;
        // 开启目标APP的上下文
        try {
            BackContext = MyContext.createPackageContext(packName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        PackUid = BackContext.getApplicationInfo().uid;
        return true;
    }

    public static void Startup() {
        // Three roots: the /data/data form and dataDir are kept as separate strings for inUpPath,
        // and slot 2 is the external folder, derived the same way as in Apkback.
        String[] BackPath = {"/data/data/" + PackName, BackContext.getApplicationInfo().dataDir, ""};
        String[] path = BackContext.getExternalCacheDir().getPath().split(PackName);
        if (path != null && path.length > 0) {
            BackPath[2] = path[0] + PackName;
        }
        UpPath = BackPath;
        Cmd.StopApk(PackName, null); // 停止运行此APP
        Cmd.clear(PackName, null); // 删除目标APP所有文件
        // Each root is created if missing and given this app's uid before writing; the package uid
        // is handed back only after every file is written.
        for (int i = 0; i < BackPath.length; i++) {
            File file = new File(BackPath[i] + "/");// 判断文件夹权限
            if (!file.exists())
                Cmd.Dir(BackPath[i] + "/", null);//创建文件夹
            Cmd.ChangeUid(BackPath[i] + "/", MyUid, null);//文件所属者变成该app
            Apkback.setpermission(BackPath[i]);// 设置文件夹权限
        }
        File file = new File(Backpath + "/");
        // The maximum is the size of the whole backup folder, including back.apk and both JSON
        // files.
        MainActivity.getInstance().pro_setMax(Apkback.getTotalSizeOfFilesInDir(file));//设置进度条最大值
        uppath();
        upFile();
        for (int i = 0; i < BackPath.length; i++) {
            Cmd.ChangeUid(BackPath[i] + "/", PackUid, null);//文件所属者还回去
        }
        MainActivity.getInstance().pro_setopen();
        Log.d("调试输出：2222:", "OK");
    }

    // 恢复路径
    public static void uppath() {
        Set set = map_path.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String key = it.next().toString();
            String path = map_path.get(key).toString();
            if (!inUpPath(path)) {
                Log.d("调试输出：8888_path", key + "=" + path);
                continue;
            }
            if (!map_paths.containsKey(path)) {
                map_paths.put(path, 1);
                File file = new File(path);
                if (file.exists()) {
                    // mkdirs also creates missing parents; a failure is only logged and the loop
                    // goes on.
                    if (!path.contains(Backpath))
                        if (!file.mkdirs())
                            Log.d("调试输出：8888_path", key + "=" + path);
                } else if (!file.mkdirs())
                    Log.d("调试输出：8888_path", key + "=" + path);
            }
        }
    }

    //恢复文件
    public static void upFile() {
        Set set = map_file.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String key = it.next().toString();
            String path = map_file.get(key).toString();
            if (!inUpPath(path)) {
                Log.d("调试输出：8888_backFile3", path);
                continue;
            }
            // The stored copy is named by the key alone, e.g. key 7 reads <Backpath>/7; a missing
            // copy has length 0 and is only logged.
            File file = new File(Backpath + "/" + key);
            //检测文件是否为空
            if (file.length() > 0) {
                MainActivity.getInstance().pro_setProgress(file.length());
                byte[] b = FileUtil.readTobyte_File(file);
                if (b != null)
                    FileUtil.savebyteToFile(path, b);
                else
                    Log.d("调试输出：8888_backFile1", file.getAbsolutePath());
            } else Log.d("调试输出：8888_backFile2", file.getAbsolutePath());
        }
    }

    // 路径是否在目标APP的文件夹内
    private static boolean inUpPath(String path) {
        // Accepts a path only if its canonical form equals an UpPath root or lies under one.
        // Canonical forms resolve .. and symlinks, and the added separator stops sibling matches.
        // With root /data/data/com.x, /data/data/com.x/f passes, but /data/data/com.x2/f and
        // /data/data/com.x/../y fail. Empty roots are skipped, and an unresolvable path is
        // rejected.
        if (UpPath == null || path == null || path.length() < 1)
            return false;
        String p;
        try {
            p = new File(path).getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        for (String base : UpPath) {
            if (base == null || base.length() < 1)
                continue;
            try {
                String b = new File(base).getCanonicalPath();
                if (p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator))
                    return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
