package com.jalvibex.library.capture;

/**
 * What a capture hands its frames to.
 */
class CaptureContext {

    final FrameConsumer frameConsumer;

    CaptureContext(FrameConsumer frameConsumer) {
        this.frameConsumer = frameConsumer;
    }
}
