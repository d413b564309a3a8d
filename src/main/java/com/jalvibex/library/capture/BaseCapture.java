/*
 * Gives each frame source, at construction, the consumer its capture context holds.
 */
package com.jalvibex.library.capture;

/**
 * A source of frames.
 */
abstract class BaseCapture {

    protected final FrameConsumer frameConsumer;

    BaseCapture(CaptureContext captureContext) {
        this.frameConsumer = captureContext.frameConsumer;
    }
}
