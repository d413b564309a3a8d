package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Gives trace values by trace id; asked at the start of each fragment. May return null.
 */
public interface TraceSource {
    HashMap<String, TraceEvent> getTraceEvents();
}
