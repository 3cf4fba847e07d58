package com.selvano.backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part for the tests and the start: installs example apps with a real data folder
 * (a file, a file in a sub-folder, an empty file), a real APK file and a uid, starts MainActivity
 * with window focus, and runs the main looper while the app's worker threads report to it.
 */
public class Phone {
    public static File install(String packname, String label, int uid) throws Exception {
        File data = Files.createTempDirectory(packname).toFile();
        new File(data, "shared_prefs").mkdirs();
        Files.write(new File(data, "shared_prefs/prefs.xml").toPath(), "<map/>".getBytes());
        Files.write(new File(data, "notes.txt").toPath(), ("notes of " + label).getBytes());
        new File(data, "empty.txt").createNewFile();
        File apk = new File(data.getParentFile(), packname + ".apk");
        Files.write(apk.toPath(), ("apk of " + label).getBytes());
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packname;
        app.nonLocalizedLabel = label;
        app.dataDir = data.getPath();
        app.sourceDir = apk.getPath();
        app.uid = uid;
        PackageInfo info = new PackageInfo();
        info.packageName = packname;
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return data;
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFor(() -> activity.findViewById(10001) != null && ((android.widget.ListView) activity.findViewById(10001)).getAdapter() != null);
        return activity;
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
