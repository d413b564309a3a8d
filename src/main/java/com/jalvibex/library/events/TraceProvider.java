package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.Trace;

import java.util.List;

/**
 * Defines traces beyond the built-in ones.
 */
public interface TraceProvider {
    List<Trace> getTraces();
}
