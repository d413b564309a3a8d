// Stand-in for the Play services location settings check: asks LocationManager whether GPS or network location is on.
package com.google.android.gms.location;

import android.app.ActivityThread;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    /**
     * Ignores client and request: reports success when GPS or network location is on, whereas Play
     * services checks the settings against the added requests.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) ActivityThread.currentApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status = on
                ? new Status(LocationSettingsStatusCodes.SUCCESS, "Location is on")
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off");
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
