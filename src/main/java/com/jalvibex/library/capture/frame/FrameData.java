/*
 * Holds a frame buffer's row stride and pixel stride, given directly or read from an Image plane.
 */
package com.jalvibex.library.capture.frame;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;

/**
 * How a frame's pixels lie in its buffer.
 */
public class FrameData {

    private final int rowBytes;
    private final int bytesPerPixel;

    /**
     * Image.Plane exists only from API 19, so this constructor is for such frames.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public FrameData(Image.Plane plane) {
        this(plane.getRowStride(), plane.getPixelStride());
    }

    public FrameData(int rowBytes, int bytesPerPixel) {
        this.rowBytes = rowBytes;
        this.bytesPerPixel = bytesPerPixel;
    }

    public int getRowBytes() {
        return rowBytes;
    }

    public int getBytesPerPixel() {
        return bytesPerPixel;
    }
}
