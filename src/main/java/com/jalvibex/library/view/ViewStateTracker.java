/*
 * Keeps a time-stamped history of where registered sensitive views, their scroll parents and their
 * root views sat on screen, and of where the soft keyboard was. collectViewStates reads that
 * history to decide, for a time window, whether to mask the whole screen or only a list of rects.
 * Views come in through trackView, trackWebView and trackSecureLayout. registerView builds a
 * ViewInfo for each one and hooks layout, scroll and focus listeners that keep recording rects as
 * the views move. The three WeakHashMaps are used under lock, the keyboard history under its own
 * list monitor, and the settled time under timeLock.
 */
package com.jalvibex.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.LayoutRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.network.ajax.AjaxEventHandler;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.HandlerUtils;
import com.jalvibex.library.util.LayoutUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.xmlpull.v1.XmlPullParser;

public class ViewStateTracker {
    private final static String TAG = ViewStateTracker.class.getSimpleName();

    /**
     * Tracked views mapped to their rect history, focus state and mode. The weak keys let a view
     * that is no longer referenced elsewhere drop out without a call to untrackView.
     */
    private final WeakHashMap<View, ViewInfo> viewToInfoMap = new WeakHashMap<>();
    /**
     * Holds each ScrollView or NestedScrollView ancestor of a tracked view. Each entry keeps its
     * own rect history, its last scroll point and its app bar offset.
     */
    private final WeakHashMap<View, ScrollViewInfo> scrollViewToInfoMap = new WeakHashMap<>();
    /**
     * Holds a rect history for each root view. getRootViewRect reads it to bound masks, and
     * isSingleWindow reads it in multi-window mode.
     */
    private final WeakHashMap<View, ScrollInfo> viewToScrollInfoMap = new WeakHashMap<>();

    /**
     * Keyboard rects with the time each was seen. updateKeyboardState appends an entry only when
     * the rect differs from the last one. Access is guarded by synchronizing on this list, not on
     * lock.
     */
    private final List<RectTimeEntry<Rect>> keyboardRects = new LinkedList<>();
    /**
     * Scratch set that is filled and then cleared within a single onScrollChanged call.
     */
    private final HashSet<View> scrolledViews = new HashSet<>();
    /**
     * Scratch output list shared by getScrollViewPoint and getRootViewRect. It is cleared before
     * each use and read before the other method can refill it.
     */
    private final ArrayList<SensitiveView> tmpRectInfos = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * Reused buffer for getLocationOnScreen, guarded by synchronizing on the array itself.
     */
    private final int[] locationOnScreen = new int[2];
    /**
     * Reused result of getScrollViewPoint, so a returned Point is overwritten by the next call
     * that finds rects.
     */
    private final Point scrollPoint = new Point();
    /**
     * Reused frame buffer for updateKeyboardState. keyboardRect is copied into a new Rect before
     * it is stored, because both buffers are rewritten on every measurement.
     */
    private final Rect windowVisibleFrame = new Rect();
    private final Rect keyboardRect = new Rect();

    /**
     * Time of the latest layout pass seen by layoutChangeListener. refreshViewPositions does
     * nothing once this is more than 200 ms old.
     */
    private long lastLayoutChangeTime = 0;
    private final Object timeLock = new Object();
    /**
     * Only computeCheckTime writes this, and only in multi-window mode. Otherwise it keeps its
     * initial value.
     */
    private long lastSettledTime;

    /**
     * Both values are in pixels and stay null until computeThresholds gets a non-null context. At
     * density 2.75, scrollThreshold is round(5.5) = 6 and minEditHeight is round(233.75) = 234.
     */
    private Integer scrollThreshold;
    private Integer minEditHeight;
    /**
     * Stays null until updateKeyboardState has measured the window once. It then holds the latest
     * shown or hidden result.
     */
    private Boolean softKeyboardShown;
    /**
     * Time at which updateKeyboardState last found the keyboard hidden; null until that first
     * happens.
     */
    private Long keyboardHiddenTime;
    /**
     * Typed as Object and cast to AppBarLayout.OnOffsetChangedListener where it is used, so the
     * field names no support-library type. It is set only when supportLibsAvailable is true.
     */
    private Object offsetListener;
    /**
     * Created on the first onAjaxEvent call and reused after that.
     */
    private AjaxEventHandler ajaxHandler;

    /**
     * Gates every use of NestedScrollView and AppBarLayout in this class.
     */
    private static boolean supportLibsAvailable;

    // The support library classes are optional at runtime.
    static {
        // Both classes must load for the flag to be true. A ClassNotFoundException for either one
        // is caught as an Exception and leaves the flag false.
        try {
            Class.forName("android.support.v4.widget.NestedScrollView");
            Class.forName("android.support.design.widget.AppBarLayout");
            supportLibsAvailable = true;
        } catch (Exception ex) {
            supportLibsAvailable = false;
        }
    }

    /**
     * Field initializers run before this body, so dialogClosedListener is already set when it is
     * handed to jalvibexState.
     */
    public ViewStateTracker(JalvibexState jalvibexState) {
        if (supportLibsAvailable) {
            // The offset listener must exist before registerScrollView runs, because
            // findAppBarLayout attaches it to any AppBarLayout it finds.
            createOffsetListener();
        }
        jalvibexState.setNotOnlyDialogClosedListener(dialogClosedListener);
    }

    public void trackView(View view) {
        registerView(view, false);
    }

    /**
     * Returns the new ViewInfo, or null for a null view. Under lock it registers the scroll parent
     * and root, replaces any old info, and records a first rect if the view is laid out. It then
     * attaches listeners and registers EditText descendants. When re-registration replaces a plain
     * ViewInfo with a WebViewInfo, the new info is flagged as detached.
     */
    private ViewInfo registerView(View view, boolean isWebView) {
        if (view == null) {
            return null;
        }

        ViewInfo result = null;

        synchronized (lock) {
            // Thresholds are computed from the first registered view's context if they are not
            // known yet.
            if (scrollThreshold == null) {
                computeThresholds(view.getContext());
            }

            // Each call stores a fresh ScrollViewInfo for the scroll parent and a fresh ScrollInfo
            // for the root. Registering a second view under the same parent or root therefore
            // restarts their histories.
            View scrollParent = findScrollParent(view);
            if (scrollParent != null) {
                registerScrollView(scrollParent);
            }
            View rootView = view.getRootView();
            createScrollInfo(rootView);

            // The old info is read only to set the detached flag. Its rect history and focus data
            // are not carried over to the new info.
            ViewInfo oldInfo = viewToInfoMap.get(view);
            ViewInfo newInfo = isWebView ? new WebViewInfo(scrollParent, rootView, view) : new ViewInfo(scrollParent, rootView);
            if (oldInfo != null && !(oldInfo instanceof WebViewInfo) && newInfo instanceof WebViewInfo) {
                ((WebViewInfo) newInfo).setDetachedFlag(true);
            }
            result = newInfo;
            // A focus listener is needed only for modes other than None. It is removed first so
            // that repeated registration leaves a single copy on the tree observer.
            newInfo.mode = ViewMode.resolve(view, isWebView);

            if (newInfo.mode != ViewMode.None) {
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusListener);
                view.getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);
            }

            viewToInfoMap.put(view, newInfo);
            // A view that is not laid out yet gets no initial rect. Its first rect then comes from
            // layoutChangeListener.
            if (ViewUtils.isLaidOutSafe(view, false)) {
                Context context = getContextForView(view);
                if (context == null) {
                    // Returning here also skips attaching the listeners and registering child
                    // EditTexts below.
                    return result;
                }

                int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
                SensitiveView sensitiveView = new SensitiveView(System.currentTimeMillis(), getViewScreenRect(view), orientation);
                newInfo.addSensitiveView(sensitiveView);
                newInfo.focused = view.hasFocus();
            }
        }

        // Removing each listener before adding it keeps one registration per view when the same
        // view is tracked again.
        view.removeOnLayoutChangeListener(layoutChangeListener);
        view.addOnLayoutChangeListener(layoutChangeListener);

        view.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        view.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        registerChildEditTexts(view, view);

        return result;
    }

    /**
     * Walks the whole subtree of parent, depth first. Every EditText found is registered, and
     * registerChildEditTexts does not descend into it.
     */
    private void registerChildEditTexts(View parent, View trackedView) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof EditText) {
                    ViewInfo info = registerView(child, false);
                    // The tracked container replaces the EditText's own scroll parent. untrackView
                    // relies on this link to drop these entries together with the container.
                    info.scrollParent = new WeakReference<>(trackedView);
                } else if (child instanceof ViewGroup) {
                    registerChildEditTexts(child, trackedView);
                }
            }
        }
    }

    /**
     * A WebView whose info reports isSuspended counts as untracked, so it is registered again with
     * a new WebViewInfo.
     */
    public void trackWebView(WebView webView) {
        if (webView == null || isWebViewTracked(webView)) {
            return;
        }

        // The cast holds because registerView builds a WebViewInfo whenever isWebView is true.
        WebViewInfo info = (WebViewInfo) registerView(webView, true);
        if (info != null) {
            JalvibexCore.getInstance().getWebViewTracker().attach(webView, info);
        }
    }

    /**
     * Parses the layout's XML and tracks each element whose jalvibex_secure attribute is true,
     * looked up in the activity by its numeric id. Parse failures are reported and not rethrown,
     * so views matched before the failure stay tracked.
     */
    public void trackSecureLayout(@LayoutRes int layoutId, Activity activity) {
        XmlResourceParser parser = activity.getResources().getLayout(layoutId);
        try {
            // Reads until the closing tag at depth 1, the end of the root element, or until the end
            // of the document when a tracked root was skipped with its closing tag.
            while (parser.next() != XmlPullParser.END_DOCUMENT && (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != 1)) {
                if (parser.getEventType() == XmlPullParser.START_TAG && LayoutUtils.getBooleanAttribute(activity, parser, "jalvibex_secure", false)) {
                    // The id attribute is read as '@' followed by a decimal resource id. Stripping
                    // the first '@' leaves only digits.
                    String idStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                    if (idStr != null) {
                        idStr = idStr.replaceFirst("@", "");
                        // Values that are not all digits, and an id of 0, are ignored. Views not
                        // found in the activity are ignored as well.
                        if (NumberUtils.isDigits(idStr)) {
                            Integer id = Integer.parseInt(idStr);
                            if (id != 0) {
                                View view = activity.findViewById(id);
                                if (view != null) {
                                    trackView(view);
                                    // Called only after the view was tracked. Together with the
                                    // loop condition above, this means elements inside a tracked
                                    // one are not looked up on their own.
                                    LayoutUtils.skipTag(parser);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Scope.Generation is passed with the report; the same scope is used by the
            // main-thread handlers below.
            Logger.reportError(TAG, "Failed to parse layout", e, Scope.Generation);
        }
    }

    /**
     * Removes the view and its layout listener. For a ViewGroup it also removes every entry whose
     * scrollParent points at it, such as the EditTexts that registerChildEditTexts linked to it.
     */
    public void untrackView(View view) {
        if (view == null) {
            return;
        }

        view.removeOnLayoutChangeListener(layoutChangeListener);

        synchronized (lock) {
            viewToInfoMap.remove(view);
            // Keys are gathered first and removed afterwards, because removing from viewToInfoMap
            // while iterating its entrySet would throw ConcurrentModificationException.
            if (view instanceof ViewGroup) {
                List<View> removed = new ArrayList<>();
                for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                    View key = entry.getKey();
                    View value = entry.getValue().scrollParent == null ? null : entry.getValue().scrollParent.get();
                    if (value == view) {
                        removed.add(key);
                    }
                }
                for (View r : removed) {
                    viewToInfoMap.remove(r);
                }
            }
        }
    }

    public boolean isAnyViewShown() {
        synchronized (lock) {
            for (View view : viewToInfoMap.keySet()) {
                if (view.isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares contexts by identity, so a wrapper around the same activity does not match.
     */
    public boolean hasViewInContext(Context context) {
        if (context == null) {
            return false;
        }

        synchronized (lock) {
            for (View view : viewToInfoMap.keySet()) {
                if (view.getContext() == context) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts any tracked view that is shown, or was last seen after limit, whatever its ready
     * state.
     */
    public boolean hasVisibleViews(long limit) {
        return hasVisibleViewsWithState(limit, null);
    }

    /**
     * Only entries holding a WebViewInfo count here; plain EditText entries never make this true.
     */
    public boolean hasEditingViews(long limit) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if (entry.getValue() instanceof WebViewInfo && (entry.getKey().isShown() || entry.getValue().lastSeen > limit)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null state matches every entry. A non-null state is unboxed and compared with the entry's
     * isReady result.
     */
    private boolean hasVisibleViewsWithState(long limit, Boolean state) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if (state == null || state == entry.getValue().isReady(entry.getKey())) {
                    if (entry.getKey().isShown() || entry.getValue().lastSeen > limit) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasViews() {
        synchronized (lock) {
            return !viewToInfoMap.isEmpty();
        }
    }

    public boolean hasViewsWithState(boolean state) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if (state == entry.getValue().isReady(entry.getKey())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method and the next one return true on the first entry whose ViewInfo answers
     * isPendingSince or isEditingSince respectively. The tracker adds no time checks of its own.
     */
    public boolean hasActiveViews(long limit) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if (entry.getValue().isPendingSince(limit)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasPendingViews(long limit) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if (entry.getValue().isEditingSince(limit)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasWebViewsInUse(long limit) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if ((entry.getValue() instanceof WebViewInfo) && ((WebViewInfo) entry.getValue()).isInUseSince(limit)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only WebViewInfo entries count. An entry must be shown or last seen at or after lastCheck,
     * which is an inclusive bound unlike the other queries, and it must report
     * hasRecentWebActivity.
     */
    public boolean hasFocusedViews(long lastCheck) {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if ((entry.getValue() instanceof WebViewInfo) && (entry.getKey().isShown() || entry.getValue().lastSeen >= lastCheck) && ((WebViewInfo) entry.getValue()).hasRecentWebActivity(lastCheck)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the mask for the window from start to end. Each tracked entry is filtered by
     * visibility, recorded rects and activity. The first entry with a mode gets a keyboard-based
     * decision, and each entry's own rects are adjusted by its scroll parent and root. Any
     * WholeScreen result ends the scan at once with a null list.
     */
    public MaskResult collectViewStates(long start, long end, int orientation) {
        MaskType maskType = MaskType.None;

        // Gives the main thread up to 25 ms to record fresh positions after a recent layout pass,
        // before the history is read.
        refreshViewPositions();

        ArrayList<SensitiveView> sensitiveViews = new ArrayList<>();

        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                ViewInfo viewInfo = entry.getValue();
                // See computeCheckTime: web views and ready views look back a fixed time from end,
                // while others may keep start.
                long checkTime = computeCheckTime(entry.getKey(), viewInfo, start, end);
                // A hidden view is skipped once it has gone unseen longer than the window. With
                // end 5000 and checkTime 4000, it is skipped after more than 1000 ms unseen.
                if (entry.getKey().isShown()) {
                    viewInfo.lastSeen = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - viewInfo.lastSeen > end - checkTime) {
                    continue;
                }

                // With no recorded rects there is nothing to place a mask on.
                if (viewInfo.getRects().size() == 0) {
                    continue;
                }

                // Focus is read from the view only when no focus event or registration has set it
                // yet.
                if (viewInfo.focused == null) {
                    viewInfo.focused = entry.getKey().hasFocus();
                }

                // A PasswordEdit entry with no activity since checkTime contributes neither a
                // keyboard mask nor its own rects.
                if (viewInfo.mode == ViewMode.PasswordEdit && !viewInfo.hasActivitySince(checkTime)) {
                    continue;
                }

                // The keyboard decision is made at most once per call. After an entry yields
                // Rects, later entries only add their own rects below.
                if (maskType == MaskType.None && viewInfo.mode != ViewMode.None) {
                    maskType = computeResultForEntry(entry, checkTime, end, orientation, sensitiveViews);
                    if (maskType == MaskType.WholeScreen) {
                        return new MaskResult(maskType, null);
                    }
                }

                // The scroll parent's topmost position and the root's bounding rect over the same
                // window are passed to SensitiveView.computeMask with the entry's rects. Any rects
                // it produces are appended to sensitiveViews.
                Point scrollPoint = getScrollViewPoint(viewInfo.getScrollParent(), checkTime, end);
                Rect rootRect = getRootViewRect(viewInfo.getRootView(), checkTime, end);
                MaskType localType = SensitiveView.computeMask(viewInfo.getSensitiveList(), scrollPoint, rootRect, checkTime, end, orientation, sensitiveViews);
                if (localType == MaskType.WholeScreen) {
                    return new MaskResult(MaskType.WholeScreen, null);
                }
            }
        }

        // Reached only without any WholeScreen result. The type is Rects even when the list is
        // empty.
        return new MaskResult(MaskType.Rects, sensitiveViews);
    }

    /**
     * Forwards to the bridge of the first WebView key met in map order. A WebView tracked through
     * trackView holds a plain ViewInfo and is ignored.
     */
    public void onViewsUpdated(String data) {
        Map.Entry<View, ViewInfo> entry = findWebViewEntry();
        if (entry == null || !(entry.getValue() instanceof WebViewInfo)) {
            return;
        }

        ((WebViewInfo) entry.getValue()).getBridge().onViewsUpdated(data);
    }

    public void onFocusChanged(String data) {
        Map.Entry<View, ViewInfo> entry = findWebViewEntry();
        if (entry == null || !(entry.getValue() instanceof WebViewInfo)) {
            return;
        }

        ((WebViewInfo) entry.getValue()).getBridge().onFocusChanged(data);
    }

    public void onAjaxEvent(String data) {
        if (ajaxHandler == null) {
            ajaxHandler = new AjaxEventHandler();
        }

        ajaxHandler.onAjaxNetworkEvent(data);
    }

    /**
     * Returns the first entry whose key is a WebView, in WeakHashMap iteration order, or null if
     * none is tracked.
     */
    private Map.Entry<View, ViewInfo> findWebViewEntry() {
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                if (entry.getKey() instanceof WebView) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * An info that reports isSuspended is treated as not tracked, so trackWebView registers the
     * view again.
     */
    private boolean isWebViewTracked(View webView) {
        synchronized (lock) {
            ViewInfo info = viewToInfoMap.get(webView);
            return info instanceof WebViewInfo && !info.isSuspended(webView);
        }
    }

    /**
     * The getter and setter below guard lastSettledTime with timeLock, separate from the map lock.
     */
    private long getLastSettledTime() {
        synchronized (timeLock) {
            return lastSettledTime;
        }
    }

    private void setLastSettledTime(long value) {
        synchronized (timeLock) {
            lastSettledTime = value;
        }
    }

    /**
     * Runs only within 200 ms of a layout change. It picks shown views that have rects and shown
     * scroll views under lock. A fresh rect for each is recorded on the main thread while the
     * caller waits.
     */
    private void refreshViewPositions() {
        if (System.currentTimeMillis() - lastLayoutChangeTime <= 200) {
            final ArrayList<View> viewsToCheck = new ArrayList<>();
            final ArrayList<View> scrollViewsToCheck = new ArrayList<>();

            // The lists are built here and read in the posted task. The main thread then only
            // measures views chosen at this moment.
            synchronized (lock) {
                for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                    if (entry.getKey().isShown() && entry.getValue().getRects().size() != 0) {
                        viewsToCheck.add(entry.getKey());
                    }
                }
                for (View view : scrollViewToInfoMap.keySet()) {
                    if (view.isShown()) {
                        scrollViewsToCheck.add(view);
                    }
                }
            }

            // Starts with no permits. The caller blocks until the posted task releases one or 25
            // ms pass, whichever comes first.
            final Semaphore done = new Semaphore(0);
            HandlerUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A WeakHashMap's get drops cleared entries, so it runs under the lock
                        // like every other use of the maps.
                        synchronized (lock) {
                            for (View view : viewsToCheck) {
                                updateViewState(view, viewToInfoMap.get(view));
                            }

                            for (View view : scrollViewsToCheck) {
                                updateViewState(view, scrollViewToInfoMap.get(view));
                            }
                        }

                        // Released only on success. After a failure the caller simply waits out
                        // the 25 ms.
                        done.release();
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.reportError(TAG, "Failed to add view state.", e, Scope.Generation);
                    }
                }
            });

            // The result of tryAcquire is ignored. On timeout or interrupt the caller goes on with
            // whatever history is recorded, and the posted task may still run later.
            try {
                done.tryAcquire(25, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Falls back to the core context when no tracked view has supplied one yet.
     */
    private int getScrollThreshold() {
        if (scrollThreshold == null) {
            computeThresholds(JalvibexCore.getInstance().getContext());
        }

        return scrollThreshold;
    }

    private int getMinEditHeight() {
        if (minEditHeight == null) {
            computeThresholds(JalvibexCore.getInstance().getContext());
        }

        return minEditHeight;
    }

    /**
     * A null context leaves both thresholds as they were.
     */
    private void computeThresholds(Context context) {
        if (context != null) {
            DisplayMetrics metrics = JalvibexCore.getInstance().getDeviceInfo().getDisplayMetrics(context);
            scrollThreshold = Math.round(2 * metrics.density);
            minEditHeight = Math.round(85 * metrics.density);
        }
    }

    /**
     * True when the keyboard was last found hidden at or after value. The result reflects only
     * that hidden time.
     */
    public boolean hasKeyboardSince(long value) {
        return keyboardHiddenTime != null && keyboardHiddenTime >= value;
    }

    /**
     * Replaces any existing root history with a new ScrollInfo. A first rect is recorded only when
     * the root is already laid out.
     */
    private void createScrollInfo(View rootView) {
        ScrollInfo scrollInfo = new ScrollInfo();
        viewToScrollInfoMap.put(rootView, scrollInfo);
        if (ViewUtils.isLaidOutSafe(rootView, false)) {
            Context context = getContextForView(rootView);
            if (context == null) {
                return;
            }

            int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
            scrollInfo.record(System.currentTimeMillis(), getViewScreenRect(rootView), orientation);
        }
    }

    /**
     * Fires for each tracked view on layout. EditTexts also refresh the keyboard state. The view's
     * rect is recorded now and again after a post. In multi-window mode the root's rect is
     * recorded too.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            try {
                // Zero right or bottom edges are skipped. For example, a collapse to (0,0,0,0)
                // does not trigger a keyboard measurement.
                if (view instanceof EditText && right != 0 && bottom != 0) {
                    updateKeyboardState(view);
                }

                lastLayoutChangeTime = System.currentTimeMillis();
                // Measured now and again after the post, so positions that settle after this pass
                // are also recorded. Both set lastLayoutChangeTime, which opens the refresh window
                // in refreshViewPositions.
                synchronized (lock) {
                    updateViewState(view, viewToInfoMap.get(view));
                }
                HandlerUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastLayoutChangeTime = System.currentTimeMillis();
                            synchronized (lock) {
                                ViewInfo info = viewToInfoMap.get(view);
                                updateViewState(view, info);
                                if (info != null) {
                                    // Layout coordinates are passed to the ViewInfo only in the
                                    // posted pass, after the second rect is recorded.
                                    info.onLayoutChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                                }
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.reportError(TAG, "Failed to handle layout change event.", e, Scope.Generation);
                        }
                    }
                });

                // Runs on the calling thread, right after the post is queued.
                notifyViewLayout(view);
            } catch (Exception | OutOfMemoryError e) {
                Logger.reportError(TAG, "Failed to handle layout change event.", e, Scope.Fragment);
            }
        }
    };

    /**
     * Scroll views record their rect only after a post, not in the layout callback itself.
     */
    private final View.OnLayoutChangeListener scrollLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            HandlerUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            if (scrollViewToInfoMap.get(view) == null) {
                                Logger.warn(TAG, "Didn't find scroll view in scrollViewToInfoMap map in scrollLayoutChangeListener.");
                            } else {
                                updateViewState(view, scrollViewToInfoMap.get(view));
                            }
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.reportError(TAG, "Failed to handle ScrollView layout change event.", e, Scope.Generation);
                    }
                }
            });
        }
    };

    /**
     * Only entries with a mode other than None react. The view losing focus gets focusTime set to
     * now and focused set to false. The view gaining focus clears focusTime. Focus moves between
     * untracked views change nothing.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                    if (entry.getValue().mode != ViewMode.None) {
                        if (entry.getKey() == oldFocus) {
                            entry.getValue().focusTime = now;
                            entry.getValue().focused = false;
                        } else if (entry.getKey() == newFocus) {
                            entry.getValue().focusTime = null;
                            entry.getValue().focused = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * Records each scroll view's new scroll point when it has moved at least scrollThreshold from
     * the last recorded point. It then refreshes every ViewInfo and records a new rect for those
     * whose scroll parent moved.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            try {
                scrolledViews.clear();

                synchronized (lock) {
                    for (Map.Entry<View, ScrollViewInfo> entry : scrollViewToInfoMap.entrySet()) {
                        Point oldLocation = entry.getValue().lastScrollPoint;
                        View key = entry.getKey();

                        // A first scroll event for a view always counts. Later ones use the larger
                        // axis delta. With a threshold of 6, a move from (0,0) to (4,5) is
                        // ignored, while (0,7) is recorded.
                        if (oldLocation == null || distanceBetween(key.getScrollX(), key.getScrollY(), oldLocation.x, oldLocation.y) >= getScrollThreshold()) {
                            if (oldLocation == null) {
                                entry.getValue().lastScrollPoint = oldLocation = new Point();
                            }

                            oldLocation.x = key.getScrollX();
                            oldLocation.y = key.getScrollY();

                            scrolledViews.add(key);
                        }
                    }

                    // refresh runs for every entry. A new rect is recorded only where the scroll
                    // parent moved past the threshold in this call.
                    for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                        entry.getValue().refresh();
                        View parent = entry.getValue().getScrollParent();
                        if (parent != null && scrolledViews.contains(parent)) {
                            updateViewState(entry.getKey(), entry.getValue());
                        }
                    }
                }

                scrolledViews.clear();
            } catch (Exception | OutOfMemoryError e) {
                Logger.reportError(TAG, "Failed to handle scroll event.", e, Scope.Fragment);
            }
        }
    };

    /**
     * When a dialog closes, positions of shown or ready views are re-recorded.
     */
    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            refreshShownViews();
        }
    };

    /**
     * Web views use end - 1000, ready views end - 1300, others keep start unless the app
     * settled less than 1000 ago. For example, end 5000 gives 4000 or 3700.
     */
    private long computeCheckTime(View view, ViewInfo viewInfo, long start, long end) {
        long checkTime = start;
        if (viewInfo instanceof WebViewInfo) {
            checkTime = end - 1000;
        } else if (viewInfo.isReady(view)) {
            checkTime = end - 1300;
        } else {
            long now = System.currentTimeMillis();
            // In multi-window mode the settled time is reset on every call, so non-ready views
            // there always use end - 1000.
            if (JalvibexCore.getInstance().getSessionManager().isInMultiWindowMode()) {
                setLastSettledTime(now);
            }
            // With a settled time of 9500 and now at 10200, the difference is 700, which is below
            // 1000, so the window starts at end - 1000.
            if (now - getLastSettledTime() < 1000) {
                checkTime = end - 1000;
            }
        }

        return checkTime;
    }

    /**
     * Decides the keyboard part of the mask for one entry. It returns None for the cases checked
     * first, then WholeScreen for landscape or ready views. Otherwise it returns None, or Rects
     * after appending either keyboard rects or, for an edit container with no keyboard, the area
     * below the container.
     */
    private MaskType computeResultForEntry(Map.Entry<View, ViewInfo> entry, long checkTime, long end, int orientation, List<SensitiveView> outputList) {
        if (JalvibexCore.getInstance().getMaskingOptions().isKeyboardMaskingDisabled()) {
            return MaskType.None;
        }

        // An entry with no activity since checkTime never masks, whatever the orientation or
        // keyboard state.
        if (!entry.getValue().hasActivitySince(checkTime)) {
            return MaskType.None;
        }

        // Any active entry in landscape masks the whole screen, before the ready and keyboard
        // checks.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return MaskType.WholeScreen;
        }

        if (entry.getValue().isReady(entry.getKey())) {
            return MaskType.WholeScreen;
        }

        Context context = JalvibexCore.getInstance().getContext();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // An edit container counts as editing without asking the input method. Other views count
        // only when InputMethodManager reports them active.
        boolean editing = entry.getValue().mode == ViewMode.EditContainer || inputMethodManager.isActive(entry.getKey());
        // Keyboard activity within the window counts even if the keyboard is hidden now.
        boolean keyboardShownLately = keyboardHiddenTime != null && keyboardHiddenTime >= checkTime;
        if (!editing && !keyboardShownLately) {
            return MaskType.None;
        }

        // The keyboard is measured again unless the last measurement found it hidden. A null value
        // triggers the first measurement.
        if (softKeyboardShown == null || softKeyboardShown) {
            updateKeyboardState(entry.getKey());
        }

        if (!softKeyboardShown && !keyboardShownLately) {
            // Without a keyboard, an edit container masks everything below its last known rect.
            if (entry.getValue().mode == ViewMode.EditContainer) {
                DisplayMetrics metrics = JalvibexCore.getInstance().getDeviceInfo().getDisplayMetrics(getContextForView(entry.getKey()));
                List<SensitiveView> rects = entry.getValue().getRects();
                if (rects.isEmpty()) {
                    return MaskType.None;
                }

                // Takes the bottom of the most recent recorded rect. With a bottom of 1200 on a
                // 1080x1920 display, the mask is (0,1200,1080,1920).
                int bottom = rects.get(rects.size() - 1).rect.bottom;
                Rect rect = new Rect(0, bottom, metrics.widthPixels, metrics.heightPixels);
                outputList.add(new SensitiveView(end, rect, orientation));
                return MaskType.Rects;
            }
            return MaskType.None;
        }

        // Every keyboard rect seen in the window is added, after merging, with end as its time.
        List<Rect> rects = getKeyboardRects(checkTime, end);
        for (Rect rect : rects) {
            outputList.add(new SensitiveView(end, rect, orientation));
        }

        return MaskType.Rects;
    }

    /**
     * Rects are collected while holding the list's monitor, then merged outside it.
     */
    private List<Rect> getKeyboardRects(long checkTime, long end) {
        List<Rect> result;
        synchronized (keyboardRects) {
            result = RectTimeEntry.collectRects(keyboardRects, checkTime, end);
        }

        return RectUtils.merge(result);
    }

    /**
     * Returns the larger axis difference. For (0,0) and (3,7) the distance is 7.
     */
    private int distanceBetween(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Walks up the parents and returns the nearest ScrollView or NestedScrollView ancestor. It
     * returns null once a parent is not a View, such as the window root.
     */
    private View findScrollParent(View view) {
        while (true) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View))
                return null;

            view = (View) parent;

            // Other scrolling containers, such as HorizontalScrollView, are passed over.
            if ((view instanceof ScrollView) || (supportLibsAvailable && isNestedScrollView(view))) {
                return view;
            }
        }
    }

    private boolean isNestedScrollView(View view) {
        return view instanceof NestedScrollView;
    }

    /**
     * Attaches the scroll layout listener and builds a fresh ScrollViewInfo. The new info starts
     * with no scroll point or offset, along with any app bar found. A first rect is recorded only
     * when the scroll view is already laid out.
     */
    private void registerScrollView(View view) {
        view.removeOnLayoutChangeListener(scrollLayoutChangeListener);
        view.addOnLayoutChangeListener(scrollLayoutChangeListener);

        // Only a NestedScrollView can have an app bar linked here.
        View appBar = supportLibsAvailable ? findAppBarLayout(view) : null;
        ScrollViewInfo info = new ScrollViewInfo(new WeakReference<>(appBar));
        if (ViewUtils.isLaidOutSafe(view, false)) {
            Context context = getContextForView(view);
            if (context == null) {
                return;
            }

            int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
            info.record(System.currentTimeMillis(), getViewScreenRect(view), orientation);
        }

        scrollViewToInfoMap.put(view, info);
    }

    /**
     * Measures the window's visible frame to decide whether the soft keyboard is shown. Hidden
     * sets keyboardHiddenTime. Shown stores a rect from the visible bottom to the screen bottom,
     * and in a single window that rect is extended up by minEditHeight.
     */
    private void updateKeyboardState(View view) {
        boolean singleWindow = isSingleWindow();
        synchronized (keyboardRects) {
            // Older history is trimmed on each measurement while holding the list monitor.
            HistoryTrimmer.INSTANCE.trimRects(keyboardRects, 300);
            Context context = getContextForView(view);
            if (context == null) {
                return;
            }

            DisplayMetrics metrics = JalvibexCore.getInstance().getDeviceInfo().getDisplayMetrics(context);
            Rect visibleRect = windowVisibleFrame;
            try {
                view.getWindowVisibleDisplayFrame(visibleRect);
            } catch (Exception e) {
                Logger.error(TAG, "getWindowVisibleDisplayFrame() method failed.", e);
                return;
            }

            // An earlier return leaves softKeyboardShown at its previous value.
            softKeyboardShown = ViewUtils.isSoftKeyboardShown(metrics, visibleRect);
            long now = System.currentTimeMillis();

            if (!softKeyboardShown) {
                keyboardHiddenTime = now;
            } else {
                // With a visible bottom of 1100 and minEditHeight 234 in a single window, top is
                // 866 and the rect is (0,866,1080,1920). A negative result is clamped to 0.
                int top = visibleRect.bottom;
                top = singleWindow ? top - getMinEditHeight() : top;
                top = Math.max(0, top);
                keyboardRect.set(0, top, metrics.widthPixels, metrics.heightPixels);
                // Repeated identical measurements do not grow the history.
                if (keyboardRects.size() == 0 || !keyboardRect.equals(keyboardRects.get(keyboardRects.size() - 1).rect)) {
                    keyboardRects.add(new RectTimeEntry<>(new Rect(keyboardRect), now));
                }
            }
        }
    }

    /**
     * Outside multi-window mode this returns true. Inside it, the last rect of the first root
     * ScrollInfo in map order is checked, and only a window at Top returns false. Missing rects
     * fall back to true.
     */
    private boolean isSingleWindow() {
        boolean result = true;
        if (JalvibexCore.getInstance().getSessionManager().isInMultiWindowMode()) {
            Collection<ScrollInfo> scrollViews;
            ScrollInfo scrollInfo;
            synchronized (lock) {
                // Only the first value is taken under lock. Its rect list is then read outside the
                // lock.
                scrollViews = viewToScrollInfoMap.values();

                if (scrollViews.size() == 0) {
                    return result;
                }

                scrollInfo = scrollViews.iterator().next();
            }
            if (scrollInfo == null || scrollInfo.getRects().size() == 0) {
                return result;
            }

            SensitiveView last = scrollInfo.getRects().get(scrollInfo.getRects().size() - 1);
            if (last == null || last.rect == null) {
                return result;
            }

            result = MultiWindowState.get(last.rect) != MultiWindowState.Top;
        }

        return result;
    }

    /**
     * Only for a NestedScrollView. It checks the children of each ancestor in turn, nearest first,
     * and returns the first AppBarLayout found after attaching the offset listener to it.
     */
    private View findAppBarLayout(View scrollView) {
        if (isNestedScrollView(scrollView)) {
            View parent = scrollView;
            while (true) {
                // Stops at the first parent that is not a View, returning null when no
                // AppBarLayout was met.
                ViewParent grandparent = parent.getParent();
                if (!(grandparent instanceof View)) {
                    break;
                }

                ViewGroup parentGroup = (ViewGroup) grandparent;
                for (int i = 0; i < parentGroup.getChildCount(); i++) {
                    View child = parentGroup.getChildAt(i);
                    if (child instanceof AppBarLayout) {
                        AppBarLayout layout = (AppBarLayout) child;
                        // Removing first keeps one copy of the listener on an app bar shared by
                        // several scroll views.
                        layout.removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) offsetListener);
                        layout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) offsetListener);
                        return layout;
                    }
                }

                parent = (View) grandparent;
            }
        }
        return null;
    }

    /**
     * Records new rects for views that are shown or ready. Only shown views also get lastSeen set
     * to now.
     */
    private void refreshShownViews() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                View key = entry.getKey();
                boolean shown = key.isShown();
                if (shown || entry.getValue().isReady(key)) {
                    if (shown) {
                        entry.getValue().lastSeen = now;
                    }
                    updateViewState(key, entry.getValue());
                }
            }
        }
    }

    /**
     * Reacts to app bar offset changes on the main thread. It finds the scroll view linked to that
     * app bar, ignores changes smaller than scrollThreshold, and then records the scroll view and
     * each view under it.
     */
    private void createOffsetListener() {
        offsetListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                HandlerUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (lock) {
                                View scrollView = findScrollViewForAppBar(appBarLayout);
                                if (scrollView == null) {
                                    return;
                                }

                                ScrollViewInfo scrollViewInfo = scrollViewToInfoMap.get(scrollView);
                                // With a threshold of 6, an offset move from -10 to -14 is
                                // ignored, while -10 to -20 is recorded. The first offset is
                                // always recorded.
                                if (scrollViewInfo.lastOffset != null && Math.abs(scrollViewInfo.lastOffset - verticalOffset) < getScrollThreshold()) {
                                    return;
                                }

                                scrollViewInfo.lastOffset = verticalOffset;
                                updateViewState(scrollView, scrollViewInfo);
                                // Compares by identity with the scroll parent, so EditTexts whose
                                // scroll parent was replaced by their container are not updated
                                // here.
                                for (Map.Entry<View, ViewInfo> entry : viewToInfoMap.entrySet()) {
                                    if (entry.getValue().getScrollParent() == scrollView) {
                                        updateViewState(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.reportError(TAG, "Failed to handle offset changed event.", e, Scope.Fragment);
                        }
                    }
                });
            }
        };
    }

    /**
     * Called under lock in the offset handler. It returns the first scroll view whose
     * ScrollViewInfo holds this app bar.
     */
    private View findScrollViewForAppBar(View appBarLayout) {
        for (Map.Entry<View, ScrollViewInfo> entry : scrollViewToInfoMap.entrySet()) {
            if (entry.getValue().getAppBar() == appBarLayout) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Builds a Rect in screen coordinates from the location and the current size. A view at
     * (40,300) sized 200x80 gives (40,300,240,380).
     */
    private Rect getViewScreenRect(View view) {
        int x;
        int y;
        // The shared buffer is read while still holding its monitor, so concurrent callers do not
        // mix coordinates.
        synchronized (locationOnScreen) {
            view.getLocationOnScreen(locationOnScreen);
            x = locationOnScreen[0];
            y = locationOnScreen[1];
        }

        return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
    }

    /**
     * The core context is preferred. The view's own context is used only when the core has none.
     */
    private Context getContextForView(View view) {
        Context result = JalvibexCore.getInstance().getContext();
        return result == null ? view.getContext() : result;
    }

    /**
     * Records the view's current screen rect in the given history, with the time taken before
     * measuring. Rects that RectUtils reports empty are not recorded. A null info only logs a
     * warning.
     */
    private void updateViewState(View view, ScrollInfo info) {
        long time = System.currentTimeMillis();
        Rect rect = getViewScreenRect(view);
        if (RectUtils.isEmpty(rect)) {
            return;
        }

        synchronized (lock) {
            if (info == null) {
                Logger.warn(TAG, "viewToInfoMap doesn't contain view");
            } else {
                // Web view histories are trimmed with 1000 and all others with 300 before the new
                // rect is added.
                HistoryTrimmer.INSTANCE.trimStates(info, info instanceof WebViewInfo ? 1000 : 300);
                Context context = getContextForView(view);
                if (context != null) {
                    int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
                    info.record(time, rect, orientation);
                }
            }
        }
    }

    /**
     * Runs computeMask over the scroll view's history in the window with no offsets. It returns
     * the top-left of the topmost resulting rect, in the shared scrollPoint, or null when nothing
     * was produced.
     */
    private Point getScrollViewPoint(View scrollView, long start, long end) {
        Point result = null;
        if (scrollView != null) {
            ScrollViewInfo svInfo = scrollViewToInfoMap.get(scrollView);
            if (svInfo != null) {
                Context context = getContextForView(scrollView);
                if (context == null) {
                    return result;
                }

                int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
                // tmpRectInfos is cleared here because computeMask appends to it.
                tmpRectInfos.clear();
                SensitiveView.computeMask(svInfo.getRects(), null, null, start, end, orientation, tmpRectInfos);
                if (tmpRectInfos.size() != 0) {
                    Rect top = topmostRect(tmpRectInfos);
                    scrollPoint.y = top.top;
                    scrollPoint.x = top.left;
                    result = scrollPoint;
                }
            } else {
                Logger.warn(TAG, "scrollViewToInfoMap doesn't contain view in getScrollViewPoint()");
            }
        }
        return result;
    }

    /**
     * Returns the bounding rect of every root rect produced for the window, or null if there is
     * none.
     */
    private Rect getRootViewRect(View rootView, long start, long end) {
        Rect result = null;
        if (rootView != null) {
            ScrollInfo rootInfo = viewToScrollInfoMap.get(rootView);
            if (rootInfo != null) {
                Context context = getContextForView(rootView);
                if (context == null) {
                    return result;
                }

                int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
                tmpRectInfos.clear();
                SensitiveView.computeMask(rootInfo.getRects(), null, null, start, end, orientation, tmpRectInfos);
                if (tmpRectInfos.size() != 0) {
                    result = SensitiveView.boundingRect(tmpRectInfos);
                }
            } else {
                Logger.warn(TAG, "viewToScrollInfoMap doesn't contain view in getRootViewRect()");
            }
        }
        return result;
    }

    /**
     * Returns the rect with the smallest top, keeping the earliest one on ties. The list must not
     * be empty.
     */
    private Rect topmostRect(List<SensitiveView> rectInfos) {
        Rect result = rectInfos.get(0).rect;
        for (int i = 1; i < rectInfos.size(); i++) {
            Rect current = rectInfos.get(i).rect;
            if (current.top < result.top) {
                result = current;
            }
        }
        return result;
    }

    /**
     * Only in multi-window mode does this record the root's current rect. isSingleWindow reads
     * that rect. The lookups happen under lock, and the recording takes the lock itself.
     */
    private void notifyViewLayout(View view) {
        SessionManager sessionManager = JalvibexCore.getInstance().getSessionManager();
        if (sessionManager == null || !sessionManager.isInMultiWindowMode()) {
            return;
        }

        View rootView;
        ScrollInfo scrollInfo;
        synchronized (lock) {
            ViewInfo viewInfo = viewToInfoMap.get(view);
            if (viewInfo == null) {
                return;
            }

            rootView = viewInfo.getRootView();
            if (rootView == null) {
                return;
            }

            scrollInfo = viewToScrollInfoMap.get(rootView);
            if (scrollInfo == null) {
                return;
            }
        }

        updateViewState(rootView, scrollInfo);
    }
}
