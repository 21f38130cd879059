package com.meldalin.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.meldalin.utils.AppConstant
import com.meldalin.utils.MeldalinApp
import org.koin.android.ext.android.inject

/**
 * Keeps the device location current while a ride may be running: bound by the home screen, it
 * follows LocationManager's updates and hands each location to [MeldalinApp] (which also stores
 * it as App.latLng).
 */
class LocationService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): LocationService = this@LocationService
    }

    private val binder = LocalBinder()
    private val meldalinApp: MeldalinApp by inject()
    private val locationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    private val locationListener = LocationListener { location ->
        meldalinApp.updateLocation(location)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Starts (or restarts) following the enabled GPS and network providers for the request
     * [type] (e.g. AppConstant.GET_CURRENT_RIDE), beginning with the last known location.
     * Without a location permission there is nothing to follow.
     */
    @SuppressLint("MissingPermission")
    fun getLocationWithCallback(type: String) {
        if (!hasLocationPermission()) {
            return
        }
        locationManager.removeUpdates(locationListener)
        val interval = if (type == AppConstant.GET_CURRENT_RIDE) RIDE_INTERVAL_MS else IDLE_INTERVAL_MS
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locationManager.allProviders.contains(provider) &&
                locationManager.isProviderEnabled(provider)
            ) {
                locationManager.requestLocationUpdates(
                    provider, interval, 0f, locationListener, Looper.getMainLooper()
                )
            }
        }
        bestLastKnownLocation(locationManager)?.let { meldalinApp.updateLocation(it) }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {
        const val RIDE_INTERVAL_MS = 2000L
        const val IDLE_INTERVAL_MS = 10000L
    }
}
