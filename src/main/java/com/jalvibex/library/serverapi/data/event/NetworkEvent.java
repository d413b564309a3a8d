package com.jalvibex.library.serverapi.data.event;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A supplement (isSupplement) carries extra data for the event of the same id and type; it is
 * stored apart and merged in when sending.
 */
public class NetworkEvent extends Event {

    public static class Custom implements Serializable {
        public String no_body_reason;
    }

    public String id;
    public String type;
    public Custom custom;
    public String no_body_reason;
    public boolean isSupplement;

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("id", id);
        json.put("type", type);
        json.put("no_body_reason", no_body_reason);
    }
}
