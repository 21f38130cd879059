// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK for Android (not
// served here; its map needs Google Play services). Made by the stand-in CameraUpdateFactory; it
// turns the map's current camera into the new one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Transform {
        CameraPosition apply(CameraPosition current);
    }

    private final Transform transform;

    CameraUpdate(Transform transform) {
        this.transform = transform;
    }

    CameraPosition applyTo(CameraPosition current) {
        return transform.apply(current);
    }
}
