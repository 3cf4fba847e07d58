/*
 * Stand-in for the phone's root shell library (eu.chainfire.libsuperuser), which no registry
 * serves. It holds only what LibSuHelper and Cmd call. Each command runs for real in this
 * machine's shell (sh, standing in for su), one after another on the session's own thread, and its
 * exit code and output lines go to the listener from that thread. Programs that only the phone has
 * (am, pm) fail here with the shell's own exit code, as su would.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {
    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public static class Builder {
        private boolean wantSTDERR = false;

        /**
         * Always so here: this machine's sh takes su's place.
         */
        public Builder useSU() {
            return this;
        }

        public Builder setWantSTDERR(boolean wantSTDERR) {
            this.wantSTDERR = wantSTDERR;
            return this;
        }

        /**
         * Taken and not used: this stand-in waits for each command to end.
         */
        public Builder setWatchdogTimeout(int watchdogTimeout) {
            return this;
        }

        public Builder setMinimalLogging(boolean minimalLogging) {
            return this;
        }

        public Interactive open() {
            return new Interactive(this);
        }
    }

    public static class Interactive {
        private final Builder builder;
        private final ExecutorService thread = Executors.newSingleThreadExecutor();

        private Interactive(Builder builder) {
            this.builder = builder;
        }

        public boolean isRunning() {
            return !thread.isShutdown();
        }

        public void addCommand(String command, int code, OnCommandResultListener listener) {
            thread.execute(() -> {
                List<String> output = new ArrayList<>();
                int exitCode;
                try {
                    ProcessBuilder processBuilder = new ProcessBuilder("sh", "-c", command);
                    if (builder.wantSTDERR)
                        processBuilder.redirectErrorStream(true);
                    else
                        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
                    Process process = processBuilder.start();
                    process.getOutputStream().close();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        for (String line; (line = reader.readLine()) != null; )
                            output.add(line);
                    }
                    exitCode = process.waitFor();
                } catch (Exception e) {
                    output.add(e.toString());
                    exitCode = -1;
                }
                if (listener != null)
                    listener.onCommandResult(code, exitCode, output);
            });
        }

        public void close() {
            thread.shutdown();
        }
    }
}
