package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value of a trace. Name and type are filled in from the trace definition when it is
 * recorded.
 */
public class TraceEvent extends Event {

    public String name;
    public String type;
    public Object value;

    public TraceEvent(Object value) {
        this.value = value;
    }

    /**
     * The same value again at another time.
     */
    public TraceEvent(TraceEvent source, long timestamp) {
        super(timestamp);
        name = source.name;
        type = source.type;
        value = source.value;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("name", name);
        json.put("type", type);
        json.put("value", value);
    }
}
