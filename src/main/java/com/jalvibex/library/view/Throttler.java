package com.jalvibex.library.view;

/**
 * Stays active for a period after a trigger.
 */
public class Throttler {

    public enum ThrottleMode {
        /**
         * A trigger starts the period, and a restarting trigger within it starts it anew.
         */
        Both
    }

    private final long periodMs;
    private final ThrottleMode mode;
    private long triggerTime;
    private boolean triggered;

    public Throttler(long periodMs, ThrottleMode mode) {
        this.periodMs = periodMs;
        this.mode = mode;
    }

    public synchronized boolean isActive() {
        return triggered && System.currentTimeMillis() - triggerTime < periodMs;
    }

    /**
     * With restart, the period starts now even when already active.
     */
    public synchronized void trigger(boolean restart) {
        if (!isActive() || restart && mode == ThrottleMode.Both) {
            triggerTime = System.currentTimeMillis();
            triggered = true;
        }
    }
}
