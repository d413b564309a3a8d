package com.jalvibex.library.view;

/**
 * What a frame must hide: nothing, some rects, or everything.
 */
public enum MaskType {
    None,
    Rects,
    WholeScreen
}
