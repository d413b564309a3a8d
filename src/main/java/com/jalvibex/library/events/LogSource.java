/*
 * A TraceSource that its owner can also start and stop.
 */
package com.jalvibex.library.events;

public interface LogSource extends TraceSource {
    void start();
    void stop();
}
