// Stand-in for a Maps marker: a position and title kept by the GoogleMap stand-in (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }
}
