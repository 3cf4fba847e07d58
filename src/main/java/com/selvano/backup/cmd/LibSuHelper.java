/*
 * Keeps one root shell session for the whole process, reached through the eager singleton, and
 * queues commands on it. addCommand and root open an su shell when none is running, with stderr
 * merged into output, a 30 s watchdog and minimal logging. close needs a session to have been
 * opened first, since rootSession starts as null.
 */
package com.selvano.backup.cmd;

import eu.chainfire.libsuperuser.Shell;

public class LibSuHelper {
    private Shell.Interactive rootSession = null;
    private static final LibSuHelper instance = new LibSuHelper();

    public LibSuHelper() {
    }

    public static LibSuHelper getInstance() {
        return instance;
    }

    public Shell.Interactive getRootSession() {
        return rootSession;
    }

    public void  addCommand(String command, int code, Shell.OnCommandResultListener onCommandResultListener) {
        if (rootSession == null || !rootSession.isRunning()) {
            rootSession = (new Shell.Builder()).useSU().setWantSTDERR(true).setWatchdogTimeout(30000).setMinimalLogging(true).open();
        }

        // Opening can fail, for example when su is denied; the listener then gets exit code -1
        // with null output instead of a queued command.
        if (rootSession == null || !rootSession.isRunning()) {
            if (onCommandResultListener != null) {
                onCommandResultListener.onCommandResult(-1, -1, null);
            }
            return;
        }
        rootSession.addCommand(command, code, onCommandResultListener);

    }

    public void root(){
        if (rootSession == null || !rootSession.isRunning()) {
            rootSession = (new Shell.Builder()).useSU().setWantSTDERR(true).setWatchdogTimeout(30000).setMinimalLogging(true).open();
        }
    }
    public void close(){
        rootSession.close();
    }
    public interface OnCommandResultListener {
        void onSuccess(int code);

        void onFailure(int code);
    }

}
