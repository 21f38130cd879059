package com.meldalin.ui.main

import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController
import com.bugfender.sdk.Bugfender
import com.bumptech.glide.RequestManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.Parking
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.ServiceArea
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.location.GPSHelper
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.dialog.ShowParkingAndServiceAreaDialogFragment

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(),
    MainNavigator,
    NavigationView.OnNavigationItemSelectedListener,
    OnMapReadyCallback {

    private lateinit var binding: FragmentMainBinding
    private var isAttached: Boolean = false

    private var drawerLayout: DrawerLayout? = null // DrawerLayout for navigation drawer

    private var map: GoogleMap? = null

    private var preAuthDialog: PreAuthDialog? = null

    private var requestManager: RequestManager? = null

    private var isRideCheckout: Boolean = false
    private var vehicleCheckout: Vehicle? = null

    private lateinit var cvvAuthorizationActivityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * The tag's type decides which dialog data is shown; Parking is checked before ServiceArea,
     * and shapes with any other tag are ignored.
     */
    private fun onPolygonTapped(polygon: Polygon) = if (polygon.tag is Parking) {
        (polygon.tag as Parking).apply {
            lifecycleActivity?.let { activity ->
                ShowParkingAndServiceAreaDialogFragment.newInstance().apply {
                    setData(name, description)
                }.showDialog(activity)
            }
        }
    } else if (polygon.tag is ServiceArea) {
        (polygon.tag as ServiceArea).apply {
            lifecycleActivity?.let { activity ->
                ShowParkingAndServiceAreaDialogFragment.newInstance().apply {
                    setData(name, description)
                }.showDialog(activity)
            }
        }
    } else {

    }

    /**
     * Circles follow the same tag rules as polygons.
     */
    private fun onCircleTapped(circle: Circle) = if (circle.tag is Parking) {
        (circle.tag as Parking).apply {
            lifecycleActivity?.let { activity ->
                ShowParkingAndServiceAreaDialogFragment.newInstance().apply {
                    setData(name, description)
                }.showDialog(activity)
            }
        }
    } else if (circle.tag is ServiceArea) {
        (circle.tag as ServiceArea).apply {
            lifecycleActivity?.let { activity ->
                ShowParkingAndServiceAreaDialogFragment.newInstance().apply {
                    setData(name, description)
                }.showDialog(activity)
            }
        }
    } else {

    }

    private fun handleZoneResult(result: com.meldalin.sdk.extensions.Result<*>) {
        when (result) {
            is com.meldalin.sdk.extensions.Result.Success<*> -> {
                // The cast is unchecked; a Success must carry a BaseResponse of MarkerData, and
                // the element type is not verified at this point because of generic erasure.
                val response = result.data as BaseResponse<MarkerData>
                if (response.code == 200) {
                    // Responses that arrive after the fragment is detached are dropped instead of
                    // touching the map; map itself may still be null when passed on.
                    if (isAttached && isAdded) requestManager?.let {
                        viewModel.addZoneIntoMap(
                            it,
                            map,
                            response.data
                        )
                    }
                } else {
                    Bugfender.d("MarkerData", response.message)
                }
            }
            is com.meldalin.sdk.extensions.Result.Failure -> {
                // A Failure with no exception is not logged at all.
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    private fun handleVehicleResult(result: com.meldalin.sdk.extensions.Result<*>) {
        when (result) {
            is com.meldalin.sdk.extensions.Result.Success<*> -> {
                val response = result.data as BaseResponse<MarkerData>
                if (response.code == 200) {
                    if (isAttached && isAdded) requestManager?.let {
                        viewModel.addVehicleIntoMap(
                            it,
                            map,
                            response.data
                        )
                    }
                } else {
                    Bugfender.d("MarkerData", response.message)
                }
            }
            is com.meldalin.sdk.extensions.Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    private fun handleGeofenceResult(result: com.meldalin.sdk.extensions.Result<*>) {
        when (result) {
            is com.meldalin.sdk.extensions.Result.Success<*> -> {
                val response = result.data as BaseResponse<MarkerData>
                if (response.code == 200) {
                    if (isAttached && isAdded) requestManager?.let {
                        viewModel.addGeofenceIntoMap(
                            it,
                            map,
                            response.data
                        )
                    }
                } else {
                    Bugfender.d("MarkerData", response.message)
                }
            }
            is com.meldalin.sdk.extensions.Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    private fun handleStationResult(result: com.meldalin.sdk.extensions.Result<*>) {
        when (result) {
            is com.meldalin.sdk.extensions.Result.Success<*> -> {
                val response = result.data as BaseResponse<MarkerData>
                if (response.code == 200) {
                    if (isAttached && isAdded) requestManager?.let {
                        viewModel.addStationIntoMap(
                            it,
                            map,
                            response.data
                        )
                    }
                } else {
                    Bugfender.d("MarkerData", response.message)
                }
            }
            is com.meldalin.sdk.extensions.Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    override fun onUnlockHandle() {
        // handling unlock button press in main fragment, check GPS connection and session
        if (isAdded) {
            gpsHelper.checkGpsStatus(this@MainFragment, object : GPSHelper.GPSCallback {
                override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                    location?.let {
                        // The last location is cached app-wide even when GPS turns out to be
                        // disabled.
                        App.getInstance().latLng = LatLng(it.latitude, it.longitude)
                    }
                    if (isEnable) {
                        // The GPS callback is asynchronous, so the fragment is checked again
                        // before it touches the view model or navigation.
                        if (isAdded) {
                            // Without a loaded config the tap does nothing; a forced update takes
                            // precedence over both the wallet check and login.
                            viewModel.session.config?.let { config ->
                                if (config.androidForceUpdate == 1) {
                                    checkForceUpdate()
                                } else {
                                    if (viewModel.session.auth?.token?.isNotEmpty() == true) {
                                        // The scan button stays disabled while the wallet loads
                                        // and is enabled again by onUserWalletSuccess (only if
                                        // still added) or by onErrorHandle, so repeated taps
                                        // cannot start parallel wallet requests.
                                        disable(binding.btnScan)
                                        getUserWallet(true)
                                    } else {
                                        findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onErrorHandle(message: String) {
        enable(binding.btnScan)
        handleError(message)
    }

    /**
     * A forced update blocks centring on the current location, and nothing happens until the
     * config is loaded.
     */
    override fun onCurrentLocationHandle() {
        viewModel.session.config?.let { config ->
            if (config.androidForceUpdate == 1) {
                checkForceUpdate()
            } else {
                setCurrentLocation()
            }
        }
    }

    override fun onLogoutHandle() {
        // The drawer and the string resources need an attached fragment.
        if (!isAdded) return

        // Close the drawer
        drawerLayout?.closeDrawer(GravityCompat.START)

        // Prepare strings for the dialog
        val title = getString(R.string.app_name)
        val message = getString(R.string.are_you_sure_you_want_to_sign_out)
        // The positive slot carries the "no" label and the negative slot carries the sign-out
        // label.
        val positiveButton = getString(R.string.dialog_no)
        val negativeButton = getString(R.string.main_sign_out)

        // Show confirmation dialog
        onShowDialog(title, message, positiveButton, negativeButton) {
            // Perform logout actions
            viewModel.session.logout()
            meldalinApp.logout()

            // Refresh the screen after logout
            onResume()
        }
    }

    override fun onUserWalletSuccess() {
        if (isAdded) {
            enable(binding.btnScan)
            if (viewModel.session.isDepositPaid) {
                // User already paid deposit amount
                findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToQrCodeFragment())
            } else {
                // Deposit amount not paid.
                // Preparing amount for Pre-Authorization.
                viewModel.session.config?.let { config ->
                    // Payment type 3 opens the third-party payment page
                    if (config.paymentType == 3) {
                        // With an empty or null redirect URL nothing happens here; the scan button
                        // has already been re-enabled, so the tap simply has no visible effect.
                        if (!config.thirdPartyPaymentRedirectUrl.isNullOrEmpty()) {
                            val data = viewModel.session.walletData
                            val deposit: Float =
                                (data?.walletDetails?.rawDeposit ?: 0.0).toFloat()
                            val stringUrl =
                                "${config.thirdPartyPaymentRedirectUrl}${"userInfo=${viewModel.session.token.replace("\"", "")}&amount=${(deposit * 100).toInt()}"}"
                            val bundle = Bundle()
                            bundle.putString("title", getString(R.string.payment_title))
                            bundle.putString("url", stringUrl)
                            findNavController().navigateSafe(
                                R.id.action_mainFragment_to_webFragment,
                                bundle
                            )
                        }
                    } else {
                        // Show the pre-authorization dialog to pay the deposit
                        lifecycleActivity?.let {
                            // Each call replaces the previous dialog reference; the earlier dialog
                            // is not dismissed here.
                            preAuthDialog = PreAuthDialog.newInstance().apply {
                                setMeldalinApp(this@MainFragment.meldalinApp)
                                setSession(this@MainFragment.viewModel.session)
                                // Type 0 matches the "type" extra passed to the CVV screen for the
                                // same deposit flow.
                                setType(0)
                                setListener(object : PreAuthDialog.OnListener {
                                    override fun onPayDeposit(paymentMethod: PaymentMethod?) {
                                        paymentMethod?.let { method ->
                                            when {
                                                // Methods are matched on fixed id strings first;
                                                // customerId "Checkout" is only checked when no id
                                                // matched, and any other method is charged directly
                                                // by its id as paymentMethodId.
                                                method.id == "BanContact123" -> onBanContact()
                                                method.id == "IdealPayment123" -> onSelectBank()
                                                method.id == "GooglePay" -> {
                                                    presentGooglePayLauncher(true, null)
                                                }

                                                method.customerId == "Checkout" -> {
                                                    // Marks this checkout as a deposit payment with no
                                                    // vehicle attached.
                                                    isRideCheckout = true
                                                    vehicleCheckout = null
                                                    // This bundle is only used when CVV entry is
                                                    // required.
                                                    val data = Bundle().apply {
                                                        putBoolean("isCheckoutPayment", true)
                                                        putString(
                                                            "checkoutSourceId",
                                                            method.id
                                                        )
                                                        putInt("type", 0)
                                                    }
                                                    this@MainFragment.viewModel.session.config?.let {
                                                        // Any value other than 1 charges the saved checkout
                                                        // source directly; 1 routes through
                                                        // CVVAuthorizationActivity with the bundle above.
                                                        if (it.isCheckoutCvvRequired != 1) {
                                                            val user = JsonObject().apply {
                                                                addProperty(
                                                                    "isCheckoutPayment",
                                                                    true
                                                                )
                                                                addProperty(
                                                                    "checkoutSourceId",
                                                                    method.id
                                                                )
                                                            }

                                                            this@MainFragment.viewModel.userAddDepositMoney(
                                                                json =  user, isPreAuthPayment = true
                                                            )
                                                        } else {
                                                            val intent = Intent(
                                                                this@MainFragment.requireContext(),
                                                                CVVAuthorizationActivity::class.java
                                                            ).putExtras(data)
                                                            cvvAuthorizationActivityResultLauncher.launch(
                                                                intent
                                                            )
                                                        }
                                                    }
                                                }

                                                else -> {
                                                    val user = JsonObject().apply {
                                                        addProperty(
                                                            "paymentMethodId",
                                                            method.id
                                                        )
                                                    }
                                                    this@MainFragment.viewModel.userAddDepositMoney(
                                                        json =  user, isPreAuthPayment = true
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    override fun onSelectBank() {
                                        // A fresh LiveData replaces the app-wide one on every
                                        // call, so observers left on the previous instance never
                                        // get this selection. The observer is registered before
                                        // navigating to the bank screen so the choice made there
                                        // reaches it, and it is bound to the view lifecycle so it
                                        // stops when this view is destroyed.
                                        App.getInstance().selectedBankName = MutableLiveData()
                                        App.getInstance().selectedBankName?.observe(
                                            this@MainFragment.viewLifecycleOwner
                                        ) { selectedBank ->
                                            onPayViaIdealPayment(
                                                0,
                                                selectedBank = selectedBank
                                            )
                                        }
                                        this@MainFragment.findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToBankFragment())
                                    }

                                    // The type argument is not used; deposits always go through
                                    // the iDEAL path with the chosen bank.
                                    override fun onPayViaIdealPayment(
                                        type: Int,
                                        selectedBank: BankName
                                    ) {
                                        onPayDepositViaIdealPayment(
                                            selectedBank, null, true
                                        )
                                    }

                                    override fun onPayViaYanDex() {
                                        onPayDepositViaYandex(
                                            null,
                                            true
                                        )
                                    }

                                    override fun onBanContact() {
                                        val user = JsonObject().apply {
                                            addProperty("isBancontactPayment", true)
                                        }
                                        this@MainFragment.viewModel.userAddDepositMoney(
                                            json =  user, isPreAuthPayment = true
                                        )
                                    }

                                    override fun onDismiss() {

                                    }

                                    override fun onAddMoney(paymentMethod: PaymentMethod?) {

                                    }

                                    override fun onPayPromo(paymentMethod: PaymentMethod?) {

                                    }
                                })
                            }
                            preAuthDialog?.let {
                                // commitAllowingStateLoss avoids an exception if the state was
                                // already saved, at the cost of the dialog not being restored
                                // afterwards.
                                childFragmentManager.beginTransaction().add(it, "PreAuthDialog")
                                    .commitAllowingStateLoss()
                            }
                        }
                    }
                }
            }
        }
    }
}
