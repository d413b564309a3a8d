// Stand-in for the Play services location result: the fix handed to a LocationCallback.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
