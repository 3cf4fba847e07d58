/*
 * Runs Cmd against a real temporary folder. chmod and the first rm must succeed and remove the
 * folder, and a second rm on the missing path must report false from its nonzero exit code.
 */
package com.selvano.backup;

import com.selvano.backup.cmd.Cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CmdTest {
    @Test
    public void commandsReturnWhetherTheyExitedWithZero() throws Exception {
        File dir = Files.createTempDirectory("cmd").toFile();
        assertTrue(Cmd.chmod(dir.getPath(), "700", false, null));
        assertTrue(Cmd.rm(dir.getPath()));
        assertFalse(dir.exists());
        assertFalse(Cmd.rm(dir.getPath()));
    }
}
