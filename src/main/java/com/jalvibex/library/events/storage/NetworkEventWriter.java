/*
 * Event file writer for network events; its send overload wraps the supplement list in a
 * NetworkEventMerger and hands it to the inherited send along with the same files, timestamp limit
 * and token.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.events.pipeline.NetworkEventMerger;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.io.IOException;
import java.util.List;

class NetworkEventWriter extends EventFileWriter<NetworkEvent> {

    private static final String tag = NetworkEventWriter.class.getSimpleName();

    public NetworkEventWriter() {
        super(tag);
    }

    /**
     * Each event is sent as its matching supplement where there is one.
     */
    public void send(List<String> filePaths, long maxTimestamp, String accessToken, List<NetworkEvent> supplements) throws IOException {
        send(filePaths, maxTimestamp, accessToken, new NetworkEventMerger(supplements));
    }
}
