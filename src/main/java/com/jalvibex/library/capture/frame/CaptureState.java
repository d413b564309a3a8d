package com.jalvibex.library.capture.frame;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jalvibex.library.DisplayOrientation;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.reflection.WindowManagerReflection;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.view.MaskResult;
import com.jalvibex.library.view.MaskType;
import com.jalvibex.library.view.SensitiveView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the frame taken now must hide, from the sensitive views seen since the previous frame.
 * The screen rects are turned into frame rects the way FrameRenderer places the screen in a
 * frame: scaled down by the screen's long side over the frame width, and moved by the status bar
 * height (right in portrait, down in landscape).
 */
public class CaptureState {
    private static final String TAG = CaptureState.class.getSimpleName();

    private long lastUpdate;
    private MaskType maskType = MaskType.None;
    private final List<Rect> maskRects = new ArrayList<>();

    public synchronized void update(JalvibexCore core) {
        long now = System.currentTimeMillis();
        long start = lastUpdate == 0 ? now : lastUpdate;
        lastUpdate = now;

        Application app = core.getApplication();
        DeviceInfoProvider deviceInfo = core.getDeviceInfoProvider();
        core.getState().updateWindowCount(countWindows(app));

        MaskResult mask = core.getViewStateTracker().collectViewStates(start, now, deviceInfo.getOrientation(app));
        maskType = mask.getType();
        maskRects.clear();
        if (maskType != MaskType.Rects) {
            return;
        }

        DisplayMetrics metrics = deviceInfo.getDisplayMetrics(app);
        ScreenSize videoSize = deviceInfo.getVideoSize(app);
        float scale = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / videoSize.getWidth();
        int statusBarHeight = deviceInfo.getStatusBarHeight(app);
        boolean landscape = DisplayOrientation.fromContext(app) == DisplayOrientation.Landscape;
        int dx = landscape ? 0 : statusBarHeight;
        int dy = landscape ? statusBarHeight : 0;

        for (SensitiveView view : mask.getViews()) {
            Rect rect = view.rect;
            maskRects.add(new Rect((int) Math.floor(rect.left / scale) + dx, (int) Math.floor(rect.top / scale) + dy,
                    (int) Math.ceil(rect.right / scale) + dx, (int) Math.ceil(rect.bottom / scale) + dy));
        }
    }

    /**
     * False when the whole frame is to be blank.
     */
    public synchronized boolean shouldDraw() {
        return maskType != MaskType.WholeScreen;
    }

    /**
     * Frame rects to blank; a copy.
     */
    public synchronized List<Rect> getMaskRects() {
        return new ArrayList<>(maskRects);
    }

    private static int countWindows(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            List<?> views = WindowManagerReflection.getViews(WindowManagerReflection.getGlobalField().get(windowManager));
            return views == null ? 0 : views.size();
        } catch (Exception e) {
            Logger.error(TAG, "Failed to count windows.", e);
            return 0;
        }
    }
}
