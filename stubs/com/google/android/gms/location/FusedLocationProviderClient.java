// Stand-in for the Play services fused location client; the app names it but takes its fixes through FusedLocationApi.
package com.google.android.gms.location;

public class FusedLocationProviderClient {

    private FusedLocationProviderClient() {
    }
}
