/*
 * Log record with a level and a message, equal to another when timestamp, level and message match,
 * and written to JSON as both fields after the timestamp.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equal when timestamp, level and message are equal, so a record read again is recognised.
 */
public class LogEvent extends Event {

    public int level;
    public String message;

    public LogEvent() {
    }

    public LogEvent(long timestamp) {
        super(timestamp);
    }

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Also returns false for null, so no separate null check is needed.
        if (!(o instanceof LogEvent)) {
            return false;
        }
        LogEvent other = (LogEvent) o;
        return timestamp == other.timestamp && level == other.level && ObjectUtils.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        // Folds the timestamp's high and low halves together, then adds level. The message is left
        // out, and since equals also compares the message, equal events still get equal hashes.
        return (int) (timestamp ^ (timestamp >>> 32)) * 31 + level;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("level", level);
        json.put("message", message);
    }
}
