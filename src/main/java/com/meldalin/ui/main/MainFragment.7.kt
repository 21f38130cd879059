package com.meldalin.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.CustomPin
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.Station
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.location.GPSHelper
import com.meldalin.ui.dialog.DockingDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.dialog.SelectedBikeDialogFragment
import com.meldalin.ui.dialog.ShowParkingAndServiceAreaDialogFragment

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(),
    OnMapReadyCallback,
    NavigationView.OnNavigationItemSelectedListener,
    MainNavigator {

    private lateinit var binding: FragmentMainBinding
    private var map: GoogleMap? = null
    private var dockingDialog: DockingDialog? = null
    private var drawerLayout: DrawerLayout? = null
    private var isLocationUpdate = false
    private var isMarkerClick = false
    private var selectedBikeDialogFragment: SelectedBikeDialogFragment? = null
    private var preAuthDialog: PreAuthDialog? = null
    var paymentMethodsList: ArrayList<PaymentMethod>? = null
    /**
     * A single observer instance is kept, so every configuration request reports to the same
     * handler.
     */
    private val appConfigurationObserver = Observer<Result<BaseResponse<Config>>> { result ->
        handleAppConfiguration(result)
    }

    override fun onMenuHandle() {
        gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
            override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                // The last known location is stored even when GPS is off or the fragment is gone.
                if (location != null) {
                    App.instance.latLng = LatLng(location.latitude, location.longitude)
                }
                // The callback can arrive after the fragment is detached, so the UI is touched
                // only while it is added. With no config loaded, nothing opens. A force-update
                // flag of 1 takes the place of the drawer.
                if (isEnable && isAdded) {
                    viewModel.session.config?.let { config ->
                        if (config.androidForceUpdate == 1) {
                            checkForceUpdate()
                        } else {
                            drawerLayout?.openDrawer(GravityCompat.START, true)
                        }
                    }
                }
            }
        })
    }

    /**
     * Set current location on GoogleMap
     * First check whether GPS is enabled or not
     */
    internal fun setCurrentLocation() {
        gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
            override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                if (location != null) {
                    App.instance.latLng = LatLng(location.latitude, location.longitude)
                }
                if (isEnable && isAdded) {
                    // Posts to the main looper so that map and view calls run on the main thread,
                    // whichever thread delivers the GPS callback.
                    Handler(Looper.getMainLooper()).post {
                        map?.let { googleMap ->
                            location?.let {
                                val latLng = LatLng(it.latitude, it.longitude)
                                if (App.instance.latLng == null) {
                                    val body = JsonObject()
                                    body.addProperty("latitude", latLng.latitude)
                                    body.addProperty("longitude", latLng.longitude)
                                    // The configuration request is sent with the coordinates just
                                    // read and is observed for as long as the view lives.
                                    val call = meldalinApi.userConfigurationAsync(body)
                                    viewModel.getAppConfiguration(call)
                                        .observe(viewLifecycleOwner, appConfigurationObserver)
                                }
                                App.instance.latLng = latLng
                                viewModel.session.lastLocation = latLng
                                // Either fine or coarse permission is enough. Enabling the
                                // my-location layer without one of them makes the Maps SDK throw a
                                // SecurityException.
                                if (ActivityCompat.checkSelfPermission(
                                        requireContext(),
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                                        requireContext(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    googleMap.isMyLocationEnabled = true
                                    // While the re-centre button shows, the camera is rebuilt with
                                    // tilt 0, which resets any tilt. Otherwise only the target and
                                    // zoom change and the current tilt is kept. Both paths end at
                                    // zoom 16.
                                    if (binding.btnCurrentLocation.isVisible) {
                                        val cameraPosition: CameraPosition =
                                            CameraPosition.Builder().target(latLng)
                                                .tilt(0F).zoom(16F).build()
                                        googleMap.animateCamera(
                                            CameraUpdateFactory.newCameraPosition(
                                                cameraPosition
                                            )
                                        )
                                    } else {
                                        googleMap.animateCamera(
                                            CameraUpdateFactory.newLatLngZoom(
                                                latLng,
                                                16F
                                            )
                                        )
                                    }
                                    // After centring, the button is hidden and the flag records
                                    // that the camera has followed the user's location.
                                    binding.btnCurrentLocation.gone()
                                    isLocationUpdate = true
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Opens the dialog that matches the clicked marker's tag: a vehicle, a custom pin or a station.
     */
    private fun onMarkerClick(marker: Marker) {
        // The marker's tag type selects the dialog. A marker with any other tag, or no tag, does
        // nothing.
        when (val tag = marker.tag) {
            is Vehicle -> {
                // Dialogs are shown only while the fragment has an activity. The same activity is
                // captured for the string lookups in onUnlock.
                val activity = lifecycleActivity?.let { it }
                if (activity != null) {
                    selectedBikeDialogFragment = SelectedBikeDialogFragment.newInstance(tag)
                    selectedBikeDialogFragment?.setListener(object :
                        SelectedBikeDialogFragment.OnListener {
                        override fun onDismiss(vehicle: Vehicle?) {
                            // Clears the flag on dismissal so a later marker click is handled
                            // again.
                            isMarkerClick = false
                        }

                        override fun onReserve(vehicle: Vehicle?) {
                            onReserveVehicle(vehicle)
                        }

                        override fun onRelease(vehicle: Vehicle?) {
                            vehicle?.let {
                                val body = JsonObject()
                                body.addProperty("qrCode", it.qrCode)
                                // Coordinates are optional: with no stored location, the request
                                // carries only the qrCode.
                                App.instance.latLng?.let {
                                    body.addProperty("latitude", it.latitude)
                                    body.addProperty("longitude", it.longitude)
                                }
                                userRideCancelReserve(body, vehicle)
                            }
                        }

                        override fun onUnlock(vehicle: Vehicle?) {
                            // Unlocking needs a session auth with a non-empty token. Without one,
                            // the user is sent to the login flow instead.
                            val auth = viewModel.session.auth
                            if (auth != null && !auth.token.isNullOrEmpty()) {
                                // With the deposit paid, the user confirms first and then goes to
                                // the QR screen, which receives the vehicle's qrCode and the
                                // current payment methods.
                                if (viewModel.session.isDepositPaid) {
                                    val appName = activity.getString(R.string.app_name)
                                    val rideReqMessage =
                                        activity.getString(R.string.ride_req_message)
                                    val dialogCancel = activity.getString(R.string.dialog_cancel)
                                    val homeRide = activity.getString(R.string.home_ride)
                                    onShowDialog(appName, rideReqMessage, dialogCancel, homeRide) {
                                        // Allows state loss so that dismissing after the activity
                                        // has saved its state does not throw.
                                        selectedBikeDialogFragment?.dismissAllowingStateLoss()
                                        vehicle?.let {
                                            val args = Bundle()
                                            args.putString("qrCode", it.qrCode)
                                            args.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                            // The confirmation can fire after the fragment is
                                            // detached, and findNavController would fail then.
                                            if (isAdded) {
                                                findNavController().navigateSafe(R.id.action_mainFragment_to_qrCodeFragment, args)
                                            }
                                        }
                                    }
                                } else {
                                    val config = viewModel.session.config
                                    when {
                                        // Without a config there is no way to choose a deposit
                                        // route, so onUnlock ends without feedback.
                                        config == null -> return
                                        // Payment type 3 collects the deposit on a web page. With
                                        // an empty or missing redirect URL, nothing happens.
                                        config.paymentType == 3 -> {
                                            val thirdPartyPaymentRedirectUrl =
                                                config.thirdPartyPaymentRedirectUrl
                                            if (thirdPartyPaymentRedirectUrl != null && thirdPartyPaymentRedirectUrl.isNotEmpty()) {
                                                val amount =
                                                    viewModel.session.walletData?.walletDetails?.rawDeposit?.toFloat()
                                                        ?: 0F
                                                // The deposit is sent in hundredths, truncated to an
                                                // integer: a rawDeposit of 12.5 gives amount=1250. A
                                                // missing wallet or deposit sends 0. The session
                                                // token has its double quotes stripped before it
                                                // goes into userInfo. The redirect URL is joined
                                                // directly with "userInfo=", so it must already end
                                                // in a query separator.
                                                val url =
                                                    "${thirdPartyPaymentRedirectUrl}userInfo=${
                                                        viewModel.session.token.replace(
                                                            "\"",
                                                            ""
                                                        )
                                                    }&amount=${(amount * 100).toInt()}"
                                                val bundle = bundleOf(
                                                    "title" to activity.getString(R.string.payment_title),
                                                    "url" to url
                                                )
                                                findNavController().navigateSafe(
                                                    R.id.action_mainFragment_to_webFragment,
                                                    bundle
                                                )
                                            }
                                        }
                                        else -> {
                                            // Every other payment type goes through PreAuthDialog
                                            // with type 0, attached to the child fragment manager.
                                            if (lifecycleActivity == null) {
                                                return
                                            }
                                            preAuthDialog = PreAuthDialog.newInstance()
                                            preAuthDialog?.setMeldalinApp(meldalinApp)
                                            preAuthDialog?.setSession(viewModel.session)
                                            preAuthDialog?.setType(0)
                                            preAuthDialog?.setListener(createPreAuthListener(this@MainFragment, vehicle))
                                            if (preAuthDialog == null) {
                                                return
                                            }
                                            // Allows state loss so that adding the dialog after
                                            // the state is saved does not throw.
                                            childFragmentManager.beginTransaction()
                                                .add(preAuthDialog as Fragment, "PreAuthDialog")
                                                .commitAllowingStateLoss()
                                        }
                                    }
                                }
                            } else {
                                if (isAdded) {
                                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
                                }
                            }
                        }

                        override fun onRing(vehicle: Vehicle?) {
                            // Ringing needs the same auth check as unlocking. Without a token, the
                            // user goes to login.
                            val auth = viewModel.session.auth
                            if (auth != null && !auth.token.isNullOrEmpty()) {
                                vehicle?.let {
                                    val body = JsonObject()
                                    body.addProperty("qrCode", it.qrCode)
                                    App.instance.latLng?.let {
                                        body.addProperty("latitude", it.latitude)
                                        body.addProperty("longitude", it.longitude)
                                    }
                                    userRideAlarm(body)
                                }
                            } else {
                                if (isAdded) {
                                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
                                }
                            }
                        }
                    })
                    selectedBikeDialogFragment?.showDialog(activity)
                }
            }
            is CustomPin -> {
                lifecycleActivity?.let {
                    val parkingAndServiceAreaDialogFragment: ShowParkingAndServiceAreaDialogFragment =
                        ShowParkingAndServiceAreaDialogFragment.newInstance()
                    parkingAndServiceAreaDialogFragment.setData(tag.name, tag.description)
                    parkingAndServiceAreaDialogFragment.setListener(object : ShowParkingAndServiceAreaDialogFragment.OnListener {
                        override fun onDismiss() {
                            isMarkerClick = false
                        }
                    })
                    parkingAndServiceAreaDialogFragment.showDialog(it)
                }
            }
            is Station -> {
                lifecycleActivity?.let {
                    // Each station click replaces the dialog reference. onDismiss clears it so a
                    // closed dialog is not kept.
                    dockingDialog = DockingDialog.newInstance()
                    dockingDialog?.setStation(tag)
                    dockingDialog?.setSession(viewModel.session)
                    dockingDialog?.setListener(object : DockingDialog.OnListener {
                        override fun onReserve(vehicle: Vehicle?) {
                            onReserveVehicle(vehicle)
                        }

                        override fun onRelease(vehicle: Vehicle?) {
                            vehicle?.let {
                                val body = JsonObject()
                                body.addProperty("qrCode", it.qrCode)
                                App.instance.latLng?.let {
                                    body.addProperty("latitude", it.latitude)
                                    body.addProperty("longitude", it.longitude)
                                }
                                userRideCancelReserve(body, vehicle)
                            }
                        }

                        override fun onRing(vehicle: Vehicle?) {
                            val auth = viewModel.session.auth
                            if (auth != null && !auth.token.isNullOrEmpty()) {
                                vehicle?.let {
                                    val body = JsonObject()
                                    body.addProperty("qrCode", it.qrCode)
                                    App.instance.latLng?.let {
                                        body.addProperty("latitude", it.latitude)
                                        body.addProperty("longitude", it.longitude)
                                    }
                                    userRideAlarm(body)
                                }
                            } else {
                                if (isAdded) {
                                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
                                }
                            }
                        }

                        override fun onDismiss() {
                            dockingDialog = null
                        }
                    })
                    // Shown through the child fragment manager under the tag "dockingDialog".
                    dockingDialog?.show(childFragmentManager, "dockingDialog")
                }
            }
        }
    }

    internal fun onReserve(vehicle: Vehicle?) {
        // A null vehicle or a null price counts as 0. Only a positive reservation price asks for
        // confirmation. Otherwise the reservation is sent directly, and a null vehicle sends
        // nothing.
        if ((vehicle?.rawReservationPrice ?: 0.0) > 0) {
            val appName = getString(R.string.app_name)
            // reservationPrice is the text shown in the alert. The numeric check above uses
            // rawReservationPrice.
            val reservePrice = vehicle?.reservationPrice ?: ""
            val alertMessage = getString(R.string.reserve_alert, reservePrice)
            val dialogNegative = getString(R.string.dialog_cancel)
            val dialogPositive = getString(R.string.home_reserve)
            onShowDialog(appName, alertMessage, dialogNegative, dialogPositive) { onReserveClick(vehicle, this, it) }
        } else {
            vehicle?.let {
                val body = JsonObject()
                body.addProperty("qrCode", it.qrCode)
                App.instance.latLng?.let {
                    body.addProperty("latitude", it.latitude)
                    body.addProperty("longitude", it.longitude)
                }
                userRideReserve(body, vehicle)
            }
        }
    }

}
