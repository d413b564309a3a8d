/*
 * Keeps in memory every event that comes back non-null from the processor chain, so a processor
 * that returns null filters the event out.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.serverapi.data.event.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventCollector<T extends Event> extends ChainedProcessor<T> {

    private final List<T> events = new ArrayList<>();

    @Override
    public void accept(T entry) throws IOException {
        add(entry);
    }

    public void add(T event) {
        event = super.process(event);

        if (event != null) {
            events.add(event);
        }
    }

    public List<T> getEvents() {
        // Returns the live list itself, so events added later appear in it.
        return events;
    }
}
