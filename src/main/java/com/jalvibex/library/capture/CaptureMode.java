package com.jalvibex.library.capture;

/**
 * How frames are taken: the app's windows drawn by the library, or the screen through a granted
 * MediaProjection.
 */
public enum CaptureMode {
    Renderer,
    Projection
}
