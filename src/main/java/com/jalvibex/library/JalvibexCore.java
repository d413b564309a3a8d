package com.jalvibex.library;

import android.app.Application;
import android.os.StatFs;

import com.jalvibex.library.crash.CrashManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.events.storage.EventManager;
import com.jalvibex.library.logcat.LogcatCollector;
import com.jalvibex.library.resourcestore.FileManager;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.Storage;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The running library: one per process, made by Jalvibex.launch. It owns the storage, the event
 * recording with its fragments and uploads, logcat collection and, with the CrashReport option,
 * crash reporting.
 */
public class JalvibexCore {
    private static final String TAG = JalvibexCore.class.getSimpleName();

    private static volatile JalvibexCore instance;

    private final Application application;
    private final String accessToken;
    private final JalvibexOptions options;

    /**
     * One thread, so file opens, writes and closes run in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreads("jalvibex-io"));
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads("jalvibex-session"));

    private final Storage storage;
    private final FileManager fileManager;
    private final FragmentStore fragmentStore;
    private final EventManager eventManager = new EventManager();
    private final SessionManager sessionManager = new SessionManager();
    private final LogcatCollector logcatCollector = new LogcatCollector();
    private CrashManager crashManager;

    private volatile int diskMemoryLevel = DiskMemoryLevel.Normal;

    private JalvibexCore(Application application, String appToken, JalvibexOptions options) {
        this.application = application;
        // The server takes the app token as the access token of every upload.
        this.accessToken = appToken;
        this.options = options;

        File root = new File(application.getFilesDir(), "jalvibex");
        storage = new Storage(application);
        fileManager = new FileManager(root);
        fragmentStore = new FragmentStore(new File(root, "fragments"));
    }

    static synchronized void launch(Application application, String appToken, JalvibexOptions options) {
        if (instance == null) {
            instance = new JalvibexCore(application, appToken, options);
            instance.start();
        }
    }

    /**
     * Null until launch.
     */
    public static JalvibexCore getInstance() {
        return instance;
    }

    private void start() {
        eventManager.addTraceProvider(new TraceProvider() {
            @Override
            public List<Trace> getTraces() {
                return Collections.singletonList(new Trace().withType(Trace.Type.Number.toString()).withName("disk_memory_level"));
            }
        });

        if (options.isCrashReportEnabled()) {
            crashManager = new CrashManager();
            crashManager.setListener(new CrashManager.CrashListener() {
                @Override
                public void onCrash(CrashInfo info) {
                    try {
                        fileManager.saveCrashReport(info);
                        crashManager.addSignatures(info.signatures);
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to keep crash report.", e, Scope.Generation);
                    }
                }
            });
        }

        sessionManager.start();

        eventManager.addTraceSource(logcatCollector);
        logcatCollector.start();

        if (options.isVideoEnabled()) {
            // Screen capture starts here once the library has it; its VideoSegmenter then cuts the
            // fragments through sessionManager.startFragment/finishFragment.
            Logger.warning(TAG, "VideoEnabled is set, but screen capture is not part of this build.", Scope.Generation);
        }
    }

    /**
     * Measures the free space of the app's files folder and records it in the disk traces.
     */
    void updateDiskMemoryLevel() {
        long available = new StatFs(application.getFilesDir().getPath()).getAvailableBytes();
        diskMemoryLevel = DiskMemoryLevel.fromAvailableBytes(available);

        eventManager.updateSystemTrace("disk_mem_free", new TraceEvent(available));
        eventManager.updateSystemTrace("disk_memory_level", new TraceEvent(diskMemoryLevel));
    }

    public int getDiskMemoryLevel() {
        return diskMemoryLevel;
    }

    public Storage getStorage() {
        return storage;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public FragmentStore getFragmentStore() {
        return fragmentStore;
    }

    public JalvibexOptions getOptions() {
        return options;
    }

    public EventManager getEventsCollector() {
        return eventManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    String getAccessToken() {
        return accessToken;
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
