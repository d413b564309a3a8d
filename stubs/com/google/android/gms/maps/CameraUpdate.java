// Stand-in for a Maps camera update: turns the current camera position into the next one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition position;
    private final boolean keepZoom;

    CameraUpdate(CameraPosition position, boolean keepZoom) {
        this.position = position;
        this.keepZoom = keepZoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return keepZoom ? new CameraPosition(position.target, current.zoom) : position;
    }
}
