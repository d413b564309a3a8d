package com.jalvibex.library.events.reflection;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The process's window list, which the platform keeps in WindowManagerGlobal.
 */
public class WindowManagerReflection {

    private static Field globalField;
    private static Field viewsField;

    /**
     * WindowManagerImpl.mGlobal; read it from the app's WindowManager.
     */
    public static synchronized Field getGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (globalField == null) {
            globalField = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mGlobal");
            globalField.setAccessible(true);
        }
        return globalField;
    }

    /**
     * WindowManagerGlobal.mViews: the root view of every window, oldest first.
     */
    public static List<?> getViews(Object windowManagerGlobal) throws NoSuchFieldException, IllegalAccessException {
        Field field;
        synchronized (WindowManagerReflection.class) {
            if (viewsField == null) {
                viewsField = windowManagerGlobal.getClass().getDeclaredField("mViews");
                viewsField.setAccessible(true);
            }
            field = viewsField;
        }
        return (List<?>) field.get(windowManagerGlobal);
    }

    private WindowManagerReflection() {}
}
