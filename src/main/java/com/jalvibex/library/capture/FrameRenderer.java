/*
 * Renders the app's own windows into a scaled-down bitmap in a self-rescheduling loop and hands
 * the pixels to frameConsumer. reset computes scale and screenSize and posts obtainFrameRunnable.
 * That runnable gathers window root views through reflection and orders them bottom to top. It
 * drops windows hidden under the topmost opaque one and draws the rest into frameBitmap through
 * frameCanvas. Its finally block posts sendFrameRunnable on handler, which schedules the next
 * obtain pass and, when nextFrameTime is set, copies the bitmap into frameBuffer and calls
 * frameConsumer.onFrame; null in nextFrameTime means no frame is sent that round, and both
 * runnables hold the core lock.
 */
package com.jalvibex.library.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.DisplayOrientation;
import com.jalvibex.library.capture.frame.CaptureState;
import com.jalvibex.library.capture.frame.FrameData;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.events.reflection.WindowManagerReflection;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.HandlerUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.util.gui.ThemeInfoResolver;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.Throttler;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class FrameRenderer extends BaseCapture {
    private static final String TAG = FrameRenderer.class.getSimpleName();
    /**
     * Armed on an orientation change; while it reports active, isThrottled makes the obtain pass
     * skip drawing.
     */
    private final Throttler frameThrottle = new Throttler(500L, Throttler.ThrottleMode.Both);
    /**
     * Armed by the scroll listener on every scroll event; it is used under its own monitor because
     * the listener and isThrottled both touch it.
     */
    private final Throttler scrollThrottle = new Throttler(100L, Throttler.ThrottleMode.Both);
    /**
     * Holds theme info for up to 10 entries, keyed by the instance key of either an Activity or a
     * Theme, so both lookup methods share the same 10 slots.
     */
    private final LruCache<String, ActivityThemeInfo> themeCache = new LruCache<>(10);
    private volatile Bitmap frameBitmap;
    private ByteBuffer frameBuffer;
    private FrameData frameInfo;
    private final CaptureState state = new CaptureState();
    /**
     * Ratio of the longer screen side to the video width: a 1080x1920 screen with a 960-wide video
     * gives 2.0. Drawing divides by it to shrink views into the bitmap.
     */
    private volatile float scale;
    private volatile ScreenSize screenSize;
    private Canvas frameCanvas;
    private final Paint paint;
    private final Rect portraitRect = new Rect();
    private final Rect landscapeRect = new Rect();
    private final Rect bounds = new Rect();
    private final Rect clipRect = new Rect();
    /**
     * Set to the capture time when a frame is ready to send. Null tells sendFrameRunnable to skip
     * delivery and makes computeFrameDelay use its 100 ms default.
     */
    private Long nextFrameTime;
    private DisplayOrientation lastOrientation;
    /**
     * Fingerprint of the last drawn window list; a change clears the canvas and re-registers
     * scroll listeners.
     */
    private Integer lastViewsHash;
    /**
     * Set by reset and cleared after the first background drawn through reflection, so that
     * background is painted at most once per reset.
     */
    private volatile boolean needsBackground;
    private final Handler handler;
    private final VideoRecorder recorder;

    FrameRenderer(@NonNull CaptureContext captureContext, Handler handler, VideoRecorder recorder) {
        super(captureContext);
        this.recorder = recorder;
        this.paint = new Paint();
        this.handler = handler;
    }

    /**
     * Must run before the first frame, because drawing and clip math read scale and screenSize,
     * which only updateScreenMetrics sets.
     */
    public void reset() {
        needsBackground = true;
        updateScreenMetrics();
        HandlerUtils.post(obtainFrameRunnable);
    }

    /**
     * Clearing lastOrientation and lastViewsHash makes the next pass treat its window list as new,
     * so scroll listeners are registered again and no clear is forced.
     */
    public void release() {
        if(frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        lastOrientation = null;
        lastViewsHash = null;
    }

    private void updateScreenMetrics() {
        DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
        Application app = JalvibexCore.getInstance().getApplication();
        ScreenSize reducedSize = deviceInfoProvider.getVideoSize(app);
        DisplayMetrics screenMetrics = deviceInfoProvider.getDisplayMetrics(app);
        // Using the longer side keeps the ratio the same whichever way the display metrics report
        // width and height.
        this.scale = (float) Math.max(screenMetrics.widthPixels, screenMetrics.heightPixels) / reducedSize.getWidth();
        this.screenSize = new ScreenSize(screenMetrics.widthPixels, screenMetrics.heightPixels);
    }


    private boolean isThrottled() {
        boolean throttled;
        synchronized (this.scrollThrottle) {
            throttled = this.scrollThrottle.isActive();
        }
        return throttled || this.frameThrottle.isActive();
    }

    private final Runnable obtainFrameRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (JalvibexCore.getInstance().getLock()) {
                // Returning here without posting sendFrameRunnable is what ends the capture loop
                // once recording stops.
                if(!recorder.isRecording()) {
                    return;
                }
                try {
                    // Cleared first so every early exit below leaves no frame to send, unless that
                    // exit sets the time itself.
                    nextFrameTime = null;

                    state.update(JalvibexCore.getInstance());
                    // When drawing is not wanted, a bitmap is still ensured and a timestamp set.
                    // sendFrameRunnable then delivers the existing buffer without copying new
                    // pixels into it.
                    if (!state.shouldDraw()) {
                        if (frameBitmap == null) {
                            updateBitmap();
                        }
                        nextFrameTime = System.currentTimeMillis();
                        return;
                    }

                    Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();
                    if (activity == null) {
                        nextFrameTime = null;
                        return;
                    }
                    List<View> views = collectViews(activity);

                    // An empty or null list leaves nextFrameTime null; the finally block still
                    // posts sendFrameRunnable, which then only reschedules.
                    if (CollectionUtils.isEmpty(views)) {
                        return;
                    }

                    updateBitmap();

                    // Stamped before drawing so computeFrameDelay can stretch the next delay by
                    // how long this pass took.
                    nextFrameTime = System.currentTimeMillis();
                    DisplayOrientation orientation = DisplayOrientation.fromContext(JalvibexCore.getInstance().getApplication());
                    // A List hash combines its elements' hashes in order, so a different set or
                    // order of windows normally yields a different value.
                    int hashCode = views.hashCode();
                    boolean invalidate = lastOrientation != null && orientation != lastOrientation;
                    // Paints the frame black after a rotation or a window change, so pixels of
                    // windows that are no longer drawn do not linger.
                    if (invalidate || lastViewsHash != null && lastViewsHash != hashCode) {
                        frameCanvas.drawRGB(0, 0, 0);
                    }
                    // Also true on the first pass, when lastViewsHash is still null.
                    if (lastViewsHash == null || lastViewsHash != hashCode) {
                        enableScrollListeners(views);
                    }

                    lastOrientation = orientation;
                    lastViewsHash = hashCode;
                    // Arms the frame throttle that isThrottled checks right below.
                    if (invalidate) {
                        frameThrottle.trigger(true);
                    }
                    // A throttled pass sends nothing, and sendFrameRunnable retries after the 100
                    // ms default delay.
                    if (isThrottled()) {
                        nextFrameTime = null;
                        return;
                    }
                    drawViews(views, orientation);
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.error(TAG, "obtainFrameRunnable failed", ex);
                    nextFrameTime = null;
                } finally {
                    // Posted on every path past the recording check, so the loop continues through
                    // sendFrameRunnable even after failures.
                    handler.post(sendFrameRunnable);
                }
            }
        }
    };

    private final Runnable sendFrameRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (JalvibexCore.getInstance().getLock()) {
                try {
                    if(!recorder.isRecording()) {
                        return;
                    }
                    // The next pass is scheduled before any early return, which keeps the loop
                    // alive when no frame is sent.
                    HandlerUtils.postDelayed(obtainFrameRunnable, computeFrameDelay(nextFrameTime));
                    if(nextFrameTime == null) {
                        return;
                    }
                    // copyPixelsToBuffer writes from the buffer's position and advances it, so
                    // each copy needs the rewind to start at zero and fit the buffer.
                    if (state.shouldDraw()) {
                        ((Buffer) frameBuffer).rewind();
                        frameBitmap.copyPixelsToBuffer(frameBuffer);
                    }
                    // When shouldDraw is false, the consumer gets the buffer as it was last
                    // filled.
                    frameConsumer.onFrame(frameBuffer, frameInfo, state, nextFrameTime);

                } catch (Exception | OutOfMemoryError ex) {
                    Logger.error(TAG, "sendFrameRunnable failed", ex);
                }
            }
        }
    };

    /**
     * Falls back to the current activity's decor view when window enumeration gives null or
     * nothing. Returns null when that view is not usable either.
     */
    private List<View> collectViews(Activity activity) {
        List<View> views = collectWindowViews(activity);
        if (CollectionUtils.isEmpty(views)) {
            View view = getDecorViewIfUsable(activity);
            views = view != null ? Collections.singletonList(view) : null;
        }
        return views;
    }

    /**
     * Reads the root views of all windows through reflection on the window manager's global object
     * and orders them. It then walks from the top window down, prepending each view so the result
     * stays bottom to top. The walk stops after the first opaque activity window, or the first
     * opaque themed application window, because windows beneath it are covered. Returns null when
     * reflection yields nothing; on an exception, the views gathered so far are returned.
     */
    private List<View> collectWindowViews(Activity activity) {
        List<View> viewsToDraw = new LinkedList<>();
        try {
            WindowManager wm = (WindowManager) JalvibexCore.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
            Object windowManager = WindowManagerReflection.getGlobalField().get(wm);
            if (windowManager == null) {
                return null;
            }
            List<?> windows = WindowManagerReflection.getViews(windowManager);
            if (windows == null) {
                return null;
            }
            List<View> viewList = collectViewsInOrder(windows, activity);
            for (int i = viewList.size() - 1; i >= 0; i--) {
                View view = viewList.get(i);
                Context ctx = ViewUtils.getContext(view);
                viewsToDraw.add(0, view);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams)view.getLayoutParams();
                if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity activityCtx = (Activity)ctx;
                    // Reaching an excluded activity discards the whole list, so collectViews falls
                    // back to the current activity's decor view, which is refused too if that
                    // activity is excluded.
                    if (isExcludedActivity(activityCtx)) {
                        return null;
                    }
                    if (hasOpaqueBackground(view, getActivityThemeInfo(activityCtx))) {
                        break;
                    }
                }
                else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                    // Application windows are tested for opacity only when their context exposes a
                    // theme; otherwise the walk continues downward.
                    if (ctx instanceof ContextThemeWrapper) {
                        Resources.Theme theme = ((ContextThemeWrapper)ctx).getTheme();
                        if (hasOpaqueBackground(view, getThemeInfo(theme))) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, "collectWindowViews failed", ex);
        }
        return viewsToDraw;
    }

    /**
     * Each scroll re-arms scrollThrottle, so frames are not drawn while it reports active.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (scrollThrottle) {
                scrollThrottle.trigger(true);
            }
        }
    };

    /**
     * Removing before adding stops a view that is already registered from getting the listener
     * twice.
     */
    private void enableScrollListeners(List<View> views) {
        for(View view : views) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Builds the draw order in three steps. Activity windows are sorted by show time, with other
     * windows appended. The current activity's window is swapped with the topmost activity window.
     * Each TYPE_APPLICATION window owned by an activity is then moved past that activity's window.
     */
    private List<View> collectViewsInOrder(List<?> windows, Activity activity) {
        ArrayList<View> viewsToDraw = new ArrayList<View>();
        if (windows.size() == 0) {
            return viewsToDraw;
        }
        addWindowViews(windows, viewsToDraw);
        sortActivityViews(viewsToDraw, activity);
        reorderSubWindows(viewsToDraw);
        return viewsToDraw;
    }

    /**
     * If the current activity's window at i is not last, the loop scans down from the end to the
     * last TYPE_BASE_APPLICATION window j and swaps i and j. For [A, popup, B] with A current, i
     * is 0, j is 2 and the result is [B, popup, A]. When no activity window lies above i, the scan
     * stops at i itself and nothing changes.
     */
    private static void sortActivityViews(ArrayList<View> viewsToDraw, Activity activity) {
        int i = indexOfActivityWindow(viewsToDraw, activity);
        if (i >= 0 && i < viewsToDraw.size() - 1) {
            int j;
            for (j = viewsToDraw.size() - 1; j >= i; j--) {
                View view = viewsToDraw.get(j);
                if (isApplicationWindow(view)) {
                    break;
                }
            }
            if (j <= i) {
                return;
            }
            View current = viewsToDraw.get(i);
            viewsToDraw.set(i, viewsToDraw.get(j));
            viewsToDraw.set(j, current);
            return;
        }
    }

    private static boolean isApplicationWindow(View view) {
        return ((WindowManager.LayoutParams)view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    /**
     * For each TYPE_APPLICATION window whose base context is an Activity, swaps it with that
     * activity's window when the activity window comes later, so the sub-window ends up drawn
     * above its owner: [dialog, A] becomes [A, dialog].
     */
    private static void reorderSubWindows(ArrayList<View> viewsToDraw) {
        for (int n = 0; n < viewsToDraw.size(); n++) {
            View view = viewsToDraw.get(n);
            if (((WindowManager.LayoutParams)view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION) {
                continue;
            }
            Context ctx = view.getContext();
            if (!(ctx instanceof ContextThemeWrapper)) {
                continue;
            }
            ctx = ((ContextThemeWrapper)ctx).getBaseContext();
            if (!(ctx instanceof Activity)) {
                continue;
            }
            Activity owner = (Activity)ctx;
            int m = indexOfActivityWindow(viewsToDraw, owner);
            if (m > n) {
                viewsToDraw.set(n, viewsToDraw.get(m));
                viewsToDraw.set(m, view);
            }
        }
    }

    /**
     * Returns the index of the first activity window whose context is the given activity, or -1.
     */
    private static int indexOfActivityWindow(ArrayList<View> list, Activity activity) {
        for (int i = 0; i < list.size(); i++) {
            View view = list.get(i);
            if (((WindowManager.LayoutParams)view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                continue;
            }
            Activity viewActivity = (Activity)ViewUtils.getContext(view);
            if (viewActivity == activity) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips null views and views without window layout params. Activity windows go into ascending
     * show-time order using the parallel timestamps list, and those with no history entry are left
     * out. Other windows are appended with time 0, so later activity windows are inserted past
     * them: A at 10, a popup, B at 5, then C at 20 gives [B, A, popup, C].
     */
    private static void addWindowViews(List<?> views, ArrayList<View> list) {
        ArrayList<Long> timestamps = new ArrayList<Long>();
        ArrayList<Map.Entry<String,Long>> ui_viewed_events = JalvibexCore.getInstance().getActivityTracker().getActivityHistory();

        for (int i = 0; i < views.size(); i++) {
            View view = (View)views.get(i);
            if (view == null || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }
            if (((WindowManager.LayoutParams)view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Context context = ViewUtils.getContext(view);
                if (context == null || (!(context instanceof Activity))) {
                    continue;
                }

                Activity activity = (Activity)context;
                String key = ObjectUtils.getInstanceKey(activity);
                Long time = findActivityTime(ui_viewed_events, key);
                if (time == null) {
                    continue;
                }

                // keep activity windows sorted by the time they were shown
                int n;
                // The scan stops at the first timestamp not below time, so a window with an equal
                // time lands before the earlier one.
                for (n = 0; n < list.size() && timestamps.get(n) < time; n++);
                list.add(n, view);
                timestamps.add(n, time);
            }
            else {
                list.add(view);
                timestamps.add(0l);
            }
        }

    }

    /**
     * Matches the instance key case-insensitively; the first match wins, and the result is null
     * when the activity never appears in history.
     */
    private static Long findActivityTime(ArrayList<Map.Entry<String, Long>> ui_viewed_events, String activityKey) {
        for (Map.Entry<String, Long> it : ui_viewed_events) {
            if (activityKey.equalsIgnoreCase(it.getKey())) {
                return it.getValue();
            }
        }
        return null;
    }

    /**
     * Resolves an activity's theme once and reuses it until it is evicted from the shared LRU.
     */
    private ActivityThemeInfo getActivityThemeInfo(Activity activity) {
        String key = ObjectUtils.getInstanceKey(activity);
        ActivityThemeInfo themeInfo = themeCache.get(key);
        if(themeInfo == null) {
            themeInfo = ThemeInfoResolver.fromActivity(activity);
            themeCache.put(key, themeInfo);
        }
        return themeInfo;
    }

    /**
     * Same caching as getActivityThemeInfo, but keyed by the Theme instance.
     */
    private ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        String key = ObjectUtils.getInstanceKey(theme);
        ActivityThemeInfo themeInfo = themeCache.get(key);
        if(themeInfo == null) {
            themeInfo = ThemeInfoResolver.fromTheme(theme);
            themeCache.put(key, themeInfo);
        }
        return themeInfo;
    }

    /**
     * Draws bottom to top. A rotation detected mid-pass drops the frame, and so does failing to
     * render the topmost view; lower views that fail to render are simply left out.
     */
    private void drawViews(List<View> views, DisplayOrientation orientation) {
        for (int i = 0; i < views.size(); i++) {
            if(DisplayOrientation.fromContext(JalvibexCore.getInstance().getApplication()) != orientation) {
                nextFrameTime = null;
                break;
            }
            View view = views.get(i);
            Rect rect = ViewUtils.getDecorViewWinFrame(view);
            boolean rendered = drawView(view, rect, orientation);
            if (!rendered && i == views.size() - 1) {
                nextFrameTime = null;
            }
        }
    }

    /**
     * Returns false without drawing for views with no size, views not laid out, detached or not
     * shown, or when updateClipRect rejects the view.
     */
    private boolean drawView(View view, Rect viewRect, DisplayOrientation orientation) {
        if(view.getWidth() <= 0 || view.getHeight() <= 0 || !ViewUtils.isLaidOutSafe(view, true) || !ViewUtils.isAttachedToWindowSafe(view) || !view.isShown()) {
            return false;
        }

        if (!updateClipRect(view, viewRect, orientation)) {
            return false;
        }
        int saved = frameCanvas.save();
        // Scaling by 1/scale lets the view draw in its own pixel units while landing at bitmap
        // size. The translation is multiplied by scale because it is applied in those scaled
        // units: with scale 2 and clipRect.left 12, the canvas moves 24 view units, which is 12
        // bitmap pixels.
        frameCanvas.scale(1f/scale, 1f/scale);
        frameCanvas.translate(clipRect.left * scale, clipRect.top * scale);

        // A non-zero drawing-cache background colour is painted first over the view's full area.
        int backgroundColor = view.getDrawingCacheBackgroundColor();
        if (backgroundColor != 0) {
            int color = paint.getColor();
            paint.setColor(backgroundColor);
            frameCanvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
            paint.setColor(color);
        }

        // The reflected background is drawn only on the first fallback draw after reset, and
        // needsBackground is cleared even if that call throws.
        if(!drawViewWithoutBackground(view)) {
            if (needsBackground) {
                try {
                    ViewReflection.getDrawBackgroundMethod().invoke(view, frameCanvas);
                } catch (Exception ex) {
                    Logger.error(TAG, "Failed to draw view background.", ex);
                }
                needsBackground = false;
            }
            view.draw(frameCanvas);
        }

        frameCanvas.restoreToCount(saved);
        return true;
    }

    /**
     * Reads the view's flag word by reflection. When it has bit 0x80 set, the method draws the
     * content through the reflected content method, plus any non-empty overlay. It reports true
     * only on API 18 or later after that path. A reflection failure is logged and reported as
     * false, so drawView falls back to view.draw.
     */
    private boolean drawViewWithoutBackground(View view) {
        try{
            int flags = (Integer)ViewReflection.getFlagsField().get(view);
            if ((flags & ~0x600000 & 0x80) == 0x80) {
                ViewReflection.getDrawContentMethod().invoke(view, frameCanvas);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Method isEmptyMethod = ViewReflection.getOverlayIsEmptyMethod();
                    if (view.getOverlay() != null && !((Boolean)isEmptyMethod.invoke(view.getOverlay()))) {
                        View overlayView = (View)ViewReflection.getOverlayViewMethod().invoke(view.getOverlay());
                        overlayView.draw(frameCanvas);
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to draw view without background.", ex);
        }
        return false;
    }

    /**
     * Starts from the orientation's base rect. A frame matching the screen in either orientation,
     * or a null frame on a full-screen view, keeps that base rect. A smaller frame is shifted by
     * its position divided by scale and sized to its scaled dimensions: with scale 2, landscape
     * top 24 and a 500x300 frame at (100, 200), the result is left 50, top 124, right 300, bottom
     * 274.
     */
    private boolean updateClipRect(View view, Rect viewRect, DisplayOrientation orientation) {
        RectUtils.copy(orientation == DisplayOrientation.Landscape ? landscapeRect : portraitRect, clipRect);

        if (viewRect == null && !sizeMatches(view.getWidth(), screenSize.getWidth(), view.getHeight(), screenSize.getHeight())) {
            Logger.warn(TAG, "viewRect is null in updateClipRect() method");
            return false;
        }

        if (viewRect != null && !sizeMatches(viewRect.width(), screenSize.getWidth(), viewRect.height(), screenSize.getHeight())) {
            clipRect.left += viewRect.left / scale;
            clipRect.top += viewRect.top / scale;
            clipRect.right = clipRect.left + Math.round(viewRect.width() / scale);
            clipRect.bottom = clipRect.top + Math.round(viewRect.height() / scale);
        }

        return true;
    }

    /**
     * Recreates the bitmap, canvas, base rects and frame info only when the video size differs
     * from the current bitmap, recycling the old bitmap and returning true. The buffer holds
     * rowBytes times height and is reallocated only when that capacity changes; for example,
     * 540x960 with 2160 row bytes needs 2,073,600 bytes.
     */
    private boolean updateBitmap() {
        DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
        Application app = JalvibexCore.getInstance().getApplication();
        ScreenSize size = deviceInfoProvider.getVideoSize(app);
        int statusBarHeight = deviceInfoProvider.getStatusBarHeight(app);
        boolean res = false;
        if (frameBitmap == null || frameBitmap.getWidth() != size.getWidth() || frameBitmap.getHeight() != size.getHeight()) {
            if(frameBitmap != null) {
                frameBitmap.recycle();
            }
            frameBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frameBitmap);
            res = true;

            // The landscape base rect insets top and bottom by the status-bar height, the portrait
            // one insets left and right; landscapeRect.left and portraitRect.top stay 0.
            landscapeRect.right = size.getWidth();
            landscapeRect.top = statusBarHeight;
            landscapeRect.bottom = size.getHeight() - statusBarHeight;
            portraitRect.left = statusBarHeight;
            portraitRect.right = size.getWidth() - statusBarHeight;
            portraitRect.bottom = size.getHeight();

            int requiredSize = frameBitmap.getRowBytes() * frameBitmap.getHeight();
            if (frameBuffer == null || frameBuffer.capacity() != requiredSize) {
                frameBuffer = ByteBuffer.allocateDirect(requiredSize);
            }
            frameInfo = new FrameData(frameBitmap.getRowBytes(), 4);
        }
        return res;
    }

    /**
     * Returns the decor view only when the activity passes ViewUtils.canBeUsed, has a window, is
     * not excluded and the view is attached. The drawing cache is switched off on the returned
     * view.
     */
    private static View getDecorViewIfUsable(Activity activity) {
        View result = null;
        if(ViewUtils.canBeUsed(activity) && activity.getWindow() != null && !isExcludedActivity(activity)) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null && ViewUtils.isAttachedToWindowSafe(decorView)) {
                if(decorView.isDrawingCacheEnabled()) {
                    decorView.setDrawingCacheEnabled(false);
                }
                result = decorView;
            }
        }
        return result;
    }

    private static boolean isExcludedActivity(Activity activity) {
        return JalvibexCore.excludedActivities.contains(activity.getClass());
    }

    /**
     * True when the sizes match directly or rotated, e.g. 1080x1920 against 1920x1080.
     */
    private static boolean sizeMatches(int w1, int w2, int h1, int h2) {
        return w1 == w2 && h1 == h2 || w1 == h2 && h1 == w2;
    }

    private static boolean hasOpaqueBackground(View view, ActivityThemeInfo themeInfo) {
        boolean solidBackground = ViewUtils.hasSolidBackground(view, false);
        // A window counts as opaque when it is not floating, and either its theme is not
        // translucent or its background is solid.
        return (!themeInfo.IsWindowTranslucent || solidBackground) && !themeInfo.IsWindowFloating;
    }

    /**
     * Waits three times the time elapsed since nextFrameTime was stamped, but at least 100 ms: 50
     * ms elapsed gives 150 ms, 20 ms gives 100 ms, and null gives 100 ms.
     */
    private static long computeFrameDelay(Long nextFrameTime) {
        long delay = 100;
        if (nextFrameTime != null) {
            long currentTimeMs = System.currentTimeMillis();
            delay = Math.max(100, Math.round((currentTimeMs - nextFrameTime) * 3.0D));
        }
        return delay;
    }
}
