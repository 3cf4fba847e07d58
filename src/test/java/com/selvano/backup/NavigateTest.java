/*
 * Checks leaving the backup screen and leaving the app. Back and the action bar's home item must
 * each return to the app list, with its title, no backup list, the menu text hidden and no up
 * arrow. A first Back on the app list only shows a toast, and a second one must close the root
 * session and call System.exit(0).
 */
package com.selvano.backup;

import android.support.v7.app.ActionBar;
import android.view.View;

import com.selvano.backup.cmd.LibSuHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigateTest {
    @Test
    public void backAndUpReturnToAppList() throws Exception {
        Phone.install("com.example.notes", "Notes", 10061);
        MainActivity activity = Phone.start();
        Phone.open(activity, "com.example.notes");
        activity.onBackPressed();
        assertOnAppList(activity);
        Phone.open(activity, "com.example.notes");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertOnAppList(activity);
    }

    private static void assertOnAppList(MainActivity activity) {
        // Waits for the app list's adapter before checking the rest of the screen.
        Phone.waitFor(() -> Phone.list(activity, activity.ID_APP_LIST) != null);
        assertEquals("应用列表(红色显示为有备份)", activity.getSupportActionBar().getTitle());
        assertNull(activity.findViewById(activity.ID_BACKUP_LIST));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.TextView_meun).getVisibility());
        // The mask leaves 0 only when the up arrow is switched off.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void secondBackWithinTwoSecondsClosesRootAndExits() {
        MainActivity activity = Phone.start();
        activity.onBackPressed();
        assertEquals("在点击一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(LibSuHelper.getInstance().getRootSession().isRunning());
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a thrown Exit so the test can read the status without the JVM
        // ending; checkPermission allows everything, so the old manager can be set back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            activity.onBackPressed();
            // Reaching this line means the second Back did not call exit.
            fail("no exit");
        } catch (Exit exit) {
            assertEquals(0, exit.status);
        } finally {
            System.setSecurityManager(before);
        }
        // Exit is thrown inside System.exit, so this shows the session was closed before exit was
        // reached.
        assertFalse(LibSuHelper.getInstance().getRootSession().isRunning());
    }

    /**
     * Extends SecurityException, which checkExit may throw, so it leaves System.exit unchanged and
     * carries the status.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }
}
