package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The library's jobs as Jalvibex.launch starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvibexLaunchTest extends LibraryTest {

    private PrintStream deviceLog;

    @After
    public void tearDownLogcat() {
        ShadowLog.stream = null;
        if (deviceLog != null) {
            deviceLog.close();
        }
        // The next test's logcat starts from an empty device log.
        new File("target/device.log").delete();
    }

    @Test
    public void crashIsKeptPassedOnAndSentWithTheNextUpload() throws Exception {
        JalvibexCore core = launch();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for test");
        });
        thread.start();
        thread.join();

        assertEquals(1, passedOn.size());
        File[] reports = core.getFileManager().getCrashReports();
        assertEquals(1, reports.length);
        assertEquals(1, count(reports[0], "java.lang.IllegalStateException at com.jalvibex.library.JalvibexLaunchTest"));

        core.getSessionManager().finishFragment(System.currentTimeMillis());

        assertTrue(serverLog(), serverLog().contains("jalvibex upload /jalvibex/crashes "));
        assertEquals(0, core.getFileManager().getCrashReports().length);
    }

    @Test
    public void fragmentIsWrittenAndUploaded() {
        JalvibexCore core = launch();

        core.getEventsCollector().log("fragment event");
        waitFor(() -> count(fragmentFile(core, "logs"), "fragment event") == 1);

        core.getSessionManager().finishFragment(System.currentTimeMillis());

        assertTrue(serverLog(), serverLog().contains("jalvibex upload /jalvibex/events/logs "));
        assertTrue(serverLog(), serverLog().contains("jalvibex upload /jalvibex/internal-logs "));
        assertEquals(null, fragmentFile(core, "logs"));
    }

    @Test
    public void logcatRecordBecomesOneLogEvent() throws Exception {
        // The stand-in logcat (stubs/bin, on the PATH) follows target/device.log, where ShadowLog
        // prints the app's log lines.
        ShadowLog.stream = deviceLog = new PrintStream(new FileOutputStream("target/device.log"), true);
        JalvibexCore core = launch();
        File logcatFile = new File(core.getFileManager().getLogcatFilePath());

        // Logged right after the launch, as Splashscreen does, while logcat is still starting.
        Log.i("Milanor_app", "logcat line one");
        waitFor(() -> count(fragmentFile(core, "logs"), "logcat line one") > 0);
        // A write that brings no new record, as when a record comes in two parts; after the pass
        // it starts, line one must still not be sent again.
        Files.write(logcatFile.toPath(), "\n".getBytes(), StandardOpenOption.APPEND);
        Thread.sleep(1000);
        Log.w("Milanor_app", "logcat line two");
        waitFor(() -> count(fragmentFile(core, "logs"), "logcat line two") > 0);

        assertEquals(1, count(fragmentFile(core, "logs"), "logcat line one"));
        assertEquals(1, count(fragmentFile(core, "logs"), "logcat line two"));
    }
}
