package com.jalvibex.library.capture;

import com.jalvibex.library.util.ScreenSize;

/**
 * Size, frame rate and bit rate of the video fragments.
 */
public class VideoParams {

    /**
     * The renderer waits at least 100 ms between frames.
     */
    private static final int FRAME_RATE = 10;
    private static final int BITS_PER_PIXEL = 2;

    public final int width;
    public final int height;
    public final int frameRate;
    public final int bitRate;

    public VideoParams(ScreenSize videoSize) {
        this.width = videoSize.getWidth();
        this.height = videoSize.getHeight();
        this.frameRate = FRAME_RATE;
        this.bitRate = width * height * BITS_PER_PIXEL;
    }
}
