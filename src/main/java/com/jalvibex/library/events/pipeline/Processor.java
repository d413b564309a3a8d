package com.jalvibex.library.events.pipeline;

/**
 * A pipeline stage: returns the event, a replacement, or null to drop it.
 */
public interface Processor<T> {
    T process(T event);
}
