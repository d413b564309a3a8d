/*
 * Base of the event types: it holds a millisecond timestamp, which defaults to the current time,
 * and builds JSON by letting subclasses extend writeJson. When a JSONException occurs,
 * toJsonObject logs it and returns whatever was put before it.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every recorded event. Events are stored with Java serialization and sent as JSON.
 */
public abstract class Event implements JsonSerializable, Serializable {
    private static final String TAG = Event.class.getSimpleName();

    public long timestamp;

    protected Event() {
        this(System.currentTimeMillis());
    }

    protected Event(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        try {
            writeJson(json);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e, Scope.Generation);
        }

        return json;
    }

    /**
     * The shown subclasses call super first, so the timestamp comes before their own fields.
     */
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("timestamp", timestamp);
    }
}
