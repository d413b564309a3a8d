// Stand-in for the Play services location callback that FusedLocationProviderClient calls.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
