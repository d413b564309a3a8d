package com.jalvibex.library.capture;

import com.jalvibex.library.capture.frame.CaptureState;
import com.jalvibex.library.capture.frame.FrameData;

import java.nio.ByteBuffer;

/**
 * Takes the captured frames: RGBA pixels, their layout, what to mask, and when they were taken.
 */
public interface FrameConsumer {
    void onFrame(ByteBuffer pixels, FrameData info, CaptureState state, long timestamp);
}
