package com.jalvibex.library.events.storage;

import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.events.TraceSource;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the last value of each trace and writes a value only when it changes. Each fragment file
 * opens with the values of every trace at its start time, so a fragment holds the whole state.
 */
class TraceBuffer extends EventFileWriter<TraceEvent> {

    private static final String tag = TraceBuffer.class.getSimpleName();

    private final HashMap<String, Trace> traces = new HashMap<>();
    private final HashMap<String, TraceEvent> values = new HashMap<>();
    private final List<TraceSource> sources = new ArrayList<>();

    public TraceBuffer() {
        super(tag);
    }

    public void add(Trace trace) {
        synchronized (values) {
            traces.put(trace.name, trace);
        }
    }

    public void add(TraceProvider provider) {
        for (Trace trace : provider.getTraces()) {
            add(trace);
        }
    }

    public void add(TraceSource source) {
        synchronized (values) {
            sources.add(source);
        }
    }

    /**
     * False, and nothing written, for an undefined trace or a value equal to the last one.
     */
    public boolean add(String traceId, TraceEvent event) {
        synchronized (values) {
            TraceEvent last = values.get(traceId);
            if (!traces.containsKey(traceId) || (last != null && ObjectUtils.equals(last.value, event.value))) {
                return false;
            }
            store(traceId, event);
        }

        write(event, false);
        return true;
    }

    /**
     * Keeps the value as the trace's last one without writing it.
     */
    public void store(String traceId, TraceEvent event) {
        synchronized (values) {
            Trace trace = traces.get(traceId);
            event.name = traceId;
            event.type = trace == null ? null : trace.type;
            values.put(traceId, event);
        }
    }

    /**
     * The last value of the trace, or null.
     */
    public Object get(String traceId) {
        synchronized (values) {
            TraceEvent event = values.get(traceId);
            return event == null ? null : event.value;
        }
    }

    @Override
    public void start(String path, long timestamp, boolean needTruncate, boolean resetMaxTimestamp) {
        super.start(path, timestamp, needTruncate, resetMaxTimestamp);

        synchronized (values) {
            for (TraceSource source : sources) {
                HashMap<String, TraceEvent> events = source.getTraceEvents();
                if (events != null) {
                    for (Map.Entry<String, TraceEvent> entry : events.entrySet()) {
                        store(entry.getKey(), entry.getValue());
                    }
                }
            }

            for (TraceEvent value : values.values()) {
                write(new TraceEvent(value, timestamp), false);
            }
        }
    }
}
