/*
 * Reads windowIsTranslucent and windowIsFloating from an activity's theme into an
 * ActivityThemeInfo. Each is false when the theme leaves it unset.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalvibex.library.data.ActivityThemeInfo;

/**
 * Reads from a theme whether its windows let what lies below show through.
 */
public class ThemeInfoResolver {

    /**
     * The TypedArray indices follow this order: 0 is translucent, 1 is floating.
     */
    private static final int[] ATTRIBUTES = {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating};

    public static ActivityThemeInfo fromActivity(Activity activity) {
        return fromTheme(activity.getTheme());
    }

    public static ActivityThemeInfo fromTheme(Resources.Theme theme) {
        ActivityThemeInfo info = new ActivityThemeInfo();
        TypedArray values = theme.obtainStyledAttributes(ATTRIBUTES);
        try {
            info.IsWindowTranslucent = values.getBoolean(0, false);
            info.IsWindowFloating = values.getBoolean(1, false);
        } finally {
            // Recycled in finally, so the TypedArray is released even if a read throws.
            values.recycle();
        }
        return info;
    }

    private ThemeInfoResolver() {}
}
