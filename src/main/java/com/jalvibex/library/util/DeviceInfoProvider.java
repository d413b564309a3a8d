package com.jalvibex.library.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The screen as the video sees it.
 */
public class DeviceInfoProvider {

    /**
     * A square of half the screen's long side (rounded down to a multiple of 16, as encoders
     * want), so a frame holds the screen in either orientation: a 1080x1920 screen gives 960x960.
     */
    public ScreenSize getVideoSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int side = Math.max(metrics.widthPixels, metrics.heightPixels) / 2 / 16 * 16;
        return new ScreenSize(side, side);
    }

    /**
     * The whole screen, system bars included.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
