package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvibex.library.crash.CrashManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rules the jobs rest on: a known crash is not reported again; a second crash manager's crash is
 * reported once; with CrashReport off no crash is kept; low disk keeps only internal logs.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvibexRulesTest extends LibraryTest {

    private static final Runnable CRASH = () -> {
        throw new IllegalStateException("same fault");
    };

    @Test
    public void knownCrashIsNotReportedAgainButStillPassedOn() throws Exception {
        JalvibexCore core = launch();

        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(CRASH);
            thread.start();
            thread.join();
        }

        assertEquals(1, core.getFileManager().getCrashReports().length);
        assertEquals(2, passedOn.size());
    }

    @Test
    public void aSecondManagerReportsItsCrashAndPassesItOnPastTheFirst() {
        JalvibexCore core = launch();
        List<CrashInfo> reported = new ArrayList<>();
        CrashManager second = new CrashManager();
        second.setListener(reported::add);

        second.dispatchUncaught(Thread.currentThread(), new IllegalStateException("same fault"), true);

        assertEquals(1, reported.size());
        assertEquals(0, core.getFileManager().getCrashReports().length);
        assertEquals(1, passedOn.size());
    }

    @Test
    public void crashReportOffStoresNoCrashButPassesItOn() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("CrashReport", false);
        Jalvibex.launch(app, "test-token", options);

        Thread thread = new Thread(CRASH);
        thread.start();
        thread.join();

        assertEquals(0, JalvibexCore.getInstance().getFileManager().getCrashReports().length);
        assertEquals(1, passedOn.size());
    }

    @Test
    public void lowDiskDropsUserLogsButKeepsInternalLogs() {
        // 10000 blocks of 4 KB: about 40 MB free.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 10000, 10000);
        JalvibexCore core = launch();
        assertEquals(DiskMemoryLevel.Low, core.getDiskMemoryLevel());

        core.getEventsCollector().log("user line");
        Logger.error("Test", "internal line", Scope.Generation);
        // The log's file is opened on the core's executor, so it may not be there yet.
        waitFor(() -> core.getFragmentStore().getFragmentFiles(true).length == 1
                && count(core.getFragmentStore().getFragmentFiles(true)[0], "internal line") == 1);

        // Writes run in order, so a kept user line would be on disk by now.
        assertEquals(0, count(fragmentFile(core, "logs"), "user line"));
        core.getSessionManager().finishFragment(System.currentTimeMillis());
        assertFalse(serverLog(), serverLog().contains("/jalvibex/events/logs "));
    }
}
