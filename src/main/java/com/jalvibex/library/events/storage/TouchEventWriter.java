/*
 * Event file writer for touch events whose send overload turns the skipped-frame list into a
 * SkipFrameFilter and passes it to the inherited send, with the same files, timestamp limit and
 * token.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.pipeline.SkipFrameFilter;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.io.IOException;
import java.util.List;

class TouchEventWriter extends EventFileWriter<TouchEvent> {

    private static final String tag = TouchEventWriter.class.getSimpleName();

    public TouchEventWriter() {
        super(tag);
    }

    /**
     * Touches inside skipped-frame stretches are left out.
     */
    public void send(List<String> filePaths, long maxTimestamp, String accessToken, List<SkipFrameEvent> skipFrames) throws IOException {
        send(filePaths, maxTimestamp, accessToken, new SkipFrameFilter(skipFrames));
    }
}
