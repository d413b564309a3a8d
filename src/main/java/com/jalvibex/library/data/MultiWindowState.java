package com.jalvibex.library.data;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Where a window lies on the screen in split-screen mode, read from its root view's rect.
 */
public enum MultiWindowState {
    Full,
    Top,
    Bottom,
    Left,
    Right;

    public static MultiWindowState get(Rect rootRect) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (rootRect.height() < metrics.heightPixels) {
            return rootRect.top <= 0 ? Top : Bottom;
        }
        if (rootRect.width() < metrics.widthPixels) {
            return rootRect.left <= 0 ? Left : Right;
        }
        return Full;
    }
}
