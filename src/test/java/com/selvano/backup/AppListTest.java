/*
 * Checks the app's first screen. Two example apps are installed, but only one gets a backup.json
 * entry. Starting MainActivity must then request storage write permission, leave the root session
 * running and show the app-list title. The backed-up app's name must be red and the other's black.
 */
package com.selvano.backup;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvano.backup.cmd.LibSuHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    @Test
    public void startListsAppsRedWhenBackedUp() throws Exception {
        Phone.install("com.example.notes", "Notes", 10061);
        Phone.install("com.example.clock", "Clock", 10062);
        File pback = new File(Environment.getExternalStorageDirectory(), "pback");
        new File(pback, "com.example.notes").mkdirs();
        new File(pback, "com.example.clock").mkdirs();
        // The test expects a non-empty backup.json to turn the row red and the empty object for
        // the clock app to leave it black.
        Files.write(new File(pback, "com.example.notes/backup.json").toPath(), "{\"first\":\"2026-12-18 10:00\"}".getBytes());
        Files.write(new File(pback, "com.example.clock/backup.json").toPath(), "{}".getBytes());

        // Phone.start returns only once the app list has an adapter, so the rows can be read at
        // once.
        MainActivity activity = Phone.start();

        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        assertTrue(LibSuHelper.getInstance().getRootSession().isRunning());
        assertEquals("应用列表(红色显示为有备份)", activity.getSupportActionBar().getTitle());
        ListView apps = Phone.list(activity, activity.ID_APP_LIST);
        assertRow(apps, "com.example.notes", "Notes", Color.RED);
        assertRow(apps, "com.example.clock", "Clock", Color.BLACK);
    }

    private static void assertRow(ListView apps, String packname, String name, int color) {
        // Builds a new row from the adapter at the app's position, so the check does not depend on
        // which children are laid out.
        View row = apps.getAdapter().getView(Phone.row(apps, packname), null, apps);
        TextView nameView = row.findViewById(R.id.apk_name);
        assertEquals(name, nameView.getText().toString());
        assertEquals(packname, ((TextView) row.findViewById(R.id.apk_packname)).getText().toString());
        assertEquals(color, nameView.getCurrentTextColor());
    }
}
