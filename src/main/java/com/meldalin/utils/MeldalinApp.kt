package com.meldalin.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import com.meldalin.App
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.location.bestLastKnownLocation
import com.meldalin.sdk.utils.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-wide state shared by the screens (a Koin single): the GPS / location-permission status and
 * the device location read from Android's LocationManager, and the signed-in user's saved
 * payment methods.
 */
class MeldalinApp(
    context: Context,
    private val service: MeldalinService,
    private val session: Session
) {
    /** first = GPS provider enabled, second = fine-location permission granted. */
    val gpsAndLocationPermissionStatusLiveData = MutableLiveData<Pair<Boolean, Boolean>>()

    /** The newest device location; set only once one is known. */
    val locationProviderLiveData = MutableLiveData<Location?>()

    /** The signed-in user's saved payment methods (empty when signed out). */
    val paymentMethod = MutableLiveData<ArrayList<PaymentMethod>>()

    private val appContext = context.applicationContext
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var paymentMethodJob: Job? = null
    private var isReceivingUpdates = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            updateLocation(location)
        }

        override fun onProviderEnabled(provider: String) {
            refreshGpsAndLocationPermissionStatus()
        }

        override fun onProviderDisabled(provider: String) {
            refreshGpsAndLocationPermissionStatus()
        }
    }

    private val providersChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshGpsAndLocationPermissionStatus()
        }
    }

    /** Permission answers and the location settings screen are both followed by a resume. */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            refreshGpsAndLocationPermissionStatus()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(providersChangedReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(providersChangedReceiver, filter)
        }
        (appContext as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        refreshGpsAndLocationPermissionStatus()
    }

    /**
     * Reads the GPS provider and the fine-location permission again and publishes the pair when
     * it changed. With the permission, location updates start (once).
     */
    fun refreshGpsAndLocationPermissionStatus() {
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val granted = hasFineLocationPermission()
        val status = Pair(gpsEnabled, granted)
        if (gpsAndLocationPermissionStatusLiveData.value != status) {
            setOrPost(gpsAndLocationPermissionStatusLiveData, status)
        }
        if (granted) {
            startLocationUpdates()
        }
    }

    /** A new device location: published to observers and kept as the app's current position. */
    fun updateLocation(location: Location) {
        App.instance?.latLng = LatLng(location.latitude, location.longitude)
        setOrPost(locationProviderLiveData, location)
    }

    /**
     * Loads the signed-in user's saved payment methods into [paymentMethod]. Fails at once when
     * nobody is signed in, and on an error or non-200 answer.
     */
    fun getPaymentMethodInit(
        onPaymentMethodInitSuccess: () -> Unit,
        onPaymentMethodInitFailed: () -> Unit
    ) {
        if (session.auth == null || session.token.isEmpty()) {
            onPaymentMethodInitFailed()
            return
        }
        // A load already running goes on, so every caller gets its own callback.
        paymentMethodJob = scope.launch {
            val result = service.userPaymentMethods()
            if (result is Result.Success && result.data.code == 200) {
                paymentMethod.value = result.data.data ?: ArrayList()
                onPaymentMethodInitSuccess()
            } else {
                onPaymentMethodInitFailed()
            }
        }
    }

    /**
     * Result of the payment-method picker (Stripe's request code): a chosen or added method means
     * the saved list changed, so it is loaded again.
     */
    fun handleStripePaymentSessionData(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == PAYMENT_METHODS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            getPaymentMethodInit(onPaymentMethodInitSuccess = {}, onPaymentMethodInitFailed = {})
        }
    }

    /** Forgets the signed-out user's payment data. */
    fun logout() {
        paymentMethodJob?.cancel()
        paymentMethodJob = null
        setOrPost(paymentMethod, ArrayList())
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (isReceivingUpdates) {
            return
        }
        isReceivingUpdates = true
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locationManager.allProviders.contains(provider)) {
                locationManager.requestLocationUpdates(
                    provider,
                    LOCATION_INTERVAL_MS,
                    LOCATION_MIN_DISTANCE_M,
                    locationListener,
                    Looper.getMainLooper()
                )
            }
        }
        bestLastKnownLocation(locationManager)?.let { updateLocation(it) }
    }

    private fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun <T> setOrPost(liveData: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.value = value
        } else {
            liveData.postValue(value)
        }
    }

    companion object {
        /** Request code of Stripe's payment-method picker. */
        const val PAYMENT_METHODS_REQUEST_CODE = 6000
        private const val LOCATION_INTERVAL_MS = 5000L
        private const val LOCATION_MIN_DISTANCE_M = 5f
    }
}
