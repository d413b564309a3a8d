// Part of the Play services location stand-in: hands a request on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Registers one android LocationListener on the GPS and network providers (those present), at the
 * request's fastest interval and smallest displacement; each fix goes to onFix.
 */
abstract class Updates implements android.location.LocationListener {

    private final LocationManager manager;

    Updates(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void start(LocationRequest request, Looper looper) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, this,
                        looper != null ? looper : Looper.getMainLooper());
            }
        }
    }

    void stop() {
        manager.removeUpdates(this);
    }

    abstract void onFix(Location location);

    @Override
    public void onLocationChanged(Location location) {
        onFix(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
