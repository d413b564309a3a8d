package com.jalvibex.library.network.ajax;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Keeps the requests a web page's script reports as network events of the running fragment.
 */
public class AjaxEventHandler {
    private static final String TAG = AjaxEventHandler.class.getSimpleName();

    /**
     * json: {"id":..., "type":..., "timestamp":..., "no_body_reason":..., "isSupplement":...};
     * all optional, type defaults to "ajax".
     */
    public void onAjaxNetworkEvent(String json) {
        try {
            JSONObject data = new JSONObject(json);
            NetworkEvent event = new NetworkEvent();
            event.id = data.optString("id", UUID.randomUUID().toString());
            event.type = data.optString("type", "ajax");
            event.timestamp = data.optLong("timestamp", event.timestamp);
            if (data.has("no_body_reason")) {
                // EventManager copies it onto the event; the merger takes only supplements with it.
                event.custom = new NetworkEvent.Custom();
                event.custom.no_body_reason = data.getString("no_body_reason");
            }
            event.isSupplement = data.optBoolean("isSupplement", false);
            JalvibexCore.getInstance().getEventsCollector().addNetworkEvent(event);
        } catch (Exception e) {
            Logger.reportError(TAG, "Failed to read ajax event.", e, Scope.Fragment);
        }
    }
}
