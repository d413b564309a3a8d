/*
 * Base for the per-kind event writers, holding the output stream, the target and last opened
 * paths, an optional timestamp cap and a pending close. switchFile queues openFile on the core
 * executor when a switch is flagged or the path changed, and awaitClose lets readers wait out a
 * close.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

abstract class FileStorage {

    protected final Object lock = new Object();
    protected OutputStream stream;
    protected volatile String filePath;
    private volatile String lastFilePath;
    protected volatile Long maxTimestamp;
    protected volatile boolean needsSwitch = true;
    protected volatile Future closeFuture;

    /**
     * A four-byte scratch buffer; the mark set in the constructor lets it be reset to position
     * zero.
     */
    protected final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

    protected FileStorage() {
        ((Buffer) lengthBuffer).mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }

    /**
     * A null cap admits every event, and the cap is inclusive: a timestamp of 100 passes a cap of
     * 100.
     */
    protected boolean isWithinLimit(Event event) {
        return this.maxTimestamp == null || event.timestamp <= this.maxTimestamp;
    }

    /**
     * Close errors are ignored and the stream is cleared either way, so a second call does
     * nothing.
     */
    protected void closeStream() {
        if (stream != null) {
            try {
                stream.close();

            } catch (final IOException e) { /* ignore */ }

            stream = null;
        }
    }

    /**
     * Blocks until the pending close finishes; a failure is logged, not thrown.
     */
    protected void awaitClose(final String tag) {
        final Future future = closeFuture;
        if (future != null) {
            try {
                future.get();

            } catch (Exception e) {
                Logger.logError(tag, "closeFuture failed", e);
            }
        }
    }

    public abstract void start(final String path, final long timestamp, final boolean needTruncate, final boolean resetMaxTimestamp);
    public abstract void finish();

    protected abstract void openFile(String filePath);

    protected void switchFile() {

        if (needsSwitch || !ObjectUtils.equals(filePath, lastFilePath)) {

            lastFilePath = filePath;

            // Copied to a local so the queued open uses the current value, even if filePath
            // changes before the task runs.
            final String path = filePath;
            JalvibexCore.getInstance().getExecutor().submit(new Runnable() {

                @Override
                public void run() {
                    openFile(path);
                }
            });

            needsSwitch = false;
        }
    }
}
