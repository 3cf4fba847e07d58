/*
 * Runs shell commands in a root shell through the shared LibSuHelper session and turns each into a
 * blocking true or false result. addCommand resets the static ret to -1 and queues the command
 * with a listener that sets ret to 0 on exit code 0 and to 1 otherwise. Each wrapper then polls
 * ret every 100 ms until it leaves -1, logs the command with OK or error1, and returns. Since one
 * ret serves all commands, a wrapper call has to finish before the next one starts.
 */
package com.selvano.backup.cmd;

import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.List;

public class Cmd {
    /**
     * Result of the latest command: -1 while pending, 0 on success, 1 on failure; volatile so the
     * listener's write is seen by the polling loop on another thread.
     */
    public static volatile int ret = -1;
    public static void addCommand(String Command) {
        // Reset before queuing so a 0 or 1 left by the previous command is not read as this
        // command's result.
        ret = -1;
        LibSuHelper.getInstance().addCommand(Command, 0, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                // Any nonzero exit counts as failure, including the -1 with null output that
                // LibSuHelper sends when no root shell could be opened.
                if (exitCode != 0) {
                    if (output != null) {
                        for (String str : output) { // 打印 List 集合数据
                            Log.d("调试输出：output_error:", str);
                        }
                    }
                    ret =1;
                } else {
                    ret =0;
                    Log.d("调试输出：2222:", "OK" + exitCode);
                }
            }
        });

    }


    public static Boolean rm(String Path ){
        String Command = "rm -r "+Path;
        addCommand(Command);
        // Waits with no upper bound; the loop ends only once the listener has set ret.
        while (true) {
            if (ret != -1){
                break;
            }

            try {
                // An interrupt is only logged, and the wait goes on.
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret ==0){
            Log.d("调试输出："+Command+"::::","OK");
            return  true;
        }else{
            Log.d("调试输出："+Command+"::::","error1");
            return false;
        }
    }


    public static Boolean chmod(String Path,String rwxrwxrwx,Boolean R,String errorMsg ){
        String Command=null;
        // R adds -R so the mode applies to the whole tree; for example chmod("/data/x", "771",
        // true, ...) runs chmod -R 771 /data/x.
        if (R){
            Command = "chmod -R "+rwxrwxrwx+" "+Path;
        }else {
            Command = "chmod "+rwxrwxrwx+" "+Path;
        }
        addCommand(Command);
        while (true) {
            if (ret != -1){
                break;
            }

            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret ==0){
            Log.d("调试输出："+Command+"::::","OK");
            return  true;
        }else{
            Log.d("调试输出："+Command+"::::","error1");
            return false;
        }
    }


    public static Boolean ChangeUid(String Path,int uid,String errorMsg ){

        // Sets only the owning user id, recursively, and leaves the group unchanged.
        addCommand("chown -R "+uid+" "+Path);
        while (true) {
            if (ret != -1){
                break;
            }

            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret ==0){
            Log.d("调试输出：ChangeUid::::","OK");
            return  true;
        }else{
            Log.d("调试输出：ChangeUid::::","error1");
            return false;
        }
    }


    public static Boolean StopApk(String PackName,String errorMsg ){

        addCommand("am force-stop "+PackName);
        while (true) {
            if (ret != -1){
                break;
            }

            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret ==0){
            Log.d("调试输出：StopApk::::","OK");
            return  true;
        }else{
            Log.d("调试输出：StopApk::::","error1");
            return false;
        }
    }


    public static Boolean clear(String PackName,String errorMsg ){

        // pm clear removes all data of the package.
        addCommand("pm clear " + PackName);
        while (true) {
            if (ret != -1){
                break;
            }

            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret ==0){
            Log.d("调试输出：clear::::","OK");
            return  true;
        }else{
            Log.d("调试输出：clear::::","error1");
            return false;
        }
    }


    public static Boolean Dir(String Path,String errorMsg ){
        File mToolFile = new File(Path);
        // Runs no shell command when the path already exists or Java's mkdirs succeeds, and then
        // returns true; root mkdir is the fallback only when both fail, and without -p it creates
        // just the last level.
        if(!mToolFile.exists() && !mToolFile.mkdirs()) {

            String cmd = "mkdir " + Path;
            addCommand(cmd);
            while (true) {
                if (ret != -1){
                    break;
                }

                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (ret ==0){
                Log.d("调试输出：Dir::::","OK");
                return  true;
            }else{
                Log.d("调试输出：Dir::::","error1");
                return false;
            }

        }
        return  true;
    }


    public static Boolean cp(String filename,String Patht,String errorMsg ){

        // cp without -r, so the source has to be a file, not a directory.
        String cmd = "cp " + filename + " " + Patht;
        addCommand(cmd);
        while (true) {
            if (ret != -1){
                break;
            }

            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret ==0){
            Log.d("调试输出："+cmd+"::::","OK");
            return  true;
        }else{
            Log.d("调试输出："+cmd+"::::","error1");
            return false;
        }
    }

}
