package com.jalvibex.library;

import android.app.Application;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import in.milanor.AppTest;

/**
 * Base of the library's tests: plenty of disk and a handler that records what the library passes
 * on (AppTest stops each test's core and puts the previous handler back).
 */
public abstract class LibraryTest extends AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<Throwable> passedOn = Collections.synchronizedList(new ArrayList<Throwable>());
    private int logStart;

    @Before
    public void setUpLibrary() {
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        logStart = server.log().length();
    }

    /** Launches as Splashscreen does. */
    protected JalvibexCore launch() {
        HashMap<String, Object> options = new HashMap<>();
        options.put("ShakeToTrigger", false);
        options.put("CrashReport", true);
        options.put("NotificationBarTrigger", false);
        options.put("VideoEnabled", false);
        Jalvibex.launch(app, "test-token", options);
        return JalvibexCore.getInstance();
    }

    /** The stand-in server's log lines of this test. */
    protected String serverLog() {
        return server.log().substring(logStart);
    }

    /** The running fragment's file of an event kind, e.g. "logs". */
    protected static File fragmentFile(JalvibexCore core, String kind) {
        File folder = new File(core.getFragmentStore().logPath(core.getFragmentStore().currentFragment(), "x")).getParentFile();
        File[] files = folder.listFiles((dir, name) -> name.endsWith("." + kind));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** How often text occurs in a file; stored events hold their strings as plain bytes. */
    protected static int count(File file, String text) {
        try {
            String content = file == null || !file.exists() ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            return content.split(java.util.regex.Pattern.quote(text), -1).length - 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
