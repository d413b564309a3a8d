package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class ViewUtils {

    /**
     * The part of the screen height a soft keyboard takes at least.
     */
    private static final float MIN_KEYBOARD_SHARE = 0.15f;

    public static int dipsToPixels(Context context, int dips) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
    }

    /**
     * The Activity behind the view's context wrappers, else the view's own context.
     */
    public static Context getContext(View view) {
        Context context = view.getContext();
        for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                return c;
            }
        }
        return context;
    }

    /**
     * Where a window's root view lies on the screen; null while it is not attached.
     */
    public static Rect getDecorViewWinFrame(View view) {
        if (!isAttachedToWindowSafe(view)) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * def where the platform cannot tell.
     */
    public static boolean isLaidOutSafe(View view, boolean def) {
        try {
            return view.isLaidOut();
        } catch (NoSuchMethodError e) {
            return def;
        }
    }

    public static boolean isAttachedToWindowSafe(View view) {
        try {
            return view.isAttachedToWindow();
        } catch (NoSuchMethodError e) {
            return view.getWindowToken() != null;
        }
    }

    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Whether the view's background hides everything behind it; def when it has none.
     */
    public static boolean hasSolidBackground(View view, boolean def) {
        Drawable background = view.getBackground();
        if (background == null) {
            return def;
        }
        return background.getOpacity() == PixelFormat.OPAQUE;
    }

    /**
     * A keyboard is taken to be shown when the window's visible part ends well above the screen's
     * bottom.
     */
    public static boolean isSoftKeyboardShown(DisplayMetrics metrics, Rect visibleFrame) {
        return metrics.heightPixels - visibleFrame.bottom > metrics.heightPixels * MIN_KEYBOARD_SHARE;
    }

    private ViewUtils() {}
}
