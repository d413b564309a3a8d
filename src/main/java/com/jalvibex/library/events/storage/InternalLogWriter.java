/*
 * Writes internal log events to file, allowing at most 200 per start, and each start resets the
 * count. read waits for any pending close before collecting events into a version 1
 * InternalLogFile.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.events.pipeline.EventCollector;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;

import java.io.IOException;
import java.util.List;

class InternalLogWriter extends EventFileWriter<InternalLogEvent> {

    private static final String tag = InternalLogWriter.class.getSimpleName();

    private volatile int count;

    public InternalLogWriter() {
        super(tag);
    }

    public InternalLogFile read(List<String> filePaths, long maxTimestamp) throws IOException {
        InternalLogFile result = new InternalLogFile();
        result.version = 1;

        awaitClose(tag);
        final EventCollector<InternalLogEvent> collector = new EventCollector<>();
        super.collect(filePaths, maxTimestamp, collector);

        result.logs = collector.getEvents();

        return result;
    }

    @Override
    public void start(final String filePath, final long timestamp, boolean truncateFile, boolean resetMaxTimestamp) {
        count = 0;

        super.start(filePath, timestamp, truncateFile, resetMaxTimestamp);
    }

    @Override
    protected boolean writeEvent(InternalLogEvent event, boolean isUnique) {
        boolean written = false;

        // Events past maxTimestamp are neither written nor counted.
        if (isWithinLimit(event)) {

            // With count at 200, the event becomes a copy carrying a limit message; once that copy
            // is written, count is 201 and every later event is refused. If that write fails,
            // count stays at 200 and the next event retries the limit message.
            if (count == 200) {
                final InternalLogEvent limitEvent = new InternalLogEvent(event);
                limitEvent.withMessage("Too many internal logs for the fragment.");
                event = limitEvent;
            }
            else if (count > 200) {
                return written;
            }

            written = super.writeEvent(event, isUnique);
            if (written) {
                count++;
            }
        }

        return written;
    }
}
