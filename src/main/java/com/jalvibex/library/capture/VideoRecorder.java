package com.jalvibex.library.capture;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.capture.frame.CaptureState;
import com.jalvibex.library.capture.frame.FrameData;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.resourcestore.FileManager;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Records the screen into video fragments while it runs. A capture (FrameRenderer, or
 * ScreenCapture once a MediaProjection is granted) hands in frames; each is masked as its
 * CaptureState says and goes, on the encoder thread, to the running fragment's video file. The
 * VideoSegmenter starts a fragment every fragment duration: its file, its VideoInfoItem and its
 * events. A fragment's file is completed when the first frame of the next one comes or the
 * recording stops; its VideoInfoItem is then written beside it.
 */
public class VideoRecorder implements FrameConsumer {
    private static final String TAG = VideoRecorder.class.getSimpleName();

    private final CaptureContext captureContext = new CaptureContext(this);
    private final VideoSegmenter segmenter = new VideoSegmenter(this);
    private final FrameRenderer renderer = new FrameRenderer(captureContext, new Handler(Looper.getMainLooper()), this);
    private ScreenCapture screenCapture;
    private HandlerThread captureThread;

    /**
     * By video file path; a value may be null (VideoSegmenter stores what it finds).
     */
    private final Map<String, VideoInfoItem> videoInfoItems = Collections.synchronizedMap(new LinkedHashMap<String, VideoInfoItem>());
    private final ExecutorService encoderExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "jalvibex-video");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile boolean recording;
    private volatile boolean firstFragment = true;
    private long fragmentStartTime;
    private String fragmentPath;

    // Used on the encoder thread only.
    private FragmentEncoder encoder;
    private String failedPath;

    public boolean isRecording() {
        return recording;
    }

    boolean isFirstFragment() {
        return firstFragment;
    }

    synchronized long getFragmentStartTime() {
        return fragmentStartTime;
    }

    /**
     * The segmenter's last step for a new fragment, once its file and VideoInfoItem are there:
     * frames go to that file from now on.
     */
    synchronized void setFragmentStartTime(long time) {
        fragmentStartTime = time;
        firstFragment = false;
        fragmentPath = null;
        synchronized (videoInfoItems) {
            for (Map.Entry<String, VideoInfoItem> entry : videoInfoItems.entrySet()) {
                if (entry.getValue() != null && entry.getValue().StartTime == time) {
                    fragmentPath = entry.getKey();
                }
            }
        }
    }

    Map<String, VideoInfoItem> getVideoInfoItems() {
        return videoInfoItems;
    }

    public CaptureMode getCaptureMode() {
        return screenCapture != null ? CaptureMode.Projection : CaptureMode.Renderer;
    }

    /**
     * Takes the result of the screen capture consent (the activity result of
     * MediaProjectionManager.createScreenCaptureIntent()); when granted, the next recording takes
     * the whole screen through it instead of drawing the app's windows. Returns whether it was
     * granted.
     */
    public boolean initProjection(int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        ScreenCapture capture = new ScreenCapture(captureContext);
        if (!capture.initProjection(resultCode, data)) {
            return false;
        }
        screenCapture = capture;
        return true;
    }

    /**
     * On the main thread.
     */
    public void start() {
        if (recording) {
            return;
        }
        recording = true;
        firstFragment = true;
        synchronized (this) {
            fragmentPath = null;
        }

        segmenter.start();
        if (screenCapture != null) {
            captureThread = new HandlerThread("jalvibex-capture");
            captureThread.start();
            screenCapture.startCapture(new Handler(captureThread.getLooper()));
        } else {
            renderer.reset();
        }
    }

    /**
     * On the main thread. The last fragment gets its duration and its events are finished, then
     * its file is completed.
     */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;

        if (screenCapture != null) {
            screenCapture.stopCapture();
            captureThread.quitSafely();
            // A stopped projection cannot be started again; a new consent is needed.
            screenCapture = null;
        } else {
            renderer.release();
        }

        JalvibexCore.getInstance().getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                segmenter.stop();
                encoderExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        finishEncoder();
                    }
                });
            }
        });
    }

    @Override
    public void onFrame(ByteBuffer pixels, FrameData info, CaptureState state, long timestamp) {
        final String path;
        final long startTime;
        synchronized (this) {
            path = fragmentPath;
            startTime = fragmentStartTime;
        }
        final VideoInfoItem item = path == null ? null : videoInfoItems.get(path);
        if (!recording || item == null) {
            // No fragment to write into yet.
            return;
        }

        final byte[] frame = FragmentEncoder.toNv12(pixels, info, item.Params.width, item.Params.height, state.shouldDraw() ? state.getMaskRects() : null);
        final long presentationTimeUs = Math.max(0, timestamp - startTime) * 1000;
        encoderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeFrame(path, item, frame, presentationTimeUs);
            }
        });
    }

    /**
     * Writes every VideoInfoItem beside its video file, e.g. ".../videos/<session>_<time>.json".
     */
    public synchronized void saveVideoInfo(FileManager fileManager) {
        ArrayList<Map.Entry<String, VideoInfoItem>> items;
        synchronized (videoInfoItems) {
            items = new ArrayList<>(videoInfoItems.entrySet());
        }
        for (Map.Entry<String, VideoInfoItem> entry : items) {
            if (entry.getValue() == null) {
                continue;
            }
            try {
                FileUtils.writeText(new File(fileManager.getVideoInfoPath(entry.getKey())), JsonUtils.toJsonString(entry.getValue().toJsonObject()));
            } catch (IOException e) {
                Logger.error(TAG, "Failed to save video info of [" + entry.getKey() + "]", e);
            }
        }
    }

    private void writeFrame(String path, VideoInfoItem item, byte[] frame, long presentationTimeUs) {
        if (path.equals(failedPath) || !videoInfoItems.containsKey(path)) {
            // Failed before, or completed already.
            return;
        }
        try {
            if (encoder != null && !encoder.getPath().equals(path)) {
                finishEncoder();
            }
            if (encoder == null) {
                encoder = new FragmentEncoder(path, item.Params);
            }
            encoder.encode(frame, presentationTimeUs);
        } catch (Exception | OutOfMemoryError e) {
            // Logged once per fragment: the fragment's video stays unfinished, its events are kept.
            Logger.error(TAG, "Failed to write video [" + path + "]: no frames are written to it.", e);
            failedPath = path;
            if (encoder != null) {
                try {
                    encoder.release();
                } catch (Exception ignored) {
                }
                encoder = null;
            }
        }
    }

    private void finishEncoder() {
        if (encoder == null) {
            return;
        }
        String path = encoder.getPath();
        try {
            encoder.finish();
            VideoInfoItem item = videoInfoItems.get(path);
            if (item != null) {
                item.Finished = true;
            }
            JalvibexCore.getInstance().saveState(false);
            videoInfoItems.remove(path);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to complete video [" + path + "]", e);
        } finally {
            encoder = null;
        }
    }
}
