/*
 * Runs a logcat process that writes the log to a file, and watches that file so new records reach
 * the events collector through LogcatFileObserver. start marks the collector running and schedules
 * startLogcat on the core executor. startLogcat creates the file, starts the observer and then
 * launches the process. stop cancels a pending launch, destroys the process and stops watching,
 * and each of these steps runs under lock.
 */
package com.jalvibex.library.logcat;

import android.os.FileObserver;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.LogSource;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Future;

public class LogcatCollector implements LogSource {

    private static final String TAG = LogcatCollector.class.getSimpleName();

    private final Object lock = new Object();
    private Process process;
    /**
     * Set on each start; the observer passes on only records at or after this time.
     */
    private volatile long startTime;
    private LogcatFileObserver watcher;
    private Future<?> future;

    private volatile boolean running;

    @Override
    public HashMap<String, TraceEvent> getTraceEvents(){
        return null;
    }

    @Override
    public void stop() {

        synchronized (lock) {
            if (running) {
                if (future != null) {
                    // If startLogcat has not yet taken the lock, it finds running false and
                    // returns without launching.
                    future.cancel(false);
                    future = null;
                }

                running = false;
                if (process != null) {
                    process.destroy();
                    process = null;
                }

                if (watcher != null) {
                    // watcher is kept after it stops watching, so waitForWatcher can still wait on
                    // its last pass.
                    watcher.stopWatching();
                }
            }
        }
    }

    /**
     * Blocks while holding lock until the observer's current pass over the file finishes, and
     * ignores any failure of that wait. start and stop wait on the same lock meanwhile.
     */
    public void waitForWatcher() {
        synchronized (lock) {
            if (watcher != null) {
                Future<?> future = watcher.getFuture();
                if (future != null) {
                    try {
                        future.get();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    @Override
    public void start() {

            synchronized (lock) {
                if (!running) {
                    running = true;
                    startTime = System.currentTimeMillis();

                    // After a stop both are null, so a later start schedules a new launch; while a
                    // launch is pending, further start calls schedule nothing.
                    if (process == null && future == null) {
                        future = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startLogcat();
                                } catch (Exception | OutOfMemoryError e) {
                                    Logger.error(TAG, "Failed to start logcat listening.", e, Scope.Generation);
                                }
                            }
                        });
                    }
                }
            }
    }

    private void startLogcat() {

        synchronized (lock) {

        try {
            // Checked again under lock because stop may have run between scheduling and this task
            // running.
            if (!running || process != null) {
                return;
            }

            String path = JalvibexCore.getInstance().getFileManager().getLogcatFilePath();

            if (!FileUtils.createFile(new File(path), true)) {
                Logger.warning(TAG, "Failed to create logcat file with path [" + path + "]", Scope.Generation);
            }

            // The observer is started before the process, so the process's first writes to the
            // file already raise MODIFY events.
            watcher = new LogcatFileObserver(path, FileObserver.MODIFY, startTime);
            watcher.setStripPrefixes(true);
            watcher.startWatching();

            char symbol = JalvibexCore.getInstance().getOptions().getLogLevel().getLogcatSymbol();

            // "-v long" prints each record as a bracketed header line, then the message, then a
            // blank line, which is the layout LogcatFileObserver parses. "*:" plus the symbol sets
            // the minimum level for all tags.
            String command[] = new String[] {"logcat", "-v", "long", "-f", path, "*:" + symbol};
            process = Runtime.getRuntime().exec(command);

        } catch (Exception e) {
            Logger.error(TAG, "Failed to start Logcat process", e, Scope.Generation);
        }

            // Cleared on failure as well, so a later start can schedule another attempt.
            future = null;

        }
    }
}
