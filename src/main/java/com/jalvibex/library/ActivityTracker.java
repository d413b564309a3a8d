package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.view.ViewMode;
import com.jalvibex.library.view.ViewStateTracker;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows the app's activities for the video: the current one, when each was shown, and whether
 * any is started (the recording runs only then). The password fields and web views of the
 * resumed activity go to the ViewStateTracker as they appear, and so does the layout of its content
 * view, whose views marked jalvibex_secure the tracker tracks.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Instance key and the time the activity was shown, oldest first.
     */
    private final ArrayList<Map.Entry<String, Long>> history = new ArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedCount;
    private final WeakHashMap<View, Boolean> trackedViews = new WeakHashMap<>();

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Activity activity = getCurrentActivity();
            if (activity != null && activity.getWindow() != null) {
                trackSensitiveViews(activity.getWindow().getDecorView());
            }
        }
    };

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * A copy.
     */
    public ArrayList<Map.Entry<String, Long>> getActivityHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String key = ObjectUtils.getInstanceKey(activity);
        synchronized (history) {
            remove(key);
            history.add(new AbstractMap.SimpleImmutableEntry<>(key, System.currentTimeMillis()));
        }

        if (++startedCount == 1) {
            JalvibexCore.getInstance().startCapture();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        if (activity.getWindow() != null) {
            View decorView = activity.getWindow().getDecorView();
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            trackSensitiveViews(decorView);
            trackSecureLayout(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity made anew for a configuration change (a rotation) starts again at once.
        if (--startedCount == 0 && !activity.isChangingConfigurations()) {
            JalvibexCore.getInstance().stopCapture();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (history) {
            remove(ObjectUtils.getInstanceKey(activity));
        }
        if (getCurrentActivity() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    private void remove(String key) {
        for (Iterator<Map.Entry<String, Long>> it = history.iterator(); it.hasNext(); ) {
            if (it.next().getKey().equals(key)) {
                it.remove();
            }
        }
    }

    /**
     * Hands the layout that the content view was inflated from to the tracker, once. A view knows
     * its layout from Android 10 on.
     */
    private void trackSecureLayout(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content == null ? null : content.getChildAt(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && root != null && root.getSourceLayoutResId() != 0
                && trackedViews.put(root, Boolean.TRUE) == null) {
            JalvibexCore.getInstance().getViewStateTracker().trackSecureLayout(root.getSourceLayoutResId(), activity);
        }
    }

    /**
     * Hands each password field and web view below view to the tracker, once.
     */
    private void trackSensitiveViews(View view) {
        ViewStateTracker tracker = JalvibexCore.getInstance().getViewStateTracker();
        if (view instanceof WebView) {
            if (trackedViews.put(view, Boolean.TRUE) == null) {
                tracker.trackWebView((WebView) view);
            }
        } else if (ViewMode.resolve(view, false) == ViewMode.PasswordEdit) {
            if (trackedViews.put(view, Boolean.TRUE) == null) {
                tracker.trackView(view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                trackSensitiveViews(group.getChildAt(i));
            }
        }
    }
}
