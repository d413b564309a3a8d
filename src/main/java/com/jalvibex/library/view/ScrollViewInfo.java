package com.jalvibex.library.view;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A scroll container of tracked views, with its last scroll offset and the app bar that moves it.
 */
public class ScrollViewInfo extends ScrollInfo {

    Point lastScrollPoint;
    Integer lastOffset;
    private final WeakReference<View> appBar;

    public ScrollViewInfo(WeakReference<View> appBar) {
        this.appBar = appBar;
    }

    public View getAppBar() {
        return appBar.get();
    }
}
