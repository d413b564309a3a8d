package com.jalvibex.library.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One crash. Its signatures are one per throwable of the cause chain: the exception class and the
 * frame it was thrown at, e.g. "java.lang.IllegalStateException at a.B.run(B.java:12)". The
 * message is left out, so the same fault gives the same signatures each time.
 */
public class CrashInfo implements JsonSerializable {
    private static final String TAG = CrashInfo.class.getSimpleName();

    public final ArrayList<String> signatures = new ArrayList<>();
    public long timestamp;

    private final String threadName;
    private final boolean isNative;
    private final String stackTrace;

    public CrashInfo(Thread thread, Throwable throwable, boolean isNative) {
        this.threadName = thread.getName();
        this.isNative = isNative;

        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        this.stackTrace = trace.toString();

        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        for (Throwable cause = throwable; cause != null && seen.add(cause); cause = cause.getCause()) {
            StackTraceElement[] frames = cause.getStackTrace();
            signatures.add(cause.getClass().getName() + (frames.length > 0 ? " at " + frames[0] : ""));
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("timestamp", timestamp);
            json.put("thread", threadName);
            json.put("native", isNative);
            json.put("signatures", new JSONArray(signatures));
            json.put("stackTrace", stackTrace);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e, Scope.Generation);
        }

        return json;
    }
}
