/*
 * Event file writer for log events that adds a batch write and reports Info as the level of a
 * message logged without one.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.util.List;

class LogWriter extends EventFileWriter<LogEvent> {

    private static final String tag = LogWriter.class.getSimpleName();

    public LogWriter() {
        super(tag);
    }

    /**
     * The level of a message logged without one.
     */
    public JalvibexLogLevel defaultLevel() {
        return JalvibexLogLevel.Info;
    }

    public void addAll(List<LogEvent> events) {
        for (LogEvent event : events) {
            // Each event goes through the inherited write with false, in list order.
            write(event, false);
        }
    }
}
