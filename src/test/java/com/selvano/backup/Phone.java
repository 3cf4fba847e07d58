package com.selvano.backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.selvano.backup.Backup.Apkback;
import com.selvano.backup.Backup.Apkup;
import com.selvano.backup.info.ApKInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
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

    /**
     * Starts MainActivity and waits for its app list.
     */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Each test is a new app process: the backup classes take this activity as their context,
        // not the one of the test that loaded them.
        for (Class<?> backup : new Class<?>[]{Apkback.class, Apkup.class}) {
            try {
                Field context = backup.getDeclaredField("MyContext");
                context.setAccessible(true);
                context.set(null, activity);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        waitFor(() -> list(activity, activity.ID_APP_LIST) != null);
        return activity;
    }

    /**
     * The list with this id once its adapter is set, else null.
     */
    public static ListView list(MainActivity activity, int id) {
        ListView list = activity.findViewById(id);
        return list == null || list.getAdapter() == null ? null : list;
    }

    /**
     * The position of the app's row in the app list.
     */
    public static int row(ListView apps, String packname) {
        int i = 0;
        while (!((ApKInfo) apps.getAdapter().getItem(i)).getPackname().equals(packname))
            i++;
        return i;
    }

    /**
     * Taps the app's row in the app list and waits for its backup list.
     */
    public static void open(MainActivity activity, String packname) {
        ListView apps = list(activity, activity.ID_APP_LIST);
        int i = row(apps, packname);
        apps.performItemClick(apps.getChildAt(i), i, i);
        waitFor(() -> list(activity, activity.ID_BACKUP_LIST) != null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
