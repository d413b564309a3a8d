/*
 * Data carrier for one internal log entry, with a fluent message setter, a copy constructor, and
 * JSON output of the scope name, level, tag and message.
 */
package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the library's own log messages; level is an android.util.Log priority.
 */
public class InternalLogEvent extends Event {

    public Scope scope;
    public int level;
    public String tag;
    public String message;

    public InternalLogEvent() {
    }

    /**
     * Copies every field and keeps the source's timestamp instead of taking the current time.
     */
    public InternalLogEvent(InternalLogEvent source) {
        super(source.timestamp);
        scope = source.scope;
        level = source.level;
        tag = source.tag;
        message = source.message;
    }

    public InternalLogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        // A null scope is put as null, and JSONObject then drops the key.
        json.put("scope", scope == null ? null : scope.name());
        json.put("level", level);
        json.put("tag", tag);
        json.put("message", message);
    }
}
