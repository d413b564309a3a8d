/*
 * Event file writer for general events, built with this class's simple name as its tag.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

class GeneralEventWriter extends EventFileWriter<GeneralEvent> {

    private static final String tag = GeneralEventWriter.class.getSimpleName();

    public GeneralEventWriter() {
        super(tag);
    }
}
