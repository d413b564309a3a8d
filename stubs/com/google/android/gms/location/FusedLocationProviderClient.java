// Stand-in for the Play services fused location client, fed by LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, Updates> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** A new request with the same callback replaces the old one. */
    public synchronized void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        Updates old = updates.remove(callback);
        if (old != null) {
            old.stop();
        }
        Updates u = new Updates(context) {
            @Override
            void onFix(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        updates.put(callback, u);
        u.start(request, looper);
    }
}
