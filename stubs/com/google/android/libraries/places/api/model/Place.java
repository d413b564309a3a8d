// Stand-in for a Places place: a name, an address and, when the Geocoding service found one, a LatLng.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG, OPENING_HOURS, PHONE_NUMBER, PHOTO_METADATAS, PLUS_CODE, PRICE_LEVEL, RATING,
        VIEWPORT, WEBSITE_URI
    }

    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** The stand-in knows no phone numbers. */
    public String getPhoneNumber() {
        return null;
    }
}
