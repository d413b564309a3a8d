/*
 * Reduces a context's configured screen orientation to portrait or landscape.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

public enum DisplayOrientation {
    Portrait,
    Landscape;

    public static DisplayOrientation fromContext(Context context) {
        // Any value but landscape, undefined included, gives Portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Landscape : Portrait;
    }
}
