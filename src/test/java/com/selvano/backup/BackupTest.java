/*
 * Drives one example app's backup screen end to end. Setup installs the app, seeds backup.json
 * with one entry named old, starts MainActivity and opens the app's backup list. Each test taps
 * rows, popup items and dialog buttons, then checks the files on disk and the rows shown. Backup
 * and restore finish on worker threads, so each action that starts one is followed by
 * waitForReload. All helpers share the activity and the two folders set in openNotes.
 */
package com.selvano.backup;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvano.backup.Backup.Apkup;
import com.selvano.backup.bean.ListAdapter_c;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 to 7 on one app's backups, driven through the app's own views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String PACKNAME = "com.example.notes";
    private MainActivity activity;
    private File data;
    private File pback;

    @Before
    public void openNotes() throws Exception {
        data = Phone.install(PACKNAME, "Notes", 10061);
        // backup.json in this folder indexes backups by name, and each backup is stored in a
        // sub-folder of that name.
        pback = new File(Environment.getExternalStorageDirectory(), "pback/" + PACKNAME);
        pback.mkdirs();
        // The entry's value is what the backup-time column shows for old.
        Files.write(new File(pback, "backup.json").toPath(), "{\"old\":\"2026-01-01 08:00\"}".getBytes());
        activity = Phone.start();
        Phone.open(activity, PACKNAME);
    }

    @After
    public void removeRestoreFolder() {
        // Restore makes the app's folder under /data/data when it is missing.
        new File("/data/data/" + PACKNAME).delete();
    }

    @Test
    public void openListsBackups() {
        assertEquals("Notes", activity.getSupportActionBar().getTitle());
        assertEquals(PACKNAME, activity.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TextView_meun).getVisibility());
        ListView list = Phone.list(activity, activity.ID_BACKUP_LIST);
        // Child 0 is the header row with the column titles; backup rows start at child 1, which
        // row() relies on.
        assertEquals("备份名称", text(list.getChildAt(0), R.id.back_name));
        assertEquals("备份时间", text(list.getChildAt(0), R.id.back_data));
        assertEquals("2026-01-01 08:00", text(row("old"), R.id.back_data));
        assertEquals("名称", text(new ListAdapter_c().getView(0, null, list), R.id.back_name));
    }

    @Test
    public void tapSelectsRowAndOpensMenuAndSecondTapClears() {
        ListView list = Phone.list(activity, activity.ID_BACKUP_LIST);
        // Tapping the header at position 0 selects nothing and opens no popup.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
        select("old");
        assertEquals(Color.RED, ((TextView) row("old").findViewById(R.id.back_name)).getCurrentTextColor());
        // Selecting a backup opens a two-item popup: item 0 restores and item 1 deletes, as the
        // later tests use them.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(2, ((ListView) popup.getContentView()).getCount());
        // A data refresh binds the selected row again, and opens no second menu.
        ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        Phone.idle();
        assertSame(popup, shadowOf(activity.getApplication()).getLatestPopupWindow());
        // A second tap on the selected row clears the selection and turns its name black again.
        select("old");
        assertEquals(Color.BLACK, ((TextView) row("old").findViewById(R.id.back_name)).getCurrentTextColor());
    }

    @Test
    public void backUpCopiesDataFolderExternalFolderAndApk() throws Exception {
        // The app's external folder: its external cache folder cut at the package name.
        File cache = activity.createPackageContext(PACKNAME, 0).getExternalCacheDir();
        // For example, a cache path a/com.example.notes/cache splits into a/ and /cache, and
        // adding the package name back gives a/com.example.notes.
        File external = new File(cache.getPath().split(PACKNAME)[0] + PACKNAME);
        external.mkdirs();
        Files.write(new File(external, "cache.txt").toPath(), "cached".getBytes());

        backUp("first");

        File backup = new File(pback, "first");
        // map_file.json maps each stored key in the backup folder to the original file path, and
        // the loop compares every stored copy with its source.
        JSONObject files = JSON.parseObject(read(new File(backup, "map_file.json")));
        assertEquals(4, files.size()); // notes.txt, shared_prefs/prefs.xml, cache.txt, backapk: not empty.txt
        for (String key : files.keySet())
            if (!key.equals("backapk"))
                assertEquals(read(new File(files.getString(key))), read(new File(backup, key)));
        assertTrue(files.containsValue(new File(external, "cache.txt").getPath()));
        // The APK is checked by content under the fixed name back.apk instead of through the loop.
        assertEquals("apk of Notes", read(new File(backup, "back.apk")));
        // map_path.json records folders, here the shared_prefs sub-folder of the data folder.
        assertTrue(JSON.parseObject(read(new File(backup, "map_path.json"))).containsValue(new File(data, "shared_prefs").getPath()));
        assertTrue(JSON.parseObject(read(new File(pback, "backup.json"))).containsKey("first"));
        // dialog_pro is the progress dialog and must be closed once the backup is done.
        assertFalse(activity.dialog_pro.isShowing());
        assertNotNull(row("first"));
    }

    @Test
    public void emptyNameStartsNoBackup() {
        AlertDialog dialog = nameDialog();
        ((EditText) dialog.findViewById(activity.ID_NAME_FIELD)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // An empty name creates no progress dialog.
        assertNull(activity.dialog_pro);
        // The single entry is the backup.json written in openNotes, so no backup folder was made.
        assertEquals(1, pback.list().length);
    }

    @Test
    public void restoreWritesBackedUpContentBack() throws Exception {
        backUp("first");
        // After the backup stored "notes of Notes", the file is changed so restore has something
        // to undo.
        write(new File(data, "notes.txt"), "changed");
        restore("first");
        assertEquals("notes of Notes", read(new File(data, "notes.txt")));
        assertNotNull(row("first"));
    }

    @Test
    public void restoreSkipsPathsOutsideTheAppAndRefusesBackupWithoutMap() throws Exception {
        backUp("first");
        File backup = new File(pback, "first");
        // A sibling of the data folder, so this path lies outside the app's own folder.
        File outside = new File(data.getParentFile(), "outside-" + data.getName());
        JSONObject files = JSON.parseObject(read(new File(backup, "map_file.json")));
        // Key 99 names a stored file whose target is outside the app; restore must skip it and
        // still restore notes.txt.
        files.put("99", outside.getPath());
        write(new File(backup, "map_file.json"), files.toJSONString());
        write(new File(backup, "99"), "escaped");
        write(new File(data, "notes.txt"), "changed");
        restore("first");
        assertFalse(outside.exists());
        assertEquals("notes of Notes", read(new File(data, "notes.txt")));

        // With map_file.json gone, choosing restore must close the progress dialog at once, and
        // Apkup.init must return false.
        new File(backup, "map_file.json").delete();
        select("first");
        popupItem(0);
        assertFalse(activity.dialog_pro.isShowing());
        assertFalse(Apkup.init(PACKNAME, "first"));
    }

    @Test
    public void deleteRemovesFolderAndEntry() throws Exception {
        backUp("first");
        select("first");
        popupItem(1);
        // Delete asks first, and the positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForReload();
        assertFalse(new File(pback, "first").exists());
        assertFalse(JSON.parseObject(read(new File(pback, "backup.json"))).containsKey("first"));
        assertNull(row("first"));
        // The other backup, old, must survive the delete.
        assertNotNull(row("old"));
    }

    /** TextView_meun, then the popup's only item, which opens the name dialog. */
    private AlertDialog nameDialog() {
        activity.findViewById(R.id.TextView_meun).performClick();
        popupItem(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types the name, confirms and waits until the backup is done and the list is loaded again.
     */
    private void backUp(String name) {
        AlertDialog dialog = nameDialog();
        ((EditText) dialog.findViewById(activity.ID_NAME_FIELD)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForReload();
    }

    /**
     * Selects the backup, takes the popup's restore item and waits for the reload.
     */
    private void restore(String name) {
        select(name);
        popupItem(0);
        waitForReload();
    }

    /** Runs the pending taps, then waits for the progress dialog to close and the backup list to load again. */
    private void waitForReload() {
        // Phone.waitFor fails after 2000 rounds of looper idle and a 10 ms sleep, which is about
        // 20 seconds.
        Phone.waitFor(() -> !activity.dialog_pro.isShowing() && Phone.list(activity, activity.ID_BACKUP_LIST) != null);
        // A last idle runs whatever was posted after the condition first held.
        Phone.idle();
    }

    private void popupItem(int index) {
        ListView items = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // A null view is passed, with both position and id set to the item's index.
        items.performItemClick(null, index, index);
    }

    private void select(String name) {
        ListView list = Phone.list(activity, activity.ID_BACKUP_LIST);
        View row = row(name);
        // The child index is used as the position, which matches the list position only while the
        // header is the first child shown.
        int i = list.indexOfChild(row);
        list.performItemClick(row, i, i);
        Phone.idle();
    }

    /** The shown row of the backup list with this name, or null. */
    private View row(String name) {
        ListView list = Phone.list(activity, activity.ID_BACKUP_LIST);
        // Starts at 1 to skip the header, and only laid-out children are searched.
        for (int i = 1; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.back_name).equals(name))
                return list.getChildAt(i);
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Uses the default charset, as write does, so text round-trips unchanged.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }
}
