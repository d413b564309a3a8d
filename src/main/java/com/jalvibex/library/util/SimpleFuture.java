/*
 * A one-shot future. set stores the value and then releases a latch of count one; get blocks on
 * that latch, so a reader only returns once a value is stored.
 */
package com.jalvibex.library.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by hand. Only the first set() counts; later calls are ignored. It cannot be
 * cancelled.
 */
public class SimpleFuture<V> implements Future<V> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile V value;

    /**
     * The count check under the lock lets only the first set write. The value is written before
     * countDown, so a get that returns from await sees it.
     */
    public synchronized void set(V value) {
        if (done.getCount() > 0) {
            this.value = value;
            done.countDown();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException {
        done.await();
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // await returns false when the time runs out before any set, which is reported as a
        // timeout.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return value;
    }
}
