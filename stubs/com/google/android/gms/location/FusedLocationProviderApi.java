// Stand-in for the Play services fused location API (LocationServices.FusedLocationApi), fed by LocationManager.
package com.google.android.gms.location;

import android.app.ActivityThread;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Updates> updates = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** A new request with the same listener replaces the old one; updates end when the client disconnects. */
    public synchronized void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        Updates old = updates.remove(listener);
        if (old != null) {
            old.stop();
        }
        final Updates u = new Updates(ActivityThread.currentApplication()) {
            @Override
            void onFix(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    stop();
                    synchronized (FusedLocationProviderApi.this) {
                        updates.remove(listener, this);
                    }
                }
            }
        };
        updates.put(listener, u);
        u.start(request, null);
    }
}
