// Stand-in for a Maps marker: a position and title kept by the GoogleMap stand-in (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }
}
