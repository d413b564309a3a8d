/*
 * Tracks a web view whose page script reports through Bridge. onViewsUpdated turns element boxes
 * into screen rects and appends them to this class's own sensitive list, which replaces the
 * inherited one. onFocusChanged sets the inherited focus fields. Both calls stamp lastWebActivity,
 * which isInUseSince checks alongside the editing state. The detached flag, set from outside,
 * makes the view count as suspended even while it is attached.
 */
package com.jalvibex.library.view;

import android.graphics.Rect;
import android.view.View;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tracked web view. Its page reports through the bridge where its sensitive elements are and
 * whether one has focus; those element rects, not the whole view, are what it hides.
 */
public class WebViewInfo extends ViewInfo {
    private static final String TAG = WebViewInfo.class.getSimpleName();

    /**
     * Held weakly, so this info does not keep the view alive; bridge updates do nothing once the
     * view is gone.
     */
    private final WeakReference<View> webView;
    /**
     * Copy-on-write, so readers can iterate the list while the bridge appends to it.
     */
    private final List<SensitiveView> sensitiveList = new CopyOnWriteArrayList<>();
    private final Bridge bridge = new Bridge();
    private volatile boolean detached;
    private volatile long lastWebActivity;

    public WebViewInfo(View scrollParent, View root, View webView) {
        super(scrollParent, root);
        this.webView = new WeakReference<>(webView);
    }

    void setDetachedFlag(boolean detached) {
        this.detached = detached;
    }

    @Override
    boolean isSuspended(View view) {
        return detached || super.isSuspended(view);
    }

    boolean isInUseSince(long time) {
        return isEditingSince(time) || hasRecentWebActivity(time);
    }

    boolean hasRecentWebActivity(long time) {
        return lastWebActivity >= time;
    }

    @Override
    List<SensitiveView> getSensitiveList() {
        return sensitiveList;
    }

    public Bridge getBridge() {
        return bridge;
    }

    /**
     * What the page's script calls.
     */
    public class Bridge {

        /**
         * data: the page's sensitive elements now, e.g. [{"left":10,"top":40,"width":200,
         * "height":30}] in CSS pixels of the web view's viewport. An empty list records that none
         * shows.
         */
        public void onViewsUpdated(String data) {
            View view = webView.get();
            if (view == null) {
                return;
            }

            try {
                long now = System.currentTimeMillis();
                JSONArray elements = new JSONArray(data);
                float density = view.getResources().getDisplayMetrics().density;
                // Each rect records the orientation of its time, so computeMask answers
                // WholeScreen if the screen has turned since.
                int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(view.getContext());
                int[] location = new int[2];
                // The view's top-left on screen offsets the page's viewport coordinates.
                view.getLocationOnScreen(location);

                // An empty rect stamped now supersedes the earlier rects from now on; computeMask
                // then drops it as empty, so nothing is hidden.
                if (elements.length() == 0) {
                    sensitiveList.add(new SensitiveView(now, new Rect(), orientation));
                }
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    // With density 2.0, the view at (0,100) and an element {left 10, top 40, width
                    // 200, height 30}, the result is Rect(20,180,420,240).
                    int left = location[0] + Math.round((float) element.getDouble("left") * density);
                    int top = location[1] + Math.round((float) element.getDouble("top") * density);
                    Rect rect = new Rect(left, top, left + Math.round((float) element.getDouble("width") * density), top + Math.round((float) element.getDouble("height") * density));
                    sensitiveList.add(new SensitiveView(now, rect, orientation));
                }
                // At most 1000 entries are kept, and the oldest are dropped first.
                while (sensitiveList.size() > 1000) {
                    sensitiveList.remove(0);
                }
                lastWebActivity = now;
            } catch (Exception e) {
                // Bad JSON or a missing key ends the call here: rects already added stay, and
                // lastWebActivity is not stamped.
                Logger.reportError(TAG, "Failed to read web view elements.", e, Scope.Fragment);
            }
        }

        /**
         * data: {"focused":true} when an input of the page takes focus, false when it loses it.
         */
        public void onFocusChanged(String data) {
            try {
                boolean hasFocus = new JSONObject(data).getBoolean("focused");
                long now = System.currentTimeMillis();
                // Gaining focus clears focusTime; losing it stamps now, so isEditingSince(t) stays
                // true for any t up to that moment.
                focused = hasFocus;
                focusTime = hasFocus ? null : now;
                lastWebActivity = now;
            } catch (Exception e) {
                Logger.reportError(TAG, "Failed to read web view focus.", e, Scope.Fragment);
            }
        }
    }
}
