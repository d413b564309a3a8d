package com.jalvibex.library.data;

/**
 * What a window's theme says about what lies below it.
 */
public class ActivityThemeInfo {
    public boolean IsWindowTranslucent;
    public boolean IsWindowFloating;
}
