/*
 * Looks up non-public members of View and ViewOverlay by name on first request, makes them
 * accessible and keeps them in static fields, so later calls return the same object. Each getter
 * is synchronized on the class, so callers racing on a first call share one lookup. A lookup that
 * fails throws and leaves its field null, so the next call tries again. Callers invoke the
 * returned Method or read the returned Field themselves.
 */
package com.jalvibex.library.capture;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewOverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * View members the platform keeps to itself, looked up once.
 */
class ViewReflection {

    /**
     * Each of these stays null until its getter finds the member.
     */
    private static Method drawBackgroundMethod;
    private static Field flagsField;
    private static Method drawContentMethod;
    private static Method overlayIsEmptyMethod;
    private static Method overlayViewMethod;

    /**
     * View.drawBackground(Canvas).
     */
    static synchronized Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            // getDeclaredMethod searches View itself, not its superclasses, and throws
            // NoSuchMethodException when this platform's View does not declare the method.
            drawBackgroundMethod = accessible(View.class.getDeclaredMethod("drawBackground", Canvas.class));
        }
        return drawBackgroundMethod;
    }

    /**
     * View.mPrivateFlags, which holds PFLAG_SKIP_DRAW (0x80) for views that draw only their
     * children.
     */
    static synchronized Field getFlagsField() throws NoSuchFieldException {
        if (flagsField == null) {
            flagsField = View.class.getDeclaredField("mPrivateFlags");
            // Made accessible before it is stored, so any cached field can be read at once.
            flagsField.setAccessible(true);
        }
        return flagsField;
    }

    /**
     * View.dispatchDraw(Canvas): the children, without the view's own background.
     */
    static synchronized Method getDrawContentMethod() throws NoSuchMethodException {
        if (drawContentMethod == null) {
            drawContentMethod = accessible(View.class.getDeclaredMethod("dispatchDraw", Canvas.class));
        }
        return drawContentMethod;
    }

    /**
     * ViewOverlay.isEmpty().
     */
    static synchronized Method getOverlayIsEmptyMethod() throws NoSuchMethodException {
        if (overlayIsEmptyMethod == null) {
            overlayIsEmptyMethod = accessible(ViewOverlay.class.getDeclaredMethod("isEmpty"));
        }
        return overlayIsEmptyMethod;
    }

    /**
     * ViewOverlay.getOverlayView(): the view that draws the overlay.
     */
    static synchronized Method getOverlayViewMethod() throws NoSuchMethodException {
        if (overlayViewMethod == null) {
            overlayViewMethod = accessible(ViewOverlay.class.getDeclaredMethod("getOverlayView"));
        }
        return overlayViewMethod;
    }

    /**
     * Turns off access checks so the non-public method can be invoked, and returns it so it can be
     * stored in the cache.
     */
    private static Method accessible(Method method) {
        method.setAccessible(true);
        return method;
    }

    /**
     * Not to be instantiated; only the static getters are used.
     */
    private ViewReflection() {}
}
