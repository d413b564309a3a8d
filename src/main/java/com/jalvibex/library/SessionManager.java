package com.jalvibex.library;

import android.app.Activity;
import android.os.Build;

import com.jalvibex.library.capture.VideoParams;
import com.jalvibex.library.events.storage.EventManager;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.serverapi.ServerApi;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Cuts the session into fragments and uploads each finished one: its events of every kind, the
 * internal logs, and the crash reports kept since the last upload. Fragments that an earlier
 * launch left (for instance through a crash) are uploaded at start, with that launch's general
 * internal log. Each launch keeps its own general internal log, emptied once it is sent.
 */
public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();

    private static final long FRAGMENT_DURATION_SEC = 60;
    private static final String GENERAL_INTERNAL_LOG = "general.internalLog";

    private final String id = UUID.randomUUID().toString();
    private String fragmentName;
    private VideoParams videoParams;

    public String getId() {
        return id;
    }

    public long getFragmentDurationSec() {
        return FRAGMENT_DURATION_SEC;
    }

    public synchronized VideoParams getVideoParams() {
        if (videoParams == null) {
            JalvibexCore core = JalvibexCore.getInstance();
            videoParams = new VideoParams(core.getDeviceInfoProvider().getVideoSize(core.getApplication()));
        }
        return videoParams;
    }

    /**
     * Whether the current activity shares the screen with another app.
     */
    public boolean isInMultiWindowMode() {
        Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null && activity.isInMultiWindowMode();
    }

    /**
     * Opens the first fragment at once and a new one every fragment duration. With video, the
     * video recording cuts the fragments instead.
     */
    void start() {
        JalvibexCore core = JalvibexCore.getInstance();
        core.getEventsCollector().openInternalLog(getId() + "_" + GENERAL_INTERNAL_LOG, true);
        if (!core.getOptions().isVideoEnabled()) {
            nextFragment();

            core.getScheduler().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    nextFragment();
                }
            }, getFragmentDurationSec(), getFragmentDurationSec(), TimeUnit.SECONDS);
        }

        core.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                sendPreviousFragments();
            }
        });
    }

    private void nextFragment() {
        long now = System.currentTimeMillis();
        startFragment(getId() + "_" + now, now, true);
    }

    /**
     * Finishes and uploads the running fragment, if any, and records into the new one from time
     * on.
     */
    public synchronized void startFragment(String name, long time, boolean fromBeginning) {
        JalvibexCore core = JalvibexCore.getInstance();
        EventManager events = core.getEventsCollector();

        String previous = fragmentName;
        if (previous != null) {
            events.setMaxTimestamp(time);
            events.finishAll();
        }

        core.updateDiskMemoryLevel();
        fragmentName = name;
        events.saveAll(name, time, fromBeginning);

        if (previous != null) {
            send(core.getFragmentStore().currentFragment(), previous, time);
        }
    }

    /**
     * Finishes and uploads the running fragment; nothing is recorded until the next start.
     */
    public synchronized void finishFragment(long time) {
        if (fragmentName != null) {
            EventManager events = JalvibexCore.getInstance().getEventsCollector();
            events.setMaxTimestamp(time);
            events.finishAll();

            String name = fragmentName;
            fragmentName = null;
            send(JalvibexCore.getInstance().getFragmentStore().currentFragment(), name, time);
        }
    }

    private synchronized void sendPreviousFragments() {
        FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        for (int fragment : fragmentStore.previousFragments()) {
            for (String name : fragmentStore.fragmentNames(fragment)) {
                send(fragment, name, 0);
            }
        }
    }

    /**
     * The files are deleted once everything is sent; on a failure they stay for the next launch.
     */
    private void send(int fragment, String name, long maxTimestamp) {
        JalvibexCore core = JalvibexCore.getInstance();
        EventManager events = core.getEventsCollector();
        String accessToken = core.getAccessToken();
        List<String> names = Collections.singletonList(name);

        try {
            events.sendSystemTraces(fragment, names, maxTimestamp, accessToken);
            events.sendUserTraces(fragment, names, maxTimestamp, accessToken);
            events.sendTouchEvents(fragment, names, maxTimestamp, accessToken);
            events.sendSystemGeneralEvents(fragment, names, maxTimestamp, accessToken);
            events.sendUserGeneralEvents(fragment, names, maxTimestamp, accessToken);
            events.sendLogs(fragment, names, maxTimestamp, accessToken);
            events.sendNetworkEvents(fragment, names, maxTimestamp, accessToken);
            ServerApi.post("internal-logs", accessToken, events.getInternalLogJson(fragment, names, maxTimestamp));
            for (File log : core.getFragmentStore().getFragmentFiles(true)) {
                if (!log.getName().startsWith(getId())) {
                    log.delete();
                }
            }
            events.openInternalLog(getId() + "_" + GENERAL_INTERNAL_LOG, true);

            for (File report : core.getFileManager().getCrashReports()) {
                ServerApi.post("crashes", accessToken, FileUtils.readText(report));
                report.delete();
            }

            core.getFragmentStore().delete(fragment, name);

        } catch (IOException e) {
            Logger.error(TAG, "Failed to send fragment [" + name + "]", e, Scope.Generation);
        }
    }
}
