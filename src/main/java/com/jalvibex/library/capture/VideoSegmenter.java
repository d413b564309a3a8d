/*
 * Cuts the recording into fragments on a fixed schedule. start schedules tick(true) at once and
 * then every fragment-duration seconds. Each tick writes the elapsed duration of the running
 * fragment into the recorder's VideoInfoItem map and saves state. It then opens the next fragment:
 * a new file path, an events-manager start, a new VideoInfoItem, a prepared file and a start time.
 * stop runs tick(false) to close the last fragment before cancelling the task, and every method
 * synchronizes on the segmenter.
 */
package com.jalvibex.library.capture;

import android.support.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class VideoSegmenter {
    private static final String TAG = VideoSegmenter.class.getSimpleName();
    private final VideoRecorder recorder;
    private ScheduledFuture<?> scheduledTask;
    private String currentFilePath;

    public VideoSegmenter(@NonNull VideoRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * tick must run before scheduledTask is cleared, since tick does nothing once it is null.
     */
    synchronized void stop() {
        tick(false);
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel(false);
            this.scheduledTask = null;
        }
    }

    /**
     * A call while a task is already scheduled does nothing. With a 30-second fragment duration,
     * ticks fire at 0, 30 and 60 seconds, and so on.
     */
    synchronized void start() {
        if (this.scheduledTask == null) {
            long delay = JalvibexCore.getInstance().getSession().getFragmentDurationSec();
            this.scheduledTask = JalvibexCore.getInstance().getScheduler().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    VideoSegmenter.this.tick(true);
                }
            }, 0L, delay, TimeUnit.SECONDS);
        }

    }

    private synchronized void tick(boolean startNewFragment) {
        try {
            if (this.scheduledTask == null) {
                return;
            }
            long now = System.currentTimeMillis();
            boolean isFirstFragment = recorder.isFirstFragment();
            if(!isFirstFragment) {
                // to update video info item with correct duration
                long duration = now - recorder.getFragmentStartTime();
                VideoInfoItem item = recorder.getVideoInfoItems().get(currentFilePath);
                if (item == null) {
                    Logger.warn(TAG, "Didn't find VideoInfoItem for path [" + currentFilePath + "] in tick() method. durationMs = " + duration);
                }
                else {
                    item.DurationMs = duration;
                }
                recorder.getVideoInfoItems().put(currentFilePath, item);
                JalvibexCore.getInstance().saveState(false);
            }
            JalvibexCore core = JalvibexCore.getInstance();
            if (startNewFragment) {
                String sessionId = core.getSession().getId();
                this.currentFilePath = core.getFileManager().createVideoFilePath(now, sessionId, true);
                core.getEventsManager().startFragment(this.currentFilePath, now, isFirstFragment);
                VideoInfoItem videoInfo = new VideoInfoItem(now, false, core.getSession().getVideoParams(), core.getCaptureMode());
                this.recorder.getVideoInfoItems().put(this.currentFilePath, videoInfo);
                FileUtils.prepareFile(new File(this.currentFilePath), true);
                this.recorder.setFragmentStartTime(now);
            } else {
                core.getEventsManager().finishFragment(now);
            }
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(TAG, "tick() failed", ex, Scope.Generation);
        }
    }

}
