package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.os.StatFs;

import com.jalvibex.library.capture.CaptureMode;
import com.jalvibex.library.capture.VideoRecorder;
import com.jalvibex.library.crash.CrashManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.events.storage.EventManager;
import com.jalvibex.library.logcat.LogcatCollector;
import com.jalvibex.library.resourcestore.FileManager;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.Storage;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.view.ViewStateTracker;
import com.jalvibex.library.view.WebViewTracker;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The running library: one per process, made by Jalvibex.launch. It owns the storage, the event
 * recording with its fragments and uploads, logcat collection and, with the CrashReport option,
 * crash reporting. With the VideoEnabled option it records the screen into video fragments while
 * an activity of the app is started, with sensitive views masked.
 */
public class JalvibexCore {
    private static final String TAG = JalvibexCore.class.getSimpleName();

    private static volatile JalvibexCore instance;

    /**
     * Activities whose windows are never drawn into the video.
     */
    public static final Set<Class<?>> excludedActivities = Collections.synchronizedSet(new HashSet<Class<?>>());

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

    /**
     * Held while a frame is drawn and handed on.
     */
    private final Object lock = new Object();
    private final DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider();
    private final ActivityTracker activityTracker = new ActivityTracker();
    private final WebViewTracker webViewTracker = new WebViewTracker();
    private final JalvibexState state = new JalvibexState();
    private ViewStateTracker viewStateTracker;
    private VideoRecorder videoRecorder;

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
            // The recorder's VideoSegmenter cuts the fragments through
            // sessionManager.startFragment/finishFragment; the activity tracker starts and stops it.
            viewStateTracker = new ViewStateTracker(state);
            videoRecorder = new VideoRecorder();
            application.registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    /**
     * When the app shows an activity again.
     */
    void startCapture() {
        if (videoRecorder != null) {
            videoRecorder.start();
        }
    }

    /**
     * When the app shows no activity any more.
     */
    void stopCapture() {
        if (videoRecorder != null) {
            videoRecorder.stop();
        }
    }

    /**
     * Writes the video fragments' info; with async, on the executor.
     */
    public void saveState(boolean async) {
        if (async) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    saveState(false);
                }
            });
        } else if (videoRecorder != null) {
            videoRecorder.saveVideoInfo(fileManager);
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

    /**
     * The session as the video sees it: its id, fragment duration and video parameters.
     */
    public SessionManager getSession() {
        return sessionManager;
    }

    /**
     * Starts and finishes the fragments' events.
     */
    public SessionManager getEventsManager() {
        return sessionManager;
    }

    public Object getLock() {
        return lock;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    public DeviceInfoProvider getDeviceInfo() {
        return deviceInfoProvider;
    }

    public CaptureMode getCaptureMode() {
        return videoRecorder == null ? CaptureMode.Renderer : videoRecorder.getCaptureMode();
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public WebViewTracker getWebViewTracker() {
        return webViewTracker;
    }

    public JalvibexOptions getMaskingOptions() {
        return options;
    }

    public JalvibexState getState() {
        return state;
    }

    /**
     * Null unless VideoEnabled.
     */
    public ViewStateTracker getViewStateTracker() {
        return viewStateTracker;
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
