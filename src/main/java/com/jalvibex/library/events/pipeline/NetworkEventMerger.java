/*
 * Swaps an incoming network event for a stored supplement that has the same id and type and
 * carries custom data, moving the event's timestamp onto it. Supplements are grouped by id once at
 * construction, so each lookup scans only one id's list.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NetworkEventMerger implements Processor<NetworkEvent> {

    private final HashMap<String, List<NetworkEvent>> eventsById = new HashMap<>();

    public NetworkEventMerger(List<NetworkEvent> supplements) {
        if (supplements != null) {
            for (final NetworkEvent event : supplements) {

            // Supplements that share an id keep their input order, so in process the earliest
            // matching one wins.
            List<NetworkEvent> byId = eventsById.get(event.id);
                if (byId == null) {
                    byId = new ArrayList<>();
                }

                byId.add(event);
                eventsById.put(event.id, byId);
            }
        }
    }

    @Override
    public NetworkEvent process(NetworkEvent event) {
        final List<NetworkEvent> byId = eventsById.get(event.id);
        if (byId != null) {
            for (final NetworkEvent supplement : byId) {
                if (supplement != null &&
                        supplement.custom != null &&
                        event.type.equals(supplement.type)) {

                    // This writes into the stored supplement itself, so a later event that matches
                    // the same supplement overwrites its timestamp again.
                    supplement.timestamp = event.timestamp;
                    return supplement;
                }
            }
        }

        return event;
    }
}
