package com.jalvibex.library.events.storage;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.pipeline.Consumer;
import com.jalvibex.library.events.pipeline.JsonEventWriter;
import com.jalvibex.library.events.pipeline.Processor;
import com.jalvibex.library.serverapi.ServerApi;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.nio.Buffer;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Stores events of one kind in the current fragment's file, one record per event: a 4-byte length
 * followed by the serialized event. Opening, writing and closing run in order on the core's
 * executor, so a write never overtakes the open of its file.
 */
class EventFileWriter<T extends Event> extends FileStorage {

    private final String tag;
    private volatile boolean truncate;

    /**
     * Events written as unique in the open file, compared without their timestamp.
     */
    private final HashSet<String> uniqueEvents = new HashSet<>();

    EventFileWriter(String tag) {
        this.tag = tag;
    }

    @Override
    public void start(final String path, final long timestamp, final boolean needTruncate, final boolean resetMaxTimestamp) {
        synchronized (lock) {
            filePath = path;
            truncate = needTruncate;
            // A start that truncates opens the file anew even on the same path.
            needsSwitch |= needTruncate;
            if (resetMaxTimestamp) {
                maxTimestamp = null;
            }
            switchFile();
        }
    }

    /**
     * Closes the file after the writes already queued; the next start opens one again even on the
     * same path.
     */
    @Override
    public void finish() {
        synchronized (lock) {
            needsSwitch = true;
            closeFuture = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        closeStream();
                    }
                }
            });
        }
    }

    @Override
    protected void openFile(String filePath) {
        synchronized (lock) {
            closeStream();
            uniqueEvents.clear();

            try {
                File file = new File(filePath);
                file.getParentFile().mkdirs();
                stream = new FileOutputStream(file, !truncate);
            } catch (IOException e) {
                Logger.logError(tag, "Failed to open [" + filePath + "]", e);
            }
        }
    }

    public void write(final T event, final boolean isUnique) {
        JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    writeEvent(event, isUnique);
                }
            }
        });
    }

    /**
     * Runs on the executor. False when no file is open, the event is past the max timestamp, or a
     * unique event was already written to this file.
     */
    protected boolean writeEvent(T event, boolean isUnique) {
        if (stream == null || !isWithinLimit(event)) {
            return false;
        }

        try {
            if (isUnique) {
                JSONObject json = event.toJsonObject();
                json.remove("timestamp");
                if (!uniqueEvents.add(event.getClass().getName() + json)) {
                    return false;
                }
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(event);
            out.close();

            ((Buffer) lengthBuffer).reset();
            lengthBuffer.putInt(bytes.size());
            stream.write(lengthBuffer.array());
            bytes.writeTo(stream);
            return true;

        } catch (IOException e) {
            // The file is given up, so a failing internal log does not log its own failure again.
            closeStream();
            Logger.logError(tag, "Failed to write event.", e);
            return false;
        }
    }

    /**
     * Reads the files in order, after any pending close, and hands on each event up to
     * maxTimestamp (inclusive). A maxTimestamp of 0 means no limit. Missing files are skipped and
     * a record cut off at the end of a file ends that file.
     */
    void collect(List<String> filePaths, long maxTimestamp, Consumer<T> out) throws IOException {
        awaitClose(tag);

        for (String path : filePaths) {
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }

            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                while (true) {
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);

                    T event = readEvent(record);
                    if (maxTimestamp == 0 || event.timestamp <= maxTimestamp) {
                        out.accept(event);
                    }
                }
            } catch (EOFException e) {
                // End of file
            } finally {
                FileUtils.closeQuietly(in);
            }
        }
    }

    void send(List<String> filePaths, long maxTimestamp, String accessToken) throws IOException {
        send(filePaths, maxTimestamp, accessToken, null);
    }

    /**
     * Posts the events of the files as one JSON array to events/<kind>, the kind being the files'
     * extension (see FragmentStore). Nothing is posted when no event is left.
     */
    protected void send(List<String> filePaths, long maxTimestamp, String accessToken, Processor<T> processor) throws IOException {
        StringWriter body = new StringWriter();
        JsonEventWriter<T> writer = new JsonEventWriter<>(body);
        writer.setNext(processor);

        collect(filePaths, maxTimestamp, writer);

        if (body.getBuffer().length() > 0) {
            String name = new File(filePaths.get(0)).getName();
            ServerApi.post("events/" + name.substring(name.lastIndexOf('.') + 1), accessToken, "[" + body + "]");
        }
    }

    @SuppressWarnings("unchecked")
    private T readEvent(byte[] record) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record));
        try {
            return (T) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
