package com.meldalin.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.meldalin.R
import com.meldalin.utils.MeldalinApp
import org.koin.core.context.GlobalContext

/**
 * Checks that the fine-location permission is granted and the GPS provider is on before a
 * location-based action, asking for whichever is missing: the permission through the fragment's
 * permission request, GPS through the system location settings. [requestCode] is used for both
 * requests; the fragment passes their results to [onRequestPermissionsResult] and
 * [onActivityResult].
 */
class GPSHelper(private val activity: Activity, private val requestCode: Int) {

    /**
     * Both member sets are optional: set A reports errors and the GPS setting, set B the outcome
     * with the last known location.
     */
    interface GPSCallback {
        fun onProvideError(error: String?) {}
        fun onGpsSettingStatus(enabled: Boolean) {}
        fun onGpsAlertCanceledByUser() {}
        fun onGpsEnable(isEnable: Boolean, location: Location?) {}
    }

    private val locationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Checks waiting for the permission answer or for the user to return from the settings. */
    private val pending = ArrayList<Pair<Fragment, GPSCallback>>()
    private var isPermissionRequestPending = false
    private var gpsAlert: AlertDialog? = null

    fun checkGpsStatus(fragment: Fragment, callback: GPSCallback) {
        if (!hasLocationPermission()) {
            pending.add(fragment to callback)
            callback.onProvideError(activity.getString(R.string.location_permission_required))
            // onProvideError may already have asked (showPermissionDialog); ask only once.
            if (!isPermissionRequestPending) {
                showPermissionDialog(fragment)
            }
            return
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            pending.add(fragment to callback)
            showGpsAlert(fragment)
            return
        }
        callback.onGpsSettingStatus(true)
        callback.onGpsEnable(true, lastKnownLocation())
    }

    /** Asks for the location permission; the answer comes to [onRequestPermissionsResult]. */
    fun showPermissionDialog(fragment: Fragment) {
        if (isPermissionRequestPending) {
            return
        }
        isPermissionRequestPending = true
        @Suppress("DEPRECATION")
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            requestCode
        )
    }

    /** The user came back from the location settings opened by the GPS alert. */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != this.requestCode) {
            return
        }
        refreshAppLocationStatus()
        val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val waiting = takePending()
        val location = if (hasLocationPermission()) lastKnownLocation() else null
        for ((_, callback) in waiting) {
            callback.onGpsSettingStatus(enabled)
            callback.onGpsEnable(enabled && hasLocationPermission(), location)
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode != this.requestCode) {
            return
        }
        isPermissionRequestPending = false
        refreshAppLocationStatus()
        val waiting = takePending()
        if (hasLocationPermission()) {
            // Granted: each waiting check goes on to the GPS step.
            for ((fragment, callback) in waiting) {
                checkGpsStatus(fragment, callback)
            }
        } else {
            for ((_, callback) in waiting) {
                callback.onGpsEnable(false, null)
            }
        }
    }

    private fun showGpsAlert(fragment: Fragment) {
        if (gpsAlert?.isShowing == true) {
            return
        }
        gpsAlert = AlertDialog.Builder(activity)
            .setTitle(R.string.gps_disabled_title)
            .setMessage(R.string.gps_disabled_message)
            .setCancelable(false)
            .setPositiveButton(R.string.gps_open_settings) { dialog, _ ->
                dialog.dismiss()
                if (fragment.isAdded) {
                    @Suppress("DEPRECATION")
                    fragment.startActivityForResult(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        requestCode
                    )
                } else {
                    // Nobody is left to receive the settings result: answer now.
                    onActivityResult(requestCode, Activity.RESULT_CANCELED)
                }
            }
            .setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                dialog.dismiss()
                val location = lastKnownLocation()
                for ((_, callback) in takePending()) {
                    callback.onGpsAlertCanceledByUser()
                    callback.onGpsEnable(false, location)
                }
            }
            .show()
    }

    private fun takePending(): List<Pair<Fragment, GPSCallback>> {
        val waiting = ArrayList(pending)
        pending.clear()
        return waiting
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun lastKnownLocation(): Location? = bestLastKnownLocation(locationManager)

    /** Lets MeldalinApp's GPS/permission status follow the user's answer at once. */
    private fun refreshAppLocationStatus() {
        GlobalContext.get().get<MeldalinApp>().refreshGpsAndLocationPermissionStatus()
    }
}

/**
 * The newest last known location over all providers; the caller must hold a location permission.
 */
@SuppressLint("MissingPermission")
internal fun bestLastKnownLocation(locationManager: LocationManager): Location? =
    locationManager.allProviders
        .mapNotNull { locationManager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
