/*
 * Event file writer for skipped-frame events that can also read them back: read gathers the stored
 * events from the given files, up to maxTimestamp, into a list.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.pipeline.EventCollector;

import java.io.IOException;
import java.util.List;

class SkipFrameWriter extends EventFileWriter<SkipFrameEvent> {

    private static final String tag = SkipFrameWriter.class.getSimpleName();

    public SkipFrameWriter() {
        super(tag);
    }

    public List<SkipFrameEvent> read(List<String> filePaths, long maxTimestamp) throws IOException {
        // A new collector is made on each call, so the events of separate reads do not mix.
        final EventCollector<SkipFrameEvent> collector = new EventCollector<>();
        collect(filePaths, maxTimestamp, collector);
        return collector.getEvents();
    }
}
