/*
 * Wraps a version number and a list of internal log events into one JSON object for sending.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.util.List;

import org.json.JSONObject;

/**
 * The internal logs of one fragment as sent: {"version": 1, "logs": [...]}.
 */
public class InternalLogFile implements JsonSerializable {
    private static final String TAG = InternalLogFile.class.getSimpleName();

    public int version;
    public List<InternalLogEvent> logs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("version", version);
            json.put("logs", JsonUtils.toJsonArray(logs));
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e, Scope.Generation);
        }

        return json;
    }
}
