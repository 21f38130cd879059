// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK for Android.
// The real SDK is not served here and its map needs Google Play services (without them it shows
// an error and never calls getMapAsync back). This androidx Fragment shows a plain light-green
// area and hands out one stand-in GoogleMap on the main thread once its view exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xDD, 0xF0, 0xD5));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(getMapInstance());
        }
    }

    /**
     * Calls back on the main thread: at once when the view already exists (and this is the main
     * thread), otherwise as soon as the view has been created.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> getMapAsync(callback));
            return;
        }
        if (getView() != null) {
            callback.onMapReady(getMapInstance());
        } else {
            pendingCallbacks.add(callback);
        }
    }

    private GoogleMap getMapInstance() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
