/*
 * Lets a consumer first pass each event through an optional next processor; with none set, the
 * event passes through unchanged.
 */
package com.jalvibex.library.events.pipeline;

public abstract class ChainedProcessor<T> implements Consumer<T> {

    private Processor<T> next;

    public void setNext(Processor<T> next) {
        this.next = next;
    }

    protected T process(T event) {
        return next != null ? next.process(event) : event;
    }
}
