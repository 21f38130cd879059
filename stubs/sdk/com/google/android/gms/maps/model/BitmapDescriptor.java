// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK for
// Android (not served here; its map needs Google Play services). It records what the icon was
// made from so tests can read it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /** Hue of a default marker; NaN when the icon was made from a bitmap or a resource. */
    private final float hue;
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(float hue, Bitmap bitmap, int resourceId) {
        this.hue = hue;
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public float getHue() {
        return hue;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
