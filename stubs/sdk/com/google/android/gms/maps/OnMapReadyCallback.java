// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK for Android
// (not served here; its map needs Google Play services). Same name and method as the real one.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
