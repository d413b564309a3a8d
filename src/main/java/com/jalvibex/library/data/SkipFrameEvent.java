package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens (Start) or closes (End) a stretch of time whose frames were not recorded.
 */
public class SkipFrameEvent extends Event {

    public enum Type {
        Start,
        End
    }

    public Type type;

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("type", type == null ? null : type.name());
    }
}
