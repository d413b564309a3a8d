// Stand-in for the Play services location result; the app names it but takes its fixes through FusedLocationApi.
package com.google.android.gms.location;

public class LocationResult {

    private LocationResult() {
    }
}
