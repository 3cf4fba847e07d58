package com.selvano.backup.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  负责从packagemanager中读取apk信息
 *
 */
public class ApKInfoProvider {

    /**
     * Returns at most one key, "info", which maps to the installed non-system apps. If every
     * package is a system app, the map is empty.
     */
    public static HashMap<String, ArrayList<ApKInfo>> getAppInfos(Context context) {

        PackageManager pm = context.getPackageManager(); // 获得 PackageManager 对象
        // 获取到安装包信息
        List<PackageInfo> packInfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        // 初始化一个 ApInfo 集合，用于存放 ApkInfo
        HashMap<String, ArrayList<ApKInfo>> map = new HashMap<String, ArrayList<ApKInfo>>();
        ArrayList<ApKInfo> apps = new ArrayList<ApKInfo>();
        for (PackageInfo packInfo : packInfos) {
            String apkName = packInfo.packageName; // 获得当前遍历的包名
            // Icon and label are loaded for every package, even system ones that are dropped
            // below.
            Drawable apkIcon = packInfo.applicationInfo.loadIcon(pm); // 获得图标
            String apkLabel = packInfo.applicationInfo.loadLabel(pm).toString(); // 获得程序名称
            ApKInfo apkInfo = new ApKInfo(); // 初始化 ApkInfo 对象
            apkInfo.setIcon(apkIcon); // 设置 ApkInfo 的 icon
            apkInfo.setName(apkLabel); // 设置 ApkInfo 的名称
            apkInfo.setPackname(apkName);
            int flags = packInfo.applicationInfo.flags; //得到应用信息的标签

            // Keeps only packages whose FLAG_SYSTEM bit is clear, so updated system apps are
            // excluded too.
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) { //  判断是否为系统软件
                apps.add(apkInfo);
                // Putting the same list again on each match changes nothing; the key always maps
                // to apps.
                map.put("info", apps);
            }
        }

        return map;
    }
}
