/*
 * Runs the home map screen of a vehicle-sharing app. It shows vehicles, zones, geofences and
 * stations on a Google map and lets the user reserve, ring, release or unlock a vehicle. Before a
 * ride or a reservation it collects a deposit through Stripe, Google Pay, iDEAL, Bancontact,
 * Checkout, the YooMoney checkout or a third-party web page. Location fixes from the shared
 * MeldalinApp trigger configuration, geofence and station requests, and camera idle events trigger
 * vehicle and zone requests; each reply is stored in MainViewModel and drawn once the map is
 * ready. Session state on the view model (auth, config, walletData, isDepositPaid) decides at each
 * step whether to log in, pay the deposit or go straight to the QR scan screen. Payment results
 * return later through activity-result launchers, so the ride-or-reserve context is kept in fields
 * until then, and onDepositPaidSuccess branches on the provider chosen in onUserConfigSuccess.
 */
package com.meldalin.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.bugfender.sdk.Bugfender
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.BR
import com.meldalin.BuildConfig
import com.meldalin.R
import com.meldalin.adapter.BannerAdapter
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.Auth
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BannerDetail
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.CustomPin
import com.meldalin.sdk.api.response.LiveRide
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.Parking
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.RideData
import com.meldalin.sdk.api.response.RidePreAuth
import com.meldalin.sdk.api.response.RidesData
import com.meldalin.sdk.api.response.ServiceArea
import com.meldalin.sdk.api.response.Station
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.VehicleInfo
import com.meldalin.sdk.api.response.VeriffRes
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.observeOnce
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.location.GPSHelper
import com.meldalin.sdk.location.LocationService
import com.meldalin.sdk.view.applyClickShrink
import com.meldalin.ui.checkout.AddCheckoutPaymentActivity
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.ConfigErrorDialog
import com.meldalin.ui.dialog.DockingDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.dialog.SelectedBikeDialogFragment
import com.meldalin.ui.dialog.ShowParkingAndServiceAreaDialogFragment
import com.meldalin.ui.howtoride.HowToRideActivity
import com.meldalin.ui.wallet.WalletFragment
import com.meldalin.utils.AppConstant
import com.meldalin.utils.Constant
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.RideCacheData
import com.meldalin.utils.StripeHelper
import com.meldalin.utils.ViewModelProviderFactory
import com.stripe.android.googlepaylauncher.GooglePayEnvironment
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import com.veriff.VeriffBranding
import com.veriff.VeriffConfiguration
import com.veriff.VeriffResult
import com.veriff.VeriffSdk
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Currency
import kotlin.Pair
import kotlinx.coroutines.Deferred
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import retrofit2.Response
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod
import timber.log.Timber

/**
 * The fragment is the MainNavigator that onCreate registers with the view model, which is why
 * callbacks such as onDepositPaidSuccess, onUserConfigSuccess and onRideReserveSuccess are
 * overrides here. It is also the map-ready callback for the child SupportMapFragment and the item
 * listener of the drawer's NavigationView, so map setup, menu navigation and view-model results
 * all come back to this class.
 */
class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Looked up in onViewCreated from the child fragment manager under R.id.map; its getMapAsync
     * call is what eventually delivers onMapReady.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * Stays null until onMapReady runs while the fragment is added. Every marker and zone handler
     * checks it first, so a reply that arrives earlier is only stored in the view model and
     * appears when the next reply of that kind is drawn.
     */
    private var map: GoogleMap? = null
    /**
     * Assigned from viewDataBinding at the start of onViewCreated. Observers and click handlers
     * that touch views are registered after that assignment, so they never see it uninitialised.
     */
    private lateinit var binding: FragmentMainBinding
    private var drawerLayout: DrawerLayout? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Set when a station marker is tapped and cleared in its onDismiss. Reservation results update
     * this dialog first, but only while its dialog window is showing.
     */
    private var dockingDialog: DockingDialog? = null
    /**
     * Holds the most recently created deposit dialog. onActivityResult forwards unclaimed results
     * to it, and a new dialog replaces the reference each time a deposit is requested.
     */
    private var preAuthDialog: PreAuthDialog? = null
    /**
     * Replaced on every vehicle marker tap. Reserve and release results update it when the docking
     * dialog is not showing, and the unlock confirmation dismisses it before opening the scan
     * screen.
     */
    private var selectedBikeDialogFragment: SelectedBikeDialogFragment? = null
    /**
     * Confirms a Stripe PaymentIntent with Google Pay. Like the launcher below, it is created only
     * inside the payment-init success callback in onViewCreated, so it stays null when that init
     * fails.
     */
    private var googlePayLauncher: GooglePayLauncher? = null
    /**
     * Collects a Google Pay payment method without charging. presentGooglePayLauncher does nothing
     * while it is null.
     */
    private var googlePayPaymentMethodLauncher: GooglePayPaymentMethodLauncher? = null
    /**
     * Mirrors onAttach and onDetach: true between the two calls.
     */
    private var isAttached = false
    /**
     * Set on every marker tap and cleared when a vehicle, custom-pin or docking dialog is
     * dismissed. While it is true the camera idle listener skips vehicle and zone requests, so
     * moving the map behind an open marker dialog does not reload markers.
     */
    private var isMarkerClick = false
    /**
     * Written by onGooglePayReady. Both Google Pay launchers report into it, so the last status
     * reported wins. When it is false, presentGooglePayLauncher shows the payment-issue dialog
     * instead of opening Google Pay.
     */
    private var isGooglePayAvailable = false
    /**
     * At most one configuration-error dialog exists at a time: onUserConfigFail creates it only
     * while this is null, and onUserConfigSuccess dismisses it and sets it back to null.
     */
    private var configAlert: ConfigErrorDialog? = null
    /**
     * Becomes true once setCurrentLocation has centred the map with a location permission granted.
     * Until then the camera idle listener sends no vehicle or zone requests.
     */
    private var isLocationUpdate = false
    /**
     * Glide request manager tied to the host activity, created in onViewCreated once
     * lifecycleActivity is available.
     */
    private var requestManager: RequestManager? = null
    /**
     * Built in onViewCreated with the primary colour and launcher icon. Every Veriff launch reuses
     * it, and those launches happen only after the view exists.
     */
    private lateinit var veriffBranding: VeriffBranding
    /**
     * Last response passed to onCheckVeriffUserSuccess. Its session token is what opens the Veriff
     * SDK.
     */
    private var veriffRes: VeriffRes? = null
    /**
     * Vehicle for the Checkout card flow. It is null in the start-ride flow and set to the tapped
     * vehicle in the reserve flow; after a successful Checkout or CVV result the reserve branch
     * passes it to onReserve.
     */
    var vehicleCheckout: Vehicle? = null
    /**
     * True when the Checkout payment started from the start-ride button and false when it started
     * from a vehicle reservation. The Checkout and CVV result handlers use it to pick between the
     * "ride now" prompt and the reservation.
     */
    var isRideCheckout: Boolean = false
    private var lastClickTime: Long = 0
    private lateinit var googleMap: GoogleMap

    /**
     * Koin-injected factory; the view model below is built through it.
     */
    private val factory: ViewModelProviderFactory by inject()

    /**
     * Created on first access through ViewModelProvider with the injected factory, so it is scoped
     * to this fragment and survives configuration changes. The first access is setNavigator in
     * onCreate.
     */
    override val viewModel: MainViewModel by lazy {
        ViewModelProvider(
            this, factory
        ).get(
            MainViewModel::class.java
        )
    }

    /**
     * BaseFragment binds the view model to this generated data-binding variable of the layout.
     */
    override val bindingVariable: Int by lazy { BR.viewModel }

    override val layoutId: Int by lazy { R.layout.fragment_main }

    override val isStatusBar: Boolean by lazy { true }

    /**
     * Lazy because requireActivity throws before the fragment is attached. Every GPS check and
     * permission result below goes through this one instance.
     */
    private val gpsHelper by lazy { GPSHelper(requireActivity(), 1) }
    private var isFirstTime = true
    /**
     * Lazy for the same reason: it needs the attached activity.
     */
    private val stripeHelper: StripeHelper by lazy { StripeHelper(requireActivity()) }
    /**
     * Payment provider label chosen in onUserConfigSuccess from config.paymentType: 2 is "Yandex",
     * 3 "ThirdParty", 4 "Checkout", and any other value "Stripe". onDepositPaidSuccess branches on
     * it, and it stays "Stripe" until a configuration has arrived.
     */
    private var type = "Stripe"
    /**
     * Filled by the meldalinApp.paymentMethod observer that onUserConfigSuccess registers for
     * logged-in users. It is passed to the QR screen in every scan bundle, where it may still be
     * null if no payment methods have arrived yet.
     */
    var paymentMethodsList: ArrayList<PaymentMethod>? = null

    /**
     * The first value shows or hides the current-location button. Either value, when true,
     * switches the map focus type to "1", which moves the map to the current location. When both
     * are false, the GPS status is checked first.
     */
    private val pairObserver: Observer<Pair<Boolean, Boolean>> =
        Observer<Pair<Boolean, Boolean>> { pair ->
            Timber.d("Permission Status: ${pair.first}")
            Timber.d("Dialog Status: ${pair.second}")
            if (pair.first) {
                binding.btnCurrentLocation.visible()
            } else {
                binding.btnCurrentLocation.gone()
            }

            // When neither flag is set the GPS status is checked first; otherwise the map moves to the current location.
            if (pair.first || pair.second) {
                setMapFocusType("1")
            } else {
                // When the GPS check reports a provider error, the permission dialog is shown.
                // Reports that GPS is on or off, and a cancel by the user, are ignored here.
                gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
                    override fun onProvideError(error: String?) {
                        gpsHelper.showPermissionDialog(this@MainFragment)
                    }

                    override fun onGpsSettingStatus(enabled: Boolean) {
                    }

                    override fun onGpsAlertCanceledByUser() {
                    }
                })
            }
        }
    /**
     * Ride-or-reserve flag and vehicle for the Yandex deposit. onPayDepositViaYandex stores them
     * because the tokenize result and the 3-D Secure result arrive later, in
     * yandexTokenizeCallback and yandex3dSecureCallback.
     */
    private var isRideYandex = false
    /**
     * Same role for Google Pay: presentGooglePayLauncher stores the flag and vehicle, and both
     * onGooglePayResult overloads read them. Cancel, failure and the navigation branches reset the
     * flag to false.
     */
    private var isRideGPay = false
    private var vehicleYandex: Vehicle? = null
    private var vehicleGPay: Vehicle? = null
    private val meldalinApp: MeldalinApp by inject()
    private val meldalinApi: MeldalinApi by inject()
    /**
     * True only between a captured Google Pay payment method and the next deposit reply. While it
     * is true, onDepositPaidSuccess confirms a "requires_confirmation" intent with
     * googlePayLauncher instead of the Stripe helper. It is null until the first Google Pay
     * attempt.
     */
    private var googlePayPaymentMethod: Boolean? = null

    /**
     * Observers are kept as fields so the same instance is reused each time; LiveData ignores a
     * repeat registration of the same observer for the same owner, so no duplicate callbacks are
     * delivered.
     *
     * A failure shows the exception message only when it is non-null. Otherwise nothing is shown.
     */
    private val userProfileObserver: Observer<Result<BaseResponse<ProfileDetails>>> =
        Observer<Result<BaseResponse<ProfileDetails>>> { result ->
            if (result is Result.Success) {
                // The profile is handed to the view model before any flag is derived from it, so
                // onGetUserProfileSuccess sees the new profile.
                val userProfile = result.data.data
                viewModel.setUserProfile(userProfile)

                // Comparing with true treats a missing autoClockOnWalkStart as false.
                val autoClockOnWalkStart = userProfile.autoClockOnWalkStart == true
                if (userProfile.isVerif && autoClockOnWalkStart) {
                    // A verified user who has auto-clock enabled is treated as having paid the
                    // deposit locally, so later unlock and reserve flows skip the deposit dialog.
                    // The wallet fetch in getUserWallet can set the flag again from the server.
                    viewModel.session.isDepositPaid = true
                }
                // Runs only after the profile and deposit flag are updated.
                viewModel.onGetUserProfileSuccess()
            } else if (result is Result.Failure) {
                result.exception.localizedMessage?.also(::handleError)
            }
        }

    /**
     * Loading shows the spinner and every other state hides it. Error opens the retry dialog
     * directly. Failure goes through onAppConfigurationResult, which opens that dialog only when
     * the failure carries an exception.
     */
    private val appConfigurationObserver: Observer<Result<BaseResponse<Config>>> =
        Observer { result ->
            when (result) {
                is Result.Loading -> {
                    showLoading()
                }

                is Result.Success -> {
                    hideLoading()
                    onAppConfigurationResult(result)
                }

                is Result.Error -> {
                    //error
                    hideLoading()
                    // Error states open the same non-cancelable retry dialog as a failed
                    // configuration reply.
                    onUserConfigFail()
                }

                is Result.Failure -> {
                    hideLoading()
                    onAppConfigurationResult(result)
                }
            }
        }
    /**
     * Thin wrappers around the result handlers further down. The vehicle and zone observers are
     * registered from the camera idle listener, the geofence and station observers from
     * onLocationUpdated, and the live-ride observer from refreshUserData.
     */
    private val checkLiveRideObserver =
        Observer<Result<BaseResponse<LiveRide>>> { onCheckLiveRideResult(it) }
    private val zoneDataObserver =
        Observer<Result<BaseResponse<MarkerData>>> { onGetZonesResult(it) }
    private val vehicleDataObserver =
        Observer<Result<BaseResponse<MarkerData>>> { onGetVehiclesResult(it) }
    private val geofenceDataObserver =
        Observer<Result<BaseResponse<MarkerData>>> { onGetGeofenceResult(it) }
    private val stationDataObserver =
        Observer<Result<BaseResponse<MarkerData>>> { onGetStationResult(it) }

    /**
     * Receives the result of AddCheckoutPaymentActivity, which onDepositPaidSuccess launches for
     * Checkout redirects. Like the other launchers it is registered as a field initializer,
     * because registerForActivityResult must be called before the fragment is created.
     */
    private val checkoutPaymentActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // After a start-ride payment the user confirms twice: first the success message, then
            // the ride request prompt, whose click opens the scan screen.
            if (isRideCheckout) {
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.yandex_success_msg),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                        viewModel.session.isDepositPaid = true
                        onShowDialog(
                            title = getString(R.string.app_name),
                            message = getString(R.string.ride_req_message),
                            okLabel = getString(R.string.dialog_cancel),
                            cancelLabel = getString(R.string.home_ride),
                            onClick = {
                                if (vehicleCheckout != null && vehicleCheckout?.qrCode != null) {
                                    val bundle = Bundle()
                                    bundle.putString("qrCode", vehicleCheckout?.qrCode)
                                    bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                    // The click can come after the fragment has left the screen,
                                    // so navigation is skipped when it is no longer added.
                                    if (isAdded) {
                                        findNavController().navigateSafe(
                                            R.id.action_mainFragment_to_qrCodeFragment,
                                            bundle
                                        )
                                    }
                                } else {
                                    // Without a vehicle QR code the scan screen opens with no
                                    // arguments, and the user scans a code there.
                                    findNavController().navigateSafe(R.id.action_mainFragment_to_qrCodeFragment)
                                }
                            })
                    })
            } else {
                // For a reservation the deposit counts as paid before the dialog appears, not only
                // when OK is tapped; the OK click then reserves vehicleCheckout if one is set.
                viewModel.session.isDepositPaid = true
                onShowDialog(
                    title = "Meldalin",
                    message = getString(R.string.yandex_success_msg),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                        viewModel.session.isDepositPaid = true
                        vehicleCheckout?.let {
                            onReserve(it)
                        }
                    })
            }
        } else {
            onShowDialog(
                title = getString(R.string.app_name),
                message = getString(R.string.there_is_some_issue_with_payment),
                okLabel = getString(R.string.dialog_ok),
                onClick = {
                })
        }
    }

    /**
     * Receives the 3-D Secure result that onDepositPaidSuccess launches for a "pending" deposit.
     * OK follows the same ride or reserve paths as the Checkout launcher, using isRideYandex and
     * vehicleYandex instead.
     */
    private var yandex3dSecureCallback = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // isRideYandex was stored by onPayDepositViaYandex before the tokenize screen
                // opened; it is still set here because nothing resets it between tokenizing and
                // 3-D Secure.
                if (isRideYandex) {
                    onShowDialog(
                        title = getString(R.string.app_name),
                        message = getString(R.string.yandex_success_msg),
                        okLabel = getString(R.string.dialog_ok),
                        onClick = {
                            viewModel.session.isDepositPaid = true
                            onShowDialog(
                                title = getString(R.string.app_name),
                                message = getString(R.string.ride_req_message),
                                okLabel = getString(R.string.dialog_cancel),
                                cancelLabel = getString(R.string.home_ride),
                                onClick = {
                                    if (vehicleYandex != null && vehicleYandex?.qrCode != null) {
                                        val bundle = Bundle()
                                        bundle.putString("qrCode", vehicleYandex?.qrCode)
                                        bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                        if (isAdded) {
                                            findNavController().navigateSafe(
                                                R.id.action_mainFragment_to_qrCodeFragment,
                                                bundle
                                            )
                                        }
                                    } else {
                                        findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToQrCodeFragment())
                                    }
                                })
                        })

                } else {
                    // Reservation path: the deposit flag is set, then the OK click reserves
                    // vehicleYandex. With a null vehicleYandex only the flag changes.
                    viewModel.session.isDepositPaid = true
                    onShowDialog(
                        title = "Meldalin",
                        message = getString(R.string.yandex_success_msg),
                        okLabel = getString(R.string.dialog_ok),
                        onClick = {
                            viewModel.session.isDepositPaid = true
                            vehicleYandex?.let {
                                onReserve(it)
                            }
                        })
                }
            }
            Activity.RESULT_CANCELED -> {
                //user canceled
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.there_is_some_issue_with_payment),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                    })
            }
            1 -> {
                // issue with payment
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.there_is_some_issue_with_payment),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                    })
            }
        }
    }

    /**
     * Receives the result of the YooMoney tokenize screen opened by onPayDepositViaYandex. OK
     * turns the returned payment token into a deposit request; a cancel shows the payment-issue
     * dialog; other result codes do nothing.
     */
    private val yandexTokenizeCallback = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // An OK result must carry intent data: the non-null assertion throws if it does
                // not.
                val tokenization = Checkout.createTokenizationResult(result.data!!)
                val paymentToken = tokenization.paymentToken
                val walletData = viewModel.session.walletData
                // Without cached wallet data no deposit request is sent and no dialog is shown.
                if (walletData != null) {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("paymentToken", paymentToken)
                    jsonObject.addProperty("isIdealPayment", false)
                    jsonObject.addProperty("isYandex", true)
                    // The amount comes from walletDetails.rawDeposit at the moment the result
                    // arrives.
                    jsonObject.addProperty("amount", walletData.walletDetails.rawDeposit)
                    // The arguments line up with onDepositPaidSuccess's parameters (ride flag,
                    // vehicle, QR code, action, token), so the reply can choose between the ride
                    // prompt and the reservation.
                    viewModel.userAddDepositMoney(
                        jsonObject, isRideYandex,
                        vehicleYandex, vehicleYandex?.qrCode, null, null
                    )
                }
            }
            Activity.RESULT_CANCELED -> {
                //user canceled
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.there_is_some_issue_with_payment),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                    })
            }
        }
    }
    /**
     * Receives the Veriff SDK result for both launch paths, the existing-session path in
     * onVeriffCheck and the new-session path in onCheckVeriffUserSuccess.
     */
    private val veriffLaunchIntentCallback: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onVeriffLaunchResult(result)
        }
    /**
     * Public so code outside this class can start the CVV screen with the same result handling.
     * Here it is launched when config.isCheckoutCvvRequired is 1.
     */
    val cvvAuthorizationActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCvvAuthorizationResult(result)
        }

    /**
     * isAttached is set after super.onAttach and cleared before super.onDetach, so it is true only
     * while the fragment has a host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        isAttached = true
    }
    override fun onDetach() {
        isAttached = false
        super.onDetach()
    }

    /**
     * The navigator is set here, before the view and before any request is made, so view-model
     * callbacks always have a target.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setNavigator(this)

    }
    private var bannerAdapter: BannerAdapter?= null

    /**
     * Set-up order matters: the binding comes first, then the drawer, the map request, Veriff
     * branding, menu colours, the cached configuration, click handlers, observers, deep-link
     * arguments, payment init and the force-update check.
     */
    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every later view access in this method reads this field.
        binding = viewDataBinding
        drawerLayout = binding.drawerLayout
        // Both string arguments are accessibility labels for opening and closing the drawer. The
        // toggle is added as a drawer listener and synced so its state matches the drawer.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            requireActivity(), drawerLayout, R.string.app_name, R.string.app_name
        )
        drawerLayout!!.addDrawerListener(actionBarDrawerToggle!!)
        actionBarDrawerToggle?.syncState()
        binding.navigationView.setNavigationItemSelectedListener(this)
        // The layout must contain a SupportMapFragment with this id, or the cast throws.
        // getMapAsync then calls onMapReady once the map is ready.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment?.getMapAsync(this)
        // Branding shared by every Veriff launch: the app's primary colour plus the launcher icon
        // for the toolbar and notifications.
        veriffBranding = VeriffBranding.Builder()
            .themeColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorPrimary
                )
            )
            .toolbarIcon(R.mipmap.ic_launcher)
            .notificationIcon(R.mipmap.ic_launcher)
            .build()

        // For a logged-in session, the Bugfender device is tagged with the user's country code and
        // phone number.
        if (viewModel.session.auth != null) {
            Bugfender.setDeviceString(
                "Mobile Number",
                "${viewModel.session.auth!!.countryCode} ${viewModel.session.auth!!.phoneNumber}"
            )
        }

        // The drawer header divider and background take colours from the view model's menu theme
        // data.
        binding.navigationView.apply {
            getHeaderView(0).apply {
                val headerDivider: View = findViewById(R.id.headerDivider)
                headerDivider.setBackgroundColor(viewModel.getColor(viewModel.menu.separatorColor))
                val navHeader: LinearLayout = findViewById(R.id.navHeader)
                navHeader.setBackgroundColor(viewModel.getColor(viewModel.menu.logoBackgroundView))
            }

        }

        // Menu item text and icons use one colour each, from the same menu theme.
        binding.navigationView.setItemTextColor(ColorStateList.valueOf(viewModel.getColor(viewModel.menu.menuOptionViewTextColor)))
        binding.navigationView.setItemIconTintList(ColorStateList.valueOf(viewModel.getColor(viewModel.menu.menuOptionViewImageTintColor)))

        // Environment marker shown after the version number
        val devVersion = if ("htm" == "meldalin") "D" else "P"

        if ("htm" == "goat") {
            binding.navigationView.menu.findItem(R.id.navSafety).isVisible = true
        }

        // Version line: version label, version name, version code in parentheses, then the
        // environment marker in parentheses.
        binding.txtVersionDetails.text =
            "${getString(R.string.version)} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ($devVersion)"

        // Applies the configuration cached in the session from an earlier run; onUserConfigSuccess
        // applies it again when a fresh one arrives.
        setConfigData()

        binding.btnScan.applyClickShrink()

        binding.btnCurrentLocation.applyClickShrink()
        binding.btnProfile.applyClickShrink()
        binding.btnLogin.applyClickShrink()
        binding.btnRegister.applyClickShrink()

        // Hidden at start. The permission observer shows it when a location permission is
        // reported, and a map gesture shows it again after the user pans away.
        binding.btnCurrentLocation.gone()

        // Debounced clicks keep a double tap from starting two GPS checks or two wallet fetches.
        binding.btnScan.clickWithDebounce { onUnlockHandle() }
        binding.btnCurrentLocation.clickWithDebounce { onCurrentLocationHandle() }
        binding.btnLogin.clickWithDebounce { onLoginHandle() }
        binding.btnRegister.clickWithDebounce { onRegisterHandle() }

        // Glide is bound to the activity. The permission observer uses viewLifecycleOwner, so it
        // is removed when the view is destroyed and registered again if the view is recreated.
        lifecycleActivity?.apply {
            requestManager = Glide.with(this)

            meldalinApp.gpsAndLocationPermissionStatusLiveData.observe(
                viewLifecycleOwner, pairObserver
            )
        }
        // Each location fix asks for the configuration, geofences and stations around it.
        meldalinApp.locationProviderLiveData.observe(viewLifecycleOwner) { location ->
            location?.let { onLocationUpdated(it) }
        }


        // Deep-link or push arguments. A "gaiyoRide" action with a token clears the arguments so
        // the link does not run again when the view is recreated. A plain QR code keeps them, so a
        // recreated view repeats the check. Both are posted to run 500 ms later on the main
        // thread.
        if (arguments != null) {
            val qrCode = arguments!!.getString("qrCode")
            val uuid = arguments!!.getString("uuid")
            val action = arguments!!.getString("action")
            val token = arguments!!.getString("token")
            val email = arguments!!.getString("email")
            val otp = arguments!!.getString("otp")
            if (action == "gaiyoRide" && !token.isNullOrEmpty()) {
                arguments = null
                Handler(Looper.getMainLooper()).postDelayed({
                    onCheckQrCode(qrCode, action, token, uuid)
                }, 500)
            } else if (qrCode != null) {
                Handler(Looper.getMainLooper()).postDelayed({
                    onCheckQrCode(qrCode, action, token, uuid)
                }, 500)
            } else {
                // An email and OTP without a QR code open the login flow with them and no token.
                if (email != null && otp != null) {
                    gotoLoginScreen(email, otp, null)
                }
            }
        }

        // Both Google Pay launchers are created only when payment init succeeds. On failure they
        // stay null and Google Pay stays unavailable.
        meldalinApp.getPaymentMethodInit(
            onPaymentMethodInitSuccess = {
                Log.d("my_tag", "Payment Init Success")
                //Init Google Pay
                val googlePayEnvironment = when ("htm") {
                    "meldalin" -> GooglePayEnvironment.Test
                    else -> {
                        GooglePayEnvironment.Production
                    }
                }

                googlePayPaymentMethodLauncher = GooglePayPaymentMethodLauncher(
                    this,
                    GooglePayPaymentMethodLauncher.Config(
                        environment = googlePayEnvironment,
                        merchantCountryCode = "BE",
                        merchantName = "HTM"),
                    this::onGooglePayReady,
                    this::onGooglePayResult
                )

                googlePayLauncher = GooglePayLauncher(
                    this,
                    GooglePayLauncher.Config(
                        environment = googlePayEnvironment,
                        merchantCountryCode = "BE",
                        merchantName = "HTM"),
                    this::onGooglePayReady,
                    this::onGooglePayResult
                )
            },
            onPaymentMethodInitFailed = { }
        )

        // Uses the cached configuration, so a force update flagged in the last session blocks the
        // screen before any new configuration arrives.
        checkForceUpdate()
    }

    /**
     * Both launchers call this, so the flag holds whichever readiness status was reported last.
     */
    private fun onGooglePayReady(status: Boolean) {
        Log.d("my_tag", "isReady :: $status")
        isGooglePayAvailable = status
    }

    /**
     * Completed sends the captured payment method as a deposit for
     * walletDetails.rawOrganizationDeposit. Canceled and Failed re-enable the scan button that
     * onUnlockHandle disabled, reset the Google Pay flags and show the payment-issue dialog.
     */
    private fun onGooglePayResult(googlePayPaymentMethodLauncher: GooglePayPaymentMethodLauncher.Result) {
        when (googlePayPaymentMethodLauncher) {
            is GooglePayPaymentMethodLauncher.Result.Completed -> {
                // Payment details successfully captured.
                viewModel.session.walletData?.let { wallet ->
                    val jsonObject = JsonObject()
                    // With no cached wallet data the completed result is dropped: nothing is sent
                    // and no dialog is shown.
                    jsonObject.addProperty("amount", wallet.walletDetails.rawOrganizationDeposit)
                    jsonObject.addProperty("paymentMethodId", googlePayPaymentMethodLauncher.paymentMethod.id)
                    // Set before the request so that, if the reply still needs confirmation,
                    // onDepositPaidSuccess routes it to googlePayLauncher.
                    googlePayPaymentMethod = true
                    viewModel.userAddDepositMoney(
                        jsonObject,
                        isRideGPay,
                        vehicleGPay,
                        vehicleGPay?.qrCode,
                        null,null
                    )
                }
            }
            // The cancel object is matched by equality and needs no is-check, unlike the two
            // result classes.
            GooglePayPaymentMethodLauncher.Result.Canceled -> {
                // User cancelled the payment operation.
                binding.btnScan.enable()
                googlePayPaymentMethod = false
                isRideGPay = false
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.there_is_some_issue_with_payment),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = { }
                )
            }
            is GooglePayPaymentMethodLauncher.Result.Failed -> {
                // Operation failed.
                binding.btnScan.enable()
                googlePayPaymentMethod = false
                isRideGPay = false
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.there_is_some_issue_with_payment),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = { }
                )
            }
        }
    }

    /**
     * Result of confirming a PaymentIntent with Google Pay. Completed follows the ride or reserve
     * path chosen when presentGooglePayLauncher stored isRideGPay; Canceled and Failed clean up as
     * in the overload above.
     */
    private fun onGooglePayResult(result: GooglePayLauncher.Result) {
        Log.d("my_tag", "onGooglePayResult : $result")

        when (result) {
            is GooglePayLauncher.Result.Completed -> {
                // Cleared first so the next deposit reply goes through the Stripe helper again
                // unless Google Pay is chosen anew.
                googlePayPaymentMethod = false
                // Ride path: the deposit flag is set only when OK is tapped on the success dialog.
                // A vehicle with a QR code then gets the ride prompt; without one the scan screen
                // opens directly.
                if (isRideGPay) {
                    onShowDialog(
                        getString(R.string.app_name),
                        getString(R.string.yandex_success_msg),
                        getString(R.string.dialog_ok)
                    ) {
                        viewModel.session.isDepositPaid = true
                        if (vehicleGPay?.qrCode != null) {
                            onShowDialog(
                                getString(R.string.app_name),
                                getString(R.string.ride_req_message),
                                getString(R.string.dialog_cancel),
                                getString(R.string.home_ride)
                            ) {
                                val bundle = Bundle().apply {
                                    putString("qrCode", vehicleGPay?.qrCode)
                                    putString("action", null)
                                    putString("token", null)
                                    putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                }
                                if (isAdded) {
                                    // The flag is reset only when navigation actually happens,
                                    // inside the prompt click.
                                    isRideGPay = false
                                    findNavController().navigateSafe(
                                        R.id.action_mainFragment_to_qrCodeFragment,
                                        bundle
                                    )
                                }
                            }
                        } else {
                            isRideGPay = false
                            findNavController().navigateSafe(
                                MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                            )
                        }
                    }

                } else {
                    // Reservation path: the flag is set before the dialog, and the OK click
                    // reserves the stored vehicle and then clears isRideGPay. With no vehicle the
                    // flag is not cleared here.
                    viewModel.session.isDepositPaid = true
                    onShowDialog(
                        getString(R.string.app_name),
                        getString(R.string.yandex_success_msg),
                        getString(R.string.dialog_ok)
                    ) {
                        vehicleGPay?.let {
                            onReserve(it)
                            isRideGPay = false
                        }
                    }
                }
            }

            // Resets both flags and re-enables the scan button so the user can retry.
            GooglePayLauncher.Result.Canceled -> {
                isRideGPay = false
                googlePayPaymentMethod = false
                binding.btnScan.enable()
                onShowDialog(
                    getString(R.string.app_name),
                    getString(R.string.there_is_some_issue_with_payment),
                    getString(R.string.dialog_ok)
                ) {}
            }

            is GooglePayLauncher.Result.Failed -> {
                googlePayPaymentMethod = false
                isRideGPay = false
                binding.btnScan.enable()
                onShowDialog(
                    getString(R.string.app_name),
                    getString(R.string.there_is_some_issue_with_payment),
                    getString(R.string.dialog_ok)
                ) {}
            }
        }
    }

    /**
     * Applies the cached configuration to the drawer, the login buttons and the banners. Each menu
     * flag shows its item when it equals 1 and hides it for any other value; a null flag leaves
     * the item as it was.
     */
    private fun setConfigData() {
        viewModel.session.config?.apply {
            // The private-fleet entry is found by its position (index 5), not by id, so reordering
            // the menu changes which item this toggles.
            showPrivateFleet?.let {
                binding.navigationView.menu.getItem(5).isVisible = (it == 1)
            }

            isKeepAvailable?.let {
                binding.navigationView.menu.findItem(R.id.navKeep).isVisible = (it == 1)
            }

            // The refer entry's title is tinted with the accent colour over its whole length
            // before its visibility is set from the flag.
            isReferFriendEnable?.let {
                val menuItem: MenuItem =
                    binding.navigationView.menu.findItem(R.id.navReferAndEarn)
                val mNewTitle = SpannableString(menuItem.title.toString())
                val yellow: Int =
                    ContextCompat.getColor(requireContext(), R.color.dialog_accent)
                mNewTitle.setSpan(ForegroundColorSpan(yellow), 0, mNewTitle.length, 0)
                menuItem.title = mNewTitle
                menuItem.isVisible = (it == 1)
            }

            // magicLink == 1 hides the register button and lets the login button wrap its content
            // with zero weight, so it no longer takes a weighted share of the row.
            binding.btnRegister.visibility = if (magicLink == 1) View.GONE else View.VISIBLE
            if (magicLink == 1) {
                val params = binding.btnLogin.layoutParams as LinearLayout.LayoutParams
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                params.weight = 0.0f
                binding.btnLogin.layoutParams = params
            }
            //banner
            setBanner(this.bannerDetails)
        }
    }

    /**
     * Shows the banners from the configuration minus those the user closed earlier. Closed banners
     * are kept in session.banner and matched on both bannerId and timestamp. For example, with {id
     * 7, ts 100} closed, an incoming [{7,100},{8,50}] shows only 8, while {7,200} would show
     * again.
     */
    private fun setBanner(bannerList: List<BannerDetail>) {
        //remove closed  banner
        var banners: ArrayList<BannerDetail> = ArrayList()
        val existingBanners = viewModel.session.banner
        // With nothing closed, the incoming list is used as is; the cast needs it to be an
        // ArrayList at runtime.
        if (existingBanners.isNullOrEmpty()) {
            banners = bannerList as ArrayList<BannerDetail>
        } else {
            // Each incoming banner is compared with every closed one, so the work grows with both
            // list sizes.
            for (newBanner in bannerList) {
                val filteredBanners = existingBanners.filter { existingBanner ->
                    existingBanner.bannerId == newBanner.bannerId && existingBanner.timestamp == newBanner.timestamp
                }

                if (filteredBanners.isEmpty()) {
                    banners.add(newBanner)
                }
            }

        }
        // A new adapter is built on each call, including the call made after a banner is closed.
        if (banners.isNotEmpty()) {
            binding.bannerViewPager.visible()
            val context = App.instance.applicationContext
            // The adapter gets the application context, so it holds no reference to the activity.
            bannerAdapter = BannerAdapter(context, viewModel.session)
            bannerAdapter?.setBannerDetailsList(banners)
            bannerAdapter?.setOnItemClickListener(object : BannerAdapter.OnItemClickListener {
                override fun onItemClick(isClose: Boolean, bannerDetail: BannerDetail) {
                    // Closing adds the banner to the session's closed list, hides the pager and
                    // runs setBanner again with the same original list, so the remaining banners
                    // reappear. For example, closing one of two leaves one on screen.
                    if (isClose) {
                        // Starts from the existing closed list, or a new one when it is empty, so
                        // earlier closures are kept.
                        val closedBanners: ArrayList<BannerDetail> =
                            viewModel.session.banner.takeUnless { it.isNullOrEmpty() } ?: ArrayList()
                        binding.bannerViewPager.gone()
                        closedBanners.add(bannerDetail)
                        viewModel.session.banner = closedBanners
                        setBanner(bannerList = bannerList)
                    } else {
                        // A tap opens the web screen only when infoLink is non-null and non-empty;
                        // otherwise it does nothing.
                        if (bannerDetail.infoLink != null) {
                            if (bannerDetail.infoLink?.isNotEmpty() == true) {
                                val bundle = bundleOf(
                                    "title" to bannerDetail.title,
                                    "url" to bannerDetail.infoLink
                                )
                                findNavController().navigateSafe(
                                    R.id.action_mainFragment_to_webFragment,
                                    bundle
                                )
                            }
                        }
                    }

                }

            })

            // Banners are laid out by a vertical LinearLayoutManager.
            binding.bannerViewPager.layoutManager = LinearLayoutManager(lifecycleActivity)
            binding.bannerViewPager.adapter = bannerAdapter
        } else {
            binding.bannerViewPager.gone()
        }
    }

    /**
     * Entry point for a scanned or deep-linked QR code. After the GPS check, a logged-in user goes
     * to the scan screen right away for a "gaiyoRide" with a token or when the deposit is paid.
     * Otherwise the user is sent to the third-party payment page (payment type 3) or the deposit
     * dialog. A guest with a "gaiyoRide" token also goes straight to the scan screen.
     */
    fun onCheckQrCode(
        qrCode: String?,
        action: String?,
        token: String?,
        uuid: String?
    ) {
        gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
            override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                // The GPS fix, if any, becomes the shared position used by reserve, ring and
                // release requests.
                location?.let { App.getInstance().latLng = LatLng(it.latitude, location.longitude) }
                // With GPS off or the fragment gone nothing happens, and the link is not retried.
                if (isEnable && isAdded) {
                    // Logged in means a non-empty auth token.
                    if (viewModel.session.auth?.token?.isNotEmpty() == true && isAdded) {
                        // Listed first so this link type is not held up by the deposit check.
                        if (action != null && action == "gaiyoRide" && !token.isNullOrEmpty()
                        ) {
                            navigateWithScanArguments(
                                R.id.action_mainFragment_to_qrCodeFragment,
                                qrCode,
                                action,
                                token,
                                uuid
                            )
                            return
                        }
                        // Condition to check if deposit paid or not
                        if (viewModel.session.isDepositPaid) {
                            // The uuid argument is passed through only on this paid path and the
                            // "gaiyoRide" path.
                            navigateWithScanArguments(
                                R.id.action_mainFragment_to_qrCodeFragment,
                                qrCode,
                                action,
                                token,
                                uuid
                            )
                        } else {
                            // Without a configuration the trailing elvis returns, and the scan is
                            // dropped.
                            viewModel.session.config?.let { config ->
                                if (config.paymentType == 3) {
                                    val redirectUrl: String? =
                                        config.thirdPartyPaymentRedirectUrl
                                    // Payment type 3 without a redirect URL stops here with no
                                    // message.
                                    if (redirectUrl == null || redirectUrl.isEmpty()) return
                                    // A missing wallet or deposit leaves the balance at 0.0.
                                    var balance = 0.0
                                    // For example, a rawDeposit of 12.5 becomes amount=1250 in the
                                    // URL below.
                                    viewModel.session.walletData?.walletDetails?.rawDeposit?.let { balance = it }
                                    // The session token has its double quotes removed before it is
                                    // appended as userInfo.
                                    val url = redirectUrl + "userInfo=" + viewModel.session.token
                                        .replace("\"", "") + "&amount=" + (balance.toFloat() * 100).toInt()
                                    navigateToWeb(
                                        R.id.action_mainFragment_to_webFragment,
                                        getString(R.string.payment_title), url
                                    )
                                } else {
                                    // Stops when the host activity is gone, since the dialog needs
                                    // a fragment manager tied to it.
                                    if (lifecycleActivity == null) return
                                    preAuthDialog = PreAuthDialog.newInstance()
                                    preAuthDialog?.meldalinApp = meldalinApp
                                    preAuthDialog?.session = viewModel.session
                                    preAuthDialog?.type = PreAuthDialog.TYPE_DEPOSIT
                                    // The listener pays the deposit for this scan and keeps the
                                    // scan arguments except uuid.
                                    preAuthDialog?.listener = MainFragmentPreAuthListener(
                                        this@MainFragment,
                                        qrCode,
                                        action,
                                        token
                                    )
                                    // The nullable field is copied into a local once, so the
                                    // transaction gets a non-null value.
                                    val dialog = preAuthDialog ?: return
                                    val transaction = childFragmentManager.beginTransaction()
                                    transaction.add(dialog, "PreAuthDialog")
                                    // commitAllowingStateLoss lets the dialog be added even after
                                    // the fragment's state was saved; in that case it is not
                                    // restored with that state.
                                    transaction.commitAllowingStateLoss()
                                }
                            } ?: return
                        }
                        return
                    }
                    // Guests reach this point. A "gaiyoRide" link with a token opens the scan
                    // screen without logging in.
                    if (action != null && action == "gaiyoRide" && !token.isNullOrEmpty()) {
                        navigateWithScanArguments(
                            R.id.action_mainFragment_to_qrCodeFragment,
                            qrCode,
                            action,
                            token,
                            uuid
                        )
                        return
                    }
                    if (action != null && action == "gaiyoRide" && !token.isNullOrEmpty()) {
                        val bundle = Bundle()
                        bundle.putString("qrCode", qrCode)
                        bundle.putString("action", action)
                        bundle.putString("token", token)
                        bundle.putString("uuid", uuid)
                        App.getInstance().gaiyoBundle = bundle
                        this@MainFragment.findNavController().navigateSafe(R.id.action_mainFragment_to_loginFlowActivity)
                    }
                }
            }
        })
    }

    /**
     * Builds the scan screen arguments: QR code, action, token and uuid, plus paymentMethodsList,
     * which may be null.
     */
    private fun navigateWithScanArguments(id: Int, qrCode: String?, action: String?, token: String?, uuid: String?) {
        val bundle = Bundle()
        bundle.putString("qrCode", qrCode)
        bundle.putString("action", action)
        bundle.putString("token", token)
        bundle.putString("uuid", uuid)
        bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
        findNavController().navigateSafe(id, bundle)
    }

    /**
     * Opens the in-app web screen with a title and a URL; a null URL is put into the bundle as is.
     */
    private fun navigateToWeb(id: Int, title: String, url: String?) {
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("url", url)
        findNavController().navigateSafe(id, bundle)
    }

    /**
     * Acts only when the fragment is added and config.androidForceUpdate is 1. The dialog cannot
     * be cancelled, and its listener opens the store URL. Marker taps, the location button, the
     * start-ride button and the drawer call this instead of continuing, so with a forced update
     * the user can only update.
     */
    private fun checkForceUpdate() {
        if (isAdded) {
            val config: Config? = viewModel.session.config
            if (config != null && config.androidForceUpdate == 1) {
                val dialog = AlertDialog.newInstance()
                dialog.session = viewModel.session
                dialog.message = config.releaseNoteAndroid
                dialog.okButton = getString(R.string.dialog_update)
                dialog.isCancelable = false
                // The listener gets the same config, whose store URL it reads when the user
                // agrees.
                dialog.onListener = ForceUpdateListener(config, this@MainFragment)
                dialog.show(childFragmentManager, "AlertDialog")
            }
        }
    }

    /**
     * Closes the drawer first and navigates 300 ms later from a runnable posted on the drawer.
     * Returning true marks the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawerLayout?.closeDrawer(GravityCompat.START)
        drawerLayout?.postDelayed({
            when (item.itemId) {
                R.id.navRide -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToRideHistoryFragment())
                }
                R.id.navPayment -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToPaymentWalletFragment())
                }
                R.id.navMyFleets -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToMyFleetsFragment())
                }
                R.id.navReferAndEarn -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToReferAndEarnFragment())
                }
                // The support entry opens the web page when config.supportUrl is set and the
                // tickets screen otherwise. Without a configuration the tap does nothing.
                R.id.navSupport -> {
                    viewModel.session.config?.let { config ->
                        if (config.supportUrl.isNullOrEmpty()) {
                            findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToSupportTicketsFragment())
                        } else {
                            navigateToWeb(
                                R.id.action_mainFragment_to_webFragment,
                                getString(R.string.support_title),
                                config.supportUrl
                            )
                        }
                    }
                }
                R.id.navOffer -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToOffersFragment())
                }
                R.id.navFAQ -> {
                    viewModel.session.config?.let { config ->
                        navigateToWeb(
                            R.id.action_mainFragment_to_webFragment,
                            getString(R.string.faq_title),
                            config.faqUrl
                        )
                    }
                }
                R.id.navKeep -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToKeepFragment())
                }
                R.id.navHowToRide -> {
                    if ("htm" == "meldalin") {
                        val intent = Intent(requireActivity(), HowToRideActivity::class.java)
                        intent.putExtra("isFirstTime", false)
                        startActivity(intent)
                    } else {
                        viewModel.session.config?.let { config ->
                            navigateToWeb(
                                R.id.action_mainFragment_to_webFragment,
                                getString(R.string.how_to_ride_title),
                                config.howToRideUrl
                            )
                        }
                    }
                }
                R.id.navPrivacyPolice -> {
                    viewModel.session.config?.let { config ->
                        navigateToWeb(
                            R.id.action_mainFragment_to_webFragment,
                            getString(R.string.privacy_policy),
                            config.privacyPolicyUrl
                        )
                    }
                }
                R.id.navSafety -> {
                    navigateToWeb(
                        R.id.action_mainFragment_to_webFragment,
                        getString(R.string.menu_safety),
                        "https://www.mobility-operator.example/safety/"
                    )
                }
                R.id.navProfile -> {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToProfileFragment())
                }
            }
        }, 300)
        // The value is returned at once, before the delayed navigation runs.
        return true
    }

    /**
     * Each time the screen returns, the layout is switched between logged-in and guest, user data
     * is refreshed after 400 ms, and the camera jumps to the last known location. A pending
     * third-party payment success is also shown once.
     */
    override fun onResume() {
        super.onResume()
        if (lifecycleActivity == null || !isAdded) return
        // Logged in: the start-ride button and profile are shown and the drawer can be opened.
        if (viewModel.session.auth?.token?.isNotEmpty() == true) {
            binding.btnScan.text = getString(R.string.main_start_ride)
            binding.btnProfile.visible()
            binding.loginLayout.gone()
            binding.btnScan.visible()
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Delayed 400 ms and checked again for isAdded, because the user may leave the screen
            // in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    refreshUserData()
                }
            }, 400)
        } else {
            binding.loginLayout.visible()
            binding.btnScan.gone()
            binding.btnProfile.gone()
            // Guests cannot open the drawer, either by swipe or from code that respects the lock
            // mode.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        // Takes only the next location value and moves the camera without animation, at zoom 16
        // via toCurrentLatLng.
        meldalinApp.locationProviderLiveData.observeOnce { location ->
            location?.let {
                toCurrentLatLng(false, LatLng(it.latitude, location.longitude))
            }
        }
        // WalletFragment leaves this static marker after a third-party payment succeeds. It is
        // reset to an empty string before the dialog, so the message shows once.
        if (!WalletFragment.isThirdPartyPaymentSuccess
                .isNullOrEmpty() && WalletFragment.isThirdPartyPaymentSuccess == "ThirdPartyPaymentSuccess"
        ) {
            WalletFragment.isThirdPartyPaymentSuccess = ""
            onShowDialog(
                getString(R.string.app_name),
                getString(R.string.yandex_success_msg),
                getString(R.string.dialog_ok)
            ) {
                if (R.string.app_type == BuildConfig.SUPPLIER) {
                    checkForceUpdate()
                } else {
                    // In this branch the force-update check runs only when the device SDK is below
                    // config.androidVersion. For example, SDK 30 with androidVersion 33 checks,
                    // while SDK 34 does not. A null androidVersion throws at the non-null
                    // assertion.
                    viewModel.session.config?.let { ver ->
                        if (Build.VERSION.SDK_INT < ver.androidVersion!!) {
                            checkForceUpdate()
                        }
                    }
                }
            }
        }
    }

    private inner class PreAuthListener(
        private val mainFragment: MainFragment,
        private val qrCode: String?,
        private val action: String?,
        private val token: String?
    ) : PreAuthDialog.OnListener {
        override fun onPayNow(transactionId: String?, ridePreAuth: RidePreAuth?) {
            mainFragment.navigateWithScanArguments(
                R.id.action_mainFragment_to_qrCodeFragment, qrCode, action,
                token, transactionId
            )
        }

        override fun onLater() {
            mainFragment.navigateWithScanArguments(R.id.action_mainFragment_to_qrCodeFragment, qrCode, action, token, null)
        }

        override fun callback() {
            if (R.string.app_type == BuildConfig.SUPPLIER) {
                mainFragment.checkForceUpdate()
            } else {
                viewModel.session.config?.let { ver ->
                    if (Build.VERSION.SDK_INT < ver.androidVersion!!) {
                        mainFragment.checkForceUpdate()
                    }
                }
            }
        }
    }

    /**
     * Listener for the force-update dialog in checkForceUpdate. It holds the config it was created
     * with, so the URL comes from the configuration present when the dialog opened.
     */
    private inner class ForceUpdateListener(
        private val config: Config?, private val mainFragment: MainFragment
    ) : AlertDialog.OnListener {
        /**
         * Debug builds open the staging store URL and other builds the live one. The config must
         * be non-null here; checkForceUpdate creates this listener only with a non-null config.
         */
        override fun onYes(alpha: String, payload: String) {
            val url =
                if (BuildConfig.DEBUG) config!!.androidUrlStaging else config!!.androidUrlLive
            mainFragment.onDirect(url)
        }

        override fun onNo() {}
    }

    /**
     * Refresh run from onResume for logged-in users: the wallet without continuing to the unlock
     * flow, the profile, and any live ride, which may move the user to the ride screen.
     */
    private fun refreshUserData() {
        getUserWallet(false)
        // The same observer instance is reused on every refresh.
        viewModel.getUserProfile(meldalinApi.userProfileAsync())
            .observe(viewLifecycleOwner, userProfileObserver)
        // A live ride in the reply leads to onRideLiveSuccess; none leads to onRunningRideFail,
        // which starts the location service.
        viewModel.onCheckLiveRide(meldalinApi.getLiveRideAsync())
            .observe(viewLifecycleOwner, checkLiveRideObserver)

    }


    /**
     * Loads the wallet, stores it with its deposit flag in the session, and when isButtonClick is
     * true continues to onUserWalletSuccess. Multi-currency configurations use the fleet endpoint
     * with App.currencyFleetId, which onAppConfigurationResult sets from the config's
     * defaultFleet.
     */
    private fun getUserWallet(isButtonClick: Boolean) {
        if (isAdded) {
            viewModel.getUserWallet(
                if (viewModel.session.config?.isMultiCurrency == 1) meldalinApi.userWalletMultiCurrencyAsync(
                    App.getInstance().currencyFleetId.toString()
                ) else meldalinApi.userWalletAsync()
            ).observe(viewLifecycleOwner) { result ->
                if (result is Result.Success) {
                    val response = result.data
                    // Only code 200 counts as success; any other code goes to onErrorHandle, which
                    // also re-enables the scan button.
                    if (response.code == 200) {
                        viewModel.session.walletData = response.data
                        // The server's deposit flag replaces any flag set locally, for example by
                        // the profile observer.
                        viewModel.session.isDepositPaid = response.data.walletDetails.isDepositPaid
                        // Only the start-ride button passes true, so refreshes from onResume never
                        // open the deposit flow.
                        if (isButtonClick) onUserWalletSuccess()
                    } else {
                        Bugfender.d(
                            "",
                            "fail to get wallet in home screen"
                        )
                        // The server message is shown and the scan button is re-enabled.
                        onErrorHandle(response.message)

                    }
                } else if (result is Result.Failure) {
                    Bugfender.d(
                        "",
                        "fail to get wallet in home screen"
                    )
                    // A failure without an exception message shows no error; it is only logged.
                    result.exception?.message?.apply {
                        onErrorHandle(this)
                    }
                }
            }
        }
    }


    /**
     * Sends a reservation request. Code 200 marks the vehicle reserved in the open dialog; 308
     * starts the Veriff identity check; 310 shows the manual-verification dialog; any other code
     * shows the server message.
     */
    private fun userRideReserve(jsonObject: JsonObject, vehicle: Vehicle) {
        viewModel.onRideReserve(meldalinApi.userRideReserveAsync(jsonObject))
            .observe(viewLifecycleOwner) { result ->
                if (result is Result.Success) {
                    val response = result.data
                    // Loading and Error results reach neither branch and are ignored.
                    when (response.code) {
                        200 -> {
                            onRideReserveSuccess(response.data, vehicle)
                        }
                        // The 308 reply is passed whole, since onVeriffCheck reads veriff_session
                        // from its data.
                        308 -> {
                            onVeriffCheck(response)
                            return@observe
                        }
                        // The 310 reply must carry verification_message, or
                        // onVeriffManualVerification shows nothing.
                        310 -> {
                            onVeriffManualVerification(response)
                            return@observe
                        }
                        else -> {
                            // Other codes show the server's message to the user.
                            handleError(response.message)
                            Bugfender.d(
                                "",
                                "fail to get reserve bike"
                            )
                        }
                    }
                } else if (result is Result.Failure) {
                    // With no exception message, the exception's own string is shown instead.
                    result.exception?.apply {
                        handleError(this.message ?: this.toString())
                    }
                    Bugfender.d(
                        "",
                        "fail to get reserve bike"
                    )
                }
            }
    }


    /**
     * Releases a reservation. Code 200 clears the vehicle's reserved flags and refreshes the open
     * dialog; other codes and failures show an error.
     */
    private fun userRideCancelReserve(jsonObject: JsonObject, vehicle: Vehicle) {
        viewModel.onRideCancelReserve(meldalinApi.userRideCancelReserveAsync(jsonObject))
            .observe(viewLifecycleOwner) { result ->
                if (result is Result.Success) {
                    val response = result.data
                    // The reply data is handed on, but onRideCancelReserveSuccess only resets the
                    // vehicle's flags.
                    if (response.code == 200) {
                        onRideCancelReserveSuccess(response.data, vehicle)
                    } else {
                        handleError(response.message)
                        Bugfender.d(
                            "",
                            "fail to release bike"
                        )
                    }
                } else if (result is Result.Failure) {
                    result.exception?.apply {
                        handleError(this.message ?: this.toString())
                    }
                    Bugfender.d(
                        "",
                        "fail to release bike"
                    )
                }
            }

    }

    /**
     * Rings the vehicle. A success gives no feedback here; only non-200 codes and failures show an
     * error.
     */
    private fun userRideAlarm(jsonObject: JsonObject) {
        viewModel.onRideAlarm(meldalinApi.userRideAlarmAsync(jsonObject))
            .observe(viewLifecycleOwner) { result ->
                if (result is Result.Success) {
                    val response = result.data
                    if (response.code != 200) {
                        handleError(response.message)
                    }
                } else if (result is Result.Failure) {
                    result.exception?.apply {
                        handleError(this.message ?: this.toString())
                    }
                }
            }

    }



    /**
     * Runs for each location fix while the fragment is added. It stores the fix as the shared
     * position, asks for the configuration at that point, and asks for geofences and stations
     * around it.
     */
    private fun onLocationUpdated(location: Location) {
        if (isAdded) {
            val latLng = LatLng(location.latitude, location.longitude)
            // Reserve, ring, release and camera-idle requests read this shared position.
            App.getInstance().latLng = latLng
            var jsonObject = JsonObject()
            jsonObject.addProperty("latitude", latLng.latitude)
            jsonObject.addProperty("longitude", latLng.longitude)
            // The configuration reply goes to appConfigurationObserver, which shows the loading
            // spinner while it waits.
            viewModel.getAppConfiguration(meldalinApi.userConfigurationAsync(jsonObject))
                .observe(viewLifecycleOwner, appConfigurationObserver)

            // A fresh object is built because the first one has already been handed to the
            // configuration request.
            jsonObject = JsonObject()
            jsonObject.addProperty("latitude", latLng.latitude)
            jsonObject.addProperty("longitude", latLng.longitude)
            // radiusInKm is sent only when a configuration is cached; the first fix of a new
            // install may go out without it.
            viewModel.session.config?.let {
                // The radius is in metres: 500 gives "0.5", and a null or non-positive radius
                // falls back to 200, which gives "0.2".
                val radius = it.proximityRadius ?: 0
                jsonObject.addProperty(
                    "radiusInKm",
                    ((if (radius > 0) radius else 200).toFloat() / 1000f).toString()
                )
            }
            // Geofences and stations use the same body, so both cover the same circle around the
            // user.
            viewModel.getGeofences(meldalinApi.getGeofencesAsync(jsonObject))
                .observe(viewLifecycleOwner, geofenceDataObserver)
            viewModel.getStations(meldalinApi.getStationsAsync(jsonObject))
                .observe(viewLifecycleOwner, stationDataObserver)
        }
    }

    private fun onUserProfileResult(result: Result<BaseResponse<ProfileDetails>>?) {
        if (result is Result.Success) {
            val response = result.data
            if (response.code == 200) {
                response.data.profile?.let {
                    viewModel.session.profile = it
                }
            }
        } else if (result is Result.Failure) {
            result.exception?.apply {
                Log.d("mytag", "Meesage:$message")
            }
        }
    }

    /**
     * A 200 reply replaces the session configuration and runs onUserConfigSuccess; any other code
     * opens the retry dialog. A failure opens it only when it carries an exception.
     */
    private fun onAppConfigurationResult(result: Result<BaseResponse<Config>>?) {
        if (result is Result.Success) {
            val response = result.data
            if (response.code == 200) {
                // Stored before onUserConfigSuccess, which reads the session configuration.
                viewModel.session.config = response.data
                onUserConfigSuccess()
                // Updated after onUserConfigSuccess has run, so anything that reads
                // currencyFleetId during that call still sees the previous fleet id.
                App.getInstance().currencyFleetId = response.data.defaultFleet
            } else {
                this.onUserConfigFail()
            }
        } else if (result is Result.Failure) {
            result.exception?.apply {
                this@MainFragment.onUserConfigFail()
            }
        }
    }

    /**
     * The ride cache is rebuilt from scratch on every successful reply. A non-200 code, a null list
     * or an empty list is treated like a failure: the Gaiyo token and the cache are cleared, and
     * onRunningRideFail runs.
     */
    private fun onCheckLiveRideResult(result: Result<BaseResponse<LiveRide>>?) {
        if (result is Result.Success) {
            // Cleared before reading the reply, so rides from an earlier check never survive.
            RideCacheData.getInstance().clear()
            val response = result.data
            // The list must be non-null and non-empty for the ride branch; otherwise it falls
            // through to the cleanup below.
            if (response.code == 200 && response.data.liveRides != null && response.data.liveRides!!.isNotEmpty()) {
                for (ride in response.data.liveRides!!) {
                    // A VehicleInfo is built from the ride's vehicle details, with the fourth
                    // field set to 0 here.
                    val vehicleInfo = VehicleInfo(
                        ride.vehicleDetails.type,
                        ride.vehicleDetails.vehicleType,
                        ride.vehicleDetails.lockDetails,
                        0,
                        ride.vehicleDetails.deviceNote,
                        ride.vehicleDetails.lockCode,
                        ride.vehicleDetails.qrCode
                    )
                    // Most RideData fields start at zero or null. Only the ride ids, the start
                    // timestamp, the vehicle info and the tracking distance come from the reply or
                    // the configuration (0 when no configuration is cached).
                    val rideData = RideData(
                        ride.id,
                        ride.token,
                        ride.sessionKey,
                        0L,
                        ride.startTimestamp,
                        viewModel.session.config?.minRideLocationTrackMeters ?: 0,
                        null,
                        0,
                        0,
                        vehicleInfo,
                        null,
                        null,
                        0,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0.0,
                        0,
                        null,
                        null,
                        null
                    )
                    // Each ride gets its own cache entry with its QR code, device note and lock
                    // code.
                    val ridesData = RidesData(
                        rideData,
                        ride.vehicleDetails.qrCode,
                        null,
                        "",
                        ride.startTimestamp,
                        vehicleInfo.deviceNote,
                        vehicleInfo.lockCode
                    )
                    ridesData.ridePause = ride.isRidePaused
                    RideCacheData.getInstance().ridesDataList.add(ridesData)
                    // These shared fields are overwritten on every pass, so with two live rides
                    // the list holds both while rideData and isGaiyoRide describe the second one.
                    RideCacheData.getInstance().rideData = rideData
                    RideCacheData.getInstance().newRideAdded = false
                    RideCacheData.getInstance().isWalletDataAdded = false
                    RideCacheData.getInstance().isGaiyoRide = ride.isGaiyoRide
                }
                // After the cache is filled, the app moves to the ride screen when the fragment is
                // added.
                onRideLiveSuccess()
                return
            }
            // No live ride: the Gaiyo token and the ride cache are dropped before the location
            // service is started.
            viewModel.session.clearGaiyoToken()
            RideCacheData.getInstance().clear()
            onRunningRideFail()
        } else if (result is Result.Failure) {
            Bugfender.d("Main", "fail to get live rides")
            viewModel.session.clearGaiyoToken()
            RideCacheData.getInstance().clear()
            onRunningRideFail()
        }
    }

    /**
     * Any result other than a 200 success stores empty marker data, so stale vehicles are removed
     * from the map. Loading and Error results change nothing.
     */
    private fun onGetVehiclesResult(result: Result<BaseResponse<MarkerData>>?) {
        if (result is Result.Success) {
            val response = result.data
            if (response.code == 200) {
                // Stored first so the data is kept even when the map is not ready yet.
                viewModel.setLastVehicleMarkerData(response.data)
                if (map != null) {
                    viewModel.updateVehicleMarkerOnMap(map!!, viewLifecycleOwner, null, true)
                }
            } else {
                // A non-200 code also empties the vehicles.
                viewModel.setLastVehicleMarkerData(MarkerData())
                if (map != null) {
                    viewModel.updateVehicleMarkerOnMap(map!!, viewLifecycleOwner, null, true)
                }
            }
        } else if (result is Result.Failure) {
            // A failure is treated like an empty reply and logged to Bugfender.
            viewModel.setLastVehicleMarkerData(MarkerData())
            if (map != null) {
                viewModel.updateVehicleMarkerOnMap(map!!, viewLifecycleOwner, null, true)
            }
            Bugfender.d("Main", "fail to get available vehicle")
        }
    }

    /**
     * Same pattern for parking zones: a 200 reply replaces the zones; a non-200 code or a failure
     * clears them.
     */
    private fun onGetZonesResult(result: Result<BaseResponse<MarkerData>>?) {
        if (result is Result.Success) {
            val response = result.data
            if (response.code == 200) {
                viewModel.setLastZonesMarkerData(response.data)
                if (map != null) {
                    viewModel.updateZonesOnMap(map!!)
                }
            } else {
                // Stored empty so updateZonesOnMap draws no zones.
                viewModel.setLastZonesMarkerData(MarkerData())
                if (map != null) {
                    viewModel.updateZonesOnMap(map!!)
                }
            }
        } else if (result is Result.Failure) {
            viewModel.setLastZonesMarkerData(MarkerData())
            if (map != null) {
                viewModel.updateZonesOnMap(map!!)
            }
            Bugfender.d("Main", "fail to get parking zones")
        }
    }


    /**
     * Same pattern for geofences, which onLocationUpdated requests around the user.
     */
    private fun onGetGeofenceResult(result: Result<BaseResponse<MarkerData>>?) {
        if (result is Result.Success) {
            val response = result.data
            if (response.code == 200) {
                viewModel.setLastGeofenceMarkerData(response.data)
                if (map != null) {
                    viewModel.updateGeofencesOnMap(map!!)
                }
            } else {
                // Clears geofences on a non-200 code.
                viewModel.setLastGeofenceMarkerData(MarkerData())
                if (map != null) {
                    viewModel.updateGeofencesOnMap(map!!)
                }
            }
        } else if (result is Result.Failure) {
            viewModel.setLastGeofenceMarkerData(MarkerData())
            if (map != null) {
                viewModel.updateGeofencesOnMap(map!!)
            }
            Bugfender.d("Main", "fail to get geofences")
        }
    }


    /**
     * Same pattern for stations, requested by onLocationUpdated with the same body as geofences.
     */
    private fun onGetStationResult(result: Result<BaseResponse<MarkerData>>?) {
        if (result is Result.Success) {
            val response = result.data
            if (response.code == 200) {
                viewModel.setLastStationMarkerData(response.data)
                if (map != null) {
                    viewModel.updateStationsOnMap(map!!)
                }
            } else {
                // Clears stations on a non-200 code.
                viewModel.setLastStationMarkerData(MarkerData())
                if (map != null) {
                    viewModel.updateStationsOnMap(map!!)
                }
            }
        } else if (result is Result.Failure) {
            viewModel.setLastStationMarkerData(MarkerData())
            if (map != null) {
                viewModel.updateStationsOnMap(map!!)
            }
            Bugfender.d("Main", "fail to get geofences")
        }
    }


    override fun onLoginHandle() {
        findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
    }

    override fun onRegisterHandle() {
        findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToRegisterFlowActivity())
    }


    /**
     * Sets up the map once the fragment is added. It stores the map, turns off the built-in
     * toolbar and location button, jumps to the last known location, and registers listeners for
     * camera idle (marker loading), camera move (proximity circle), gesture start (location
     * button), and taps on markers, polygons and circles.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        if (isAdded) {
            // Storing the map lets the result handlers draw any data stored later; data stored
            // before this point waits for the next reply.
            map = googleMap
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.isBuildingsEnabled = true
            googleMap.isIndoorEnabled = true
            googleMap.uiSettings.isMapToolbarEnabled = false
            googleMap.uiSettings.isMyLocationButtonEnabled = false
            // With no saved location the camera stays at the map's default position until
            // setCurrentLocation moves it.
            val lastLocation = viewModel.session.lastLocation
            if (lastLocation != null) {
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        lastLocation, 16f
                    )
                )
            }
            // Fires each time the camera settles, including after programmatic moves.
            googleMap.setOnCameraIdleListener {
                // Skipped while a marker dialog is open and until setCurrentLocation has run once.
                if (!isMarkerClick && isLocationUpdate) {
                    var cameraPosition = LatLng(
                        googleMap.cameraPosition.target.latitude,
                        googleMap.cameraPosition.target.longitude
                    )

                    // Read again on every idle, so a newer location fix is used.
                    var userLatLong = App.getInstance().latLng

                    // Vehicles are searched around the map center, zones around the user
                    val jsonObject = JsonObject()
                    // Gson stores a null latitude or longitude as JSON null, so the request goes
                    // out even before any fix.
                    jsonObject.addProperty("latitude", userLatLong?.latitude)
                    jsonObject.addProperty("longitude", userLatLong?.longitude)
                    jsonObject.addProperty("mapCenterLatitude", cameraPosition.latitude)
                    jsonObject.addProperty("mapCenterLongitude", cameraPosition.longitude)
                    // Flags this camera-idle request as a vehicle search.
                    jsonObject.addProperty("vehicles", "1")

                    // Zones are searched around the user, not the map centre, so panning does not
                    // move the zone search area.
                    val zoneJsonObject = JsonObject()
                    zoneJsonObject.addProperty("latitude", userLatLong?.latitude)
                    zoneJsonObject.addProperty("longitude", userLatLong?.longitude)
                    // The same metre-to-kilometre rule as onLocationUpdated: 500 gives "0.5" and 0
                    // or null gives "0.2". Without a configuration no radius is sent.
                    viewModel.session.config?.let {
                        val radius = it.proximityRadius ?: 0
                        val radiusInKm = ((if (radius > 0) radius else 200).toFloat() / 1000f).toString()
                        jsonObject.addProperty("radiusInKm", radiusInKm)
                        zoneJsonObject.addProperty("radiusInKm", radiusInKm)
                    }
                    // The vehicle and zone observers are the same instances on every idle; each
                    // call still returns a LiveData from the view model, which this code observes.
                    viewModel.getVehicles(meldalinApi.getVehiclesAsync(jsonObject))
                        .observe(viewLifecycleOwner, vehicleDataObserver)

                    viewModel.getZones(meldalinApi.getZonesAsync(zoneJsonObject))
                        .observe(viewLifecycleOwner, zoneDataObserver)
                }
            }
            // On every camera move the proximity circle is drawn again by the view model. Nothing
            // is drawn until both the map and the configuration exist.
            googleMap.setOnCameraMoveListener {
                lifecycleActivity?.runOnUiThread {
                    this@MainFragment.map?.let { currentMap ->
                        viewModel.session.config?.let { config ->
                            val proximityRadius = config.proximityRadius
                            // A null radius draws with 0.0.
                            if (proximityRadius != null) {
                                viewModel.addCircleToMap(currentMap, proximityRadius.toDouble())
                            } else {
                                viewModel.addCircleToMap(currentMap, 0.0)
                            }
                        }
                    }
                }
            }
            // Only user gestures show the button; moves made by code, such as centring on the
            // user, leave it as it is.
            googleMap.setOnCameraMoveStartedListener {
                if (it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    binding.btnCurrentLocation.visible()
                }
            }
            // A marker tap sets isMarkerClick before the configuration check, then either blocks
            // for a forced update or opens the dialog that matches the marker's tag.
            googleMap.setOnMarkerClickListener { marker ->
                isMarkerClick = true
                viewModel.session.config?.let {
                    if (it.androidForceUpdate == 1) {
                        checkForceUpdate()
                    } else {
                        onMarkerClick(marker)
                    }
                }
                // Returning false keeps the Maps default for a tap: the camera centres on the
                // marker and its info window opens.
                return@setOnMarkerClickListener false
            }
            // Polygons and circles open the same name-and-description dialog as parking and
            // service-area data.
            googleMap.setOnPolygonClickListener { polygon: Polygon ->
                onPolygonClicked(polygon)
            }
            googleMap.setOnCircleClickListener { circle: Circle ->
                onCircleClicked(circle)
            }
        }
    }

    /**
     * Parking and ServiceArea tags open a dialog with their name and description. Any other tag,
     * or none, does nothing. It needs the host activity.
     */
    private fun onPolygonClicked(polygon: Polygon) = if (polygon.tag is Parking) {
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
     * The same rule for circles: Parking and ServiceArea tags show their name and description, and
     * other tags are ignored.
     */
    private fun onCircleClicked(circle: Circle) = if (circle.tag is Parking) {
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

    private fun handleZoneResult(result: Result<*>) {
        when (result) {
            is Result.Success<*> -> {
                val response = result.data as BaseResponse<MarkerData>
                if (response.code == 200) {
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
            is Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    private fun handleVehicleResult(result: Result<*>) {
        when (result) {
            is Result.Success<*> -> {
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
            is Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    private fun handleGeofenceResult(result: Result<*>) {
        when (result) {
            is Result.Success<*> -> {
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
            is Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    private fun handleStationResult(result: Result<*>) {
        when (result) {
            is Result.Success<*> -> {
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
            is Result.Failure -> {
                result.exception?.let {
                    Bugfender.d("MarkerData", "Error: ${result.exception?.message}")
                }
            }
        }
    }

    /**
     * Start-ride button: after the GPS check, a forced update blocks, a logged-in user's scan
     * button is disabled while the wallet loads and onUserWalletSuccess continues, and a guest
     * goes to login. Without a configuration the tap does nothing.
     */
    override fun onUnlockHandle() {
        // handling unlock button press in main fragment, check GPS connection and session
        if (isAdded) {
            gpsHelper.checkGpsStatus(this@MainFragment, object : GPSHelper.GPSCallback {
                override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                    location?.let {
                        App.getInstance().latLng = LatLng(it.latitude, it.longitude)
                    }
                    // With GPS off nothing happens; the helper itself handles the prompt.
                    if (isEnable) {
                        if (isAdded) {
                            viewModel.session.config?.let { config ->
                                if (config.androidForceUpdate == 1) {
                                    checkForceUpdate()
                                } else {
                                    if (viewModel.session.auth?.token?.isNotEmpty() == true) {
                                        // Disabled so repeat taps cannot start a second wallet
                                        // fetch. onUserWalletSuccess, onErrorHandle and the Google
                                        // Pay cancel and failure paths enable it again.
                                        binding.btnScan.disable()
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

    /**
     * Re-enables the start-ride button before showing the message, so the user can retry after an
     * error.
     */
    override fun onErrorHandle(message: String) {
        binding.btnScan.enable()
        handleError(message)
    }

    /**
     * Location button: blocked by a forced update, otherwise it centres the map. It does nothing
     * until a configuration is cached.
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

    /**
     * Asks for confirmation from the drawer. The confirmed action clears the session and the
     * app-level state, then calls onResume directly so the screen switches to the guest layout
     * without leaving.
     */
    override fun onLogoutHandle() {
        if (!isAdded) return

        // Close the drawer
        drawerLayout?.closeDrawer(GravityCompat.START)

        // Prepare strings for the dialog
        val title = getString(R.string.app_name)
        val message = getString(R.string.are_you_sure_you_want_to_sign_out)
        val positiveButton = getString(R.string.dialog_no)
        val negativeButton = getString(R.string.main_sign_out)

        // Show confirmation dialog
        onShowDialog(title, message, positiveButton, negativeButton) {
            // Perform logout actions
            viewModel.session.logout()
            // The session is logged out first and the app-level state after it.
            meldalinApp.logout()

            // Refresh the screen after logout
            onResume()
        }
    }

    /**
     * Continues the start-ride flow after the wallet has loaded. With the deposit paid it opens
     * the scan screen. Otherwise it opens the third-party payment page for payment type 3, or the
     * deposit dialog, whose listener pays for a ride with no vehicle.
     */
    override fun onUserWalletSuccess() {
        if (isAdded) {
            binding.btnScan.enable()
            // The flag comes from the wallet reply stored just before this call.
            if (viewModel.session.isDepositPaid) {
                // User already paid deposit amount
                findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToQrCodeFragment())
            } else {
                // Deposit amount not paid.
                // Preparing amount for Pre-Authorization.
                viewModel.session.config?.let { config ->
                    // Payment type 3 opens the third-party payment page
                    if (config.paymentType == 3) {
                        // Without a redirect URL payment type 3 stops with no message; the scan
                        // button has already been re-enabled above.
                        if (!config.thirdPartyPaymentRedirectUrl.isNullOrEmpty()) {
                            val data = viewModel.session.walletData
                            val deposit: Float =
                                (data?.walletDetails?.rawDeposit ?: 0.0).toFloat()
                            // For example, a rawDeposit of 12.5 becomes amount=1250. The token has
                            // its quotes removed, as in onCheckQrCode.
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
                            // A fresh dialog per attempt, given the app object and session, in
                            // deposit mode.
                            preAuthDialog = PreAuthDialog.newInstance().apply {
                                meldalinApp = this@MainFragment.meldalinApp
                                session = this@MainFragment.viewModel.session
                                type = PreAuthDialog.TYPE_DEPOSIT
                                listener = object : PreAuthDialog.OnListener {
                                    // The method id picks the route: "BanContact123" goes to
                                    // Bancontact, "IdealPayment123" to bank selection, "GooglePay"
                                    // to Google Pay for a ride, a customerId of "Checkout" to the
                                    // Checkout card flow, and any other id is charged as a saved
                                    // Stripe payment method. A null method is ignored.
                                    override fun onPayDeposit(paymentMethod: PaymentMethod?) {
                                        paymentMethod?.let { method ->
                                            when {
                                                // Ids are compared before customerId, so a Checkout
                                                // method whose id matches one of the first three
                                                // takes that route instead.
                                                method.id == "BanContact123" -> onBanContact()
                                                method.id == "IdealPayment123" -> onSelectBank()
                                                method.id == "GooglePay" -> {
                                                    presentGooglePayLauncher(true, null)
                                                }

                                                method.customerId == "Checkout" -> {
                                                    // A ride payment has no vehicle, so the Checkout
                                                    // result handlers show the ride prompt instead of
                                                    // reserving.
                                                    isRideCheckout = true
                                                    vehicleCheckout = null
                                                    val data = Bundle().apply {
                                                        putBoolean("isCheckoutPayment", true)
                                                        putString(
                                                            "checkoutSourceId",
                                                            method.id
                                                        )
                                                        putInt("type", 0)
                                                    }
                                                    this@MainFragment.viewModel.session.config?.let {
                                                        // The CVV screen is used only when
                                                        // isCheckoutCvvRequired is exactly 1; any other
                                                        // value, null included, pays directly.
                                                        if (it.isCheckoutCvvRequired != 1) {
                                                            val body = JsonObject().apply {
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
                                                                json =  body, isPreAuthPayment = true
                                                            )
                                                        } else {
                                                            // The CVV screen gets the Checkout source id and
                                                            // type 0, and its result arrives in
                                                            // onCvvAuthorizationResult.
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
                                                    // Saved Stripe methods are charged by their payment
                                                    // method id.
                                                    val body = JsonObject().apply {
                                                        addProperty(
                                                            "paymentMethodId",
                                                            method.id
                                                        )
                                                    }
                                                    this@MainFragment.viewModel.userAddDepositMoney(
                                                        json =  body, isPreAuthPayment = true
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    // A new LiveData is placed on the app object and observed
                                    // before the bank screen opens; a bank name posted to it
                                    // starts the iDEAL payment for a ride.
                                    override fun onSelectBank() {
                                        // Replacing it drops any bank picked in an earlier
                                        // attempt.
                                        App.getInstance().selectedBankName = MutableLiveData()
                                        App.getInstance().selectedBankName?.observe(
                                            this@MainFragment.viewLifecycleOwner
                                        ) { selectedBank ->
                                            onPayViaIdealPayment(
                                                0,
                                                selectedBank = selectedBank
                                            )
                                        }
                                        // The bank list is a separate screen.
                                        this@MainFragment.findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToBankFragment())
                                    }

                                    override fun onPayViaIdealPayment(
                                        type: Int,
                                        selectedBank: BankName
                                    ) {
                                        // No vehicle and isRide true, so a confirmed iDEAL deposit
                                        // ends in the ride prompt.
                                        onPayDepositViaIdealPayment(
                                            selectedBank, null, true
                                        )
                                    }

                                    // No vehicle and ride mode: the YooMoney result then leads to
                                    // the ride prompt.
                                    override fun onPayViaYandex() {
                                        onPayDepositViaYandex(
                                            null,
                                            true
                                        )
                                    }

                                    // Bancontact needs only the flag in the body; the server
                                    // decides the amount.
                                    override fun onBanContact() {
                                        val body = JsonObject().apply {
                                            addProperty("isBancontactPayment", true)
                                        }
                                        this@MainFragment.viewModel.userAddDepositMoney(
                                            json =  body, isPreAuthPayment = true
                                        )
                                    }

                                    // Dismiss, add-money and promo callbacks are ignored in this
                                    // flow.
                                    override fun onDismiss() {

                                    }

                                    override fun onAddMoney(paymentMethod: PaymentMethod?) {

                                    }

                                    override fun onPayPromo(paymentMethod: PaymentMethod?) {

                                    }
                                }
                            }
                            // Added with state loss allowed, like the dialog in onCheckQrCode.
                            preAuthDialog?.let {
                                childFragmentManager.beginTransaction().add(it, "PreAuthDialog")
                                    .commitAllowingStateLoss()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drawer button: after the GPS check the drawer opens unless a forced update blocks it. GPS
     * off, a missing configuration or a detached fragment leave it closed.
     */
    override fun onMenuHandle() {
        gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
            override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                if (location != null) {
                    App.instance.latLng = LatLng(location.latitude, location.longitude)
                }
                // Both GPS and isAdded are required, because the callback may arrive after the
                // user has left.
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
        // The GPS check decides whether the map is centred: with GPS off or the fragment gone
        // nothing moves, and the map stays where it was.
        gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
            override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                if (location != null) {
                    App.instance.latLng = LatLng(location.latitude, location.longitude)
                }
                if (isEnable && isAdded) {
                    // Posted to the main looper so the map calls run on the UI thread whichever
                    // thread delivers the GPS callback.
                    Handler(Looper.getMainLooper()).post {
                        // Needs both the map and a location fix; without either nothing changes.
                        map?.let { googleMap ->
                            location?.let {
                                val latLng = LatLng(it.latitude, it.longitude)
                                if (App.instance.latLng == null) {
                                    val body = JsonObject()
                                    body.addProperty("latitude", latLng.latitude)
                                    body.addProperty("longitude", latLng.longitude)
                                    val call = meldalinApi.userConfigurationAsync(body)
                                    viewModel.getAppConfiguration(call)
                                        .observe(viewLifecycleOwner, appConfigurationObserver)
                                }
                                // The fix becomes both the shared position and the session's last
                                // location, which onMapReady uses the next time the map opens.
                                App.instance.latLng = latLng
                                viewModel.session.lastLocation = latLng
                                // The blue location dot is enabled only with a fine or coarse
                                // permission granted. Without one the camera does not move and
                                // isLocationUpdate stays false.
                                if (ActivityCompat.checkSelfPermission(
                                        requireContext(),
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                                        requireContext(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    googleMap.isMyLocationEnabled = true
                                    // A visible button means the user had panned away, so the
                                    // camera animates back with tilt reset to 0 at zoom 16.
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
                                        // Otherwise the same zoom-16 target is animated without
                                        // resetting tilt.
                                        googleMap.animateCamera(
                                            CameraUpdateFactory.newLatLngZoom(
                                                latLng,
                                                16F
                                            )
                                        )
                                    }
                                    // Hidden until the next gesture, since the map now shows the
                                    // user's position.
                                    binding.btnCurrentLocation.gone()
                                    // From now on each camera idle loads vehicles and zones.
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
        // Tags are set by the view model when it draws markers. A tag that is none of these types
        // opens nothing, and isMarkerClick then stays true.
        when (val tag = marker.tag) {
            is Vehicle -> {
                val activity = lifecycleActivity
                if (activity != null) {
                    // A new dialog per tap replaces the stored one, so reservation updates go to
                    // the latest dialog.
                    selectedBikeDialogFragment = SelectedBikeDialogFragment.newInstance(tag)
                    selectedBikeDialogFragment?.setListener(object :
                        SelectedBikeDialogFragment.OnListener {
                        // Closing the vehicle dialog lets camera-idle loading resume.
                        override fun onDismiss(vehicle: Vehicle?) {
                            isMarkerClick = false
                        }

                        // Goes through onReserveVehicle so login and deposit are checked before
                        // booking.
                        override fun onReserve(vehicle: Vehicle?) {
                            onReserveVehicle(vehicle)
                        }

                        // The release body carries the QR code and, when known, the user's
                        // position.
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

                        // Unlock: a logged-in user with the deposit paid confirms and goes to the
                        // scan screen with this vehicle's code. Without the deposit, payment type
                        // 3 opens the payment page and other types open the deposit dialog. Guests
                        // go to login.
                        override fun onUnlock(vehicle: Vehicle?) {
                            val auth = viewModel.session.auth
                            if (auth != null && !auth.token.isNullOrEmpty()) {
                                // The activity captured when the dialog opened supplies the
                                // strings, because the fragment may not be added when this runs.
                                if (viewModel.session.isDepositPaid) {
                                    val appName = activity.getString(R.string.app_name)
                                    val rideReqMessage =
                                        activity.getString(R.string.ride_req_message)
                                    val dialogCancel = activity.getString(R.string.dialog_cancel)
                                    val homeRide = activity.getString(R.string.home_ride)
                                    // Only the dialog's confirming click dismisses the vehicle
                                    // dialog and navigates.
                                    onShowDialog(appName, rideReqMessage, dialogCancel, homeRide) {
                                        selectedBikeDialogFragment?.dismissAllowingStateLoss()
                                        vehicle?.let {
                                            val args = Bundle()
                                            args.putString("qrCode", it.qrCode)
                                            args.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                            if (isAdded) {
                                                findNavController().navigateSafe(R.id.action_mainFragment_to_qrCodeFragment, args)
                                            }
                                        }
                                    }
                                } else {
                                    // The return in the null case leaves onUnlock, not the
                                    // enclosing function.
                                    val config = viewModel.session.config
                                    when {
                                        config == null -> return
                                        // The amount rule matches the other third-party paths:
                                        // 12.5 becomes 1250.
                                        config.paymentType == 3 -> {
                                            val thirdPartyPaymentRedirectUrl =
                                                config.thirdPartyPaymentRedirectUrl
                                            if (thirdPartyPaymentRedirectUrl != null && thirdPartyPaymentRedirectUrl.isNotEmpty()) {
                                                val amount =
                                                    viewModel.session.walletData?.walletDetails?.rawDeposit?.toFloat()
                                                        ?: 0F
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
                                            // Stops when the host activity is gone.
                                            if (lifecycleActivity == null) {
                                                return
                                            }
                                            preAuthDialog = PreAuthDialog.newInstance()
                                            preAuthDialog?.meldalinApp = meldalinApp
                                            preAuthDialog?.session = viewModel.session
                                            preAuthDialog?.type = PreAuthDialog.TYPE_DEPOSIT
                                            // A missing QR code is passed as an empty string, and
                                            // action and token as empty strings rather than null.
                                            preAuthDialog?.listener = MainFragmentPreAuthListener(this@MainFragment, vehicle?.qrCode ?: "", "", "")
                                            if (preAuthDialog == null) {
                                                return
                                            }
                                            // Added with state loss allowed, so it also works
                                            // after the state has been saved.
                                            childFragmentManager.beginTransaction()
                                                .add(preAuthDialog as Fragment, "PreAuthDialog")
                                                .commitAllowingStateLoss()
                                        }
                                    }
                                }
                            } else {
                                // Guests are sent to login only while the fragment is added.
                                if (isAdded) {
                                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
                                }
                            }
                        }

                        // Ringing needs a login; the body carries the QR code and the user's
                        // position when known.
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
                    })
                    // The dialog is shown through the captured activity.
                    selectedBikeDialogFragment?.showDialog(activity)
                }
            }
            is CustomPin -> {
                // Custom pins show their name and description; closing clears isMarkerClick.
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
                // A station opens the docking dialog, which offers reserve, release and ring for
                // the vehicles docked there.
                lifecycleActivity?.let {
                    // Stored so reservation results can update this dialog while it is showing.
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

                        // Clearing the field makes later reservation results go to the vehicle
                        // dialog instead.
                        override fun onDismiss() {
                            dockingDialog = null
                            // As for the other marker dialogs, camera searches resume once it is closed.
                            isMarkerClick = false
                        }
                    })
                    // Shown with the child fragment manager under the tag "dockingDialog".
                    dockingDialog?.show(childFragmentManager, "dockingDialog")
                }
            }
        }
    }

    /**
     * Reserves a vehicle, asking first when it has a reservation price. For example, a
     * rawReservationPrice of 1.5 shows the formatted reservationPrice in a confirm dialog, while 0
     * or null reserves at once. A null vehicle with no price does nothing.
     */
    internal fun bookVehicle(vehicle: Vehicle?) {
        if ((vehicle?.rawReservationPrice ?: 0.0) > 0) {
            val appName = getString(R.string.app_name)
            // The formatted price string goes into the message; a missing one becomes empty.
            val reservePrice = vehicle?.reservationPrice ?: ""
            val alertMessage = getString(R.string.reserve_alert, reservePrice)
            val dialogNegative = getString(R.string.dialog_cancel)
            val dialogPositive = getString(R.string.home_reserve)
            onShowDialog(appName, alertMessage, dialogNegative, dialogPositive) { reserveVehicle(vehicle) }
        } else {
            // The body matches reserveVehicle: the QR code plus the position when known.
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

    /**
     * Builds the reservation body (QR code and, when known, the position) and sends it. A null
     * vehicle sends nothing.
     */
    private fun reserveVehicle(vehicle: Vehicle?) {
        if (vehicle != null) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("qrCode", vehicle.qrCode)
            val latLng: LatLng? = App.getInstance().latLng
            if (latLng != null) {
                jsonObject.addProperty("latitude", latLng.latitude)
                jsonObject.addProperty("longitude", latLng.longitude)
            }
            userRideReserve(jsonObject, vehicle)
        }
    }

    /**
     * Reserve entry from the marker dialogs. A logged-in user with the deposit paid books
     * directly. Otherwise payment type 3 opens the payment page and other types open the deposit
     * dialog in reservation mode with this vehicle. Guests go to login, and a missing
     * configuration does nothing.
     */
    private fun onReserveVehicle(vehicle: Vehicle?) {
        val auth: Auth? = viewModel.session.auth
        if (auth != null && !auth.token.isNullOrEmpty()) {
            // With the deposit paid, the price check in bookVehicle decides the rest.
            if (viewModel.session.isDepositPaid) {
                bookVehicle(vehicle)
                return
            }
            val config: Config = viewModel.session.config ?: return
            // Every type except 3 uses the in-app deposit dialog.
            if (config.paymentType != 3) {
                if (lifecycleActivity == null) return
                // Stops when the host activity is gone, since the dialog needs it.
                preAuthDialog = PreAuthDialog.newInstance()
                preAuthDialog?.meldalinApp = meldalinApp
                preAuthDialog?.session = viewModel.session
                preAuthDialog?.type = PreAuthDialog.TYPE_DEPOSIT
                // Same routing by payment method as the ride flow in onUserWalletSuccess, except
                // that every path passes isRide false and this vehicle, so a confirmed deposit
                // ends in a reservation.
                preAuthDialog?.listener = object : PreAuthDialog.OnListener {
                    override fun onPayDeposit(paymentMethod: PaymentMethod?) {
                        if (paymentMethod != null) {
                            if (paymentMethod.id == "BanContact123") {
                                onBanContact()
                            } else if (paymentMethod.id == "IdealPayment123") {
                                onSelectBank()
                            } else if (paymentMethod.id == "GooglePay") {
                                // isRide false makes the Google Pay success path call onReserve
                                // with this vehicle.
                                presentGooglePayLauncher(false, vehicle)
                            } else if (paymentMethod.customerId == "Checkout") {
                                // Reservation mode for the Checkout result handlers, which then
                                // reserve vehicleCheckout.
                                isRideCheckout = false
                                vehicleCheckout = vehicle
                                val bundle = Bundle()
                                bundle.putBoolean("isCheckoutPayment", true)
                                bundle.putString("checkoutSourceId", paymentMethod.id)
                                bundle.putInt("type", 0)
                                val checkoutConfig: Config? = viewModel.session.config
                                if (checkoutConfig != null) {
                                    // As in the ride flow, only a flag of exactly 1 asks for the
                                    // CVV.
                                    if (checkoutConfig.isCheckoutCvvRequired != 1) {
                                        val jsonObject = JsonObject()
                                        jsonObject.addProperty("isCheckoutPayment", true)
                                        jsonObject.addProperty("checkoutSourceId", paymentMethod.id)
                                        viewModel.userAddDepositMoney(
                                            jsonObject, false, vehicle, vehicle?.qrCode, null, null
                                        )
                                    } else {
                                        // the CVV screen completes the checkout payment
                                        val intent = Intent(
                                            requireContext(),
                                            CVVAuthorizationActivity::class.java
                                        ).putExtras(bundle)
                                        cvvAuthorizationActivityResultLauncher.launch(intent)
                                    }
                                }
                            } else {
                                // Saved Stripe methods are charged with the vehicle attached, so
                                // the reply can reserve it.
                                val jsonObject = JsonObject()
                                jsonObject.addProperty("paymentMethodId", paymentMethod.id)
                                viewModel.userAddDepositMoney(
                                    jsonObject, false, vehicle, vehicle?.qrCode, null, null
                                )
                            }
                        }
                    }

                    // Same bank-selection round trip as in the ride flow, but the chosen bank pays
                    // for a reservation of this vehicle.
                    override fun onSelectBank() {
                        App.getInstance().selectedBankName = MutableLiveData()
                        App.getInstance().selectedBankName?.observe(
                            viewLifecycleOwner,
                            Observer<BankName> { name -> onPayViaIdealPayment(0, name) }
                        )
                        // The bank screen opens after the observer is in place.
                        findNavController().navigateSafe(
                            MainFragmentDirections.actionMainFragmentToBankFragment()
                        )
                    }

                    override fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {
                        onPayDepositViaIdealPayment(selectedBank, vehicle, false)
                    }

                    override fun onPayViaYandex() {
                        onPayDepositViaYandex(vehicle, false)
                    }

                    override fun onBanContact() {
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("isBancontactPayment", true)
                        viewModel.userAddDepositMoney(
                            jsonObject, false, vehicle, vehicle?.qrCode, null, null
                        )
                    }

                    override fun onAddMoney(paymentMethod: PaymentMethod?) {}

                    override fun onDismiss() {}

                    override fun onPayPromo(paymentMethod: PaymentMethod?) {}
                }
                // A null dialog leaves the flow here.
                val dialog = preAuthDialog ?: return
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                transaction.add(dialog, "PreAuthDialog")
                transaction.commitAllowingStateLoss()
                return
            }
            // payment type 3 pays the deposit on a third-party page shown in the web screen
            val thirdPartyPaymentRedirectUrl = config.thirdPartyPaymentRedirectUrl
            // Payment type 3 without a redirect URL stops silently.
            if (thirdPartyPaymentRedirectUrl.isNullOrEmpty()) return
            // With no wallet data the deposit is 0; for example, 8.0 gives amount=800.
            val deposit: Float =
                (viewModel.session.walletData?.walletDetails?.rawDeposit ?: 0.0).toFloat()
            // The URL is the redirect URL followed directly by the userInfo and amount query
            // parameters.
            val url = thirdPartyPaymentRedirectUrl +
                "userInfo=${viewModel.session.token.replace("\"", "")}&amount=${(deposit * 100).toInt()}"
            val bundle = Bundle()
            bundle.putString("title", getString(R.string.payment_title))
            bundle.putString("url", url)
            findNavController().navigateSafe(
                R.id.action_mainFragment_to_webFragment,
                bundle
            )
            return
        }
        // Reached only by guests: logged-in users have returned above.
        if (isAdded) {
            findNavController().navigateSafe(
                MainFragmentDirections.actionMainFragmentToLoginFlowActivity()
            )
        }
    }

    override fun onMarkerSuccess(markerData: MarkerData) {
        if (isAttached) {
            isAdded
        }
    }

    /**
     * Caches the new ride with its QR code, flags it as new, and opens the ride screen while the
     * fragment is added.
     */
    override fun onRideRequestSuccess(data: RideData, qrCode: String) {
        if (isAdded) {
            RideCacheData.getInstance().rideData = data
            RideCacheData.getInstance().qrCode = qrCode
            // Set before navigating so the ride screen finds it.
            RideCacheData.getInstance().isNewRideAdded = true
            findNavController().navigateSafe(
                MainFragmentDirections.actionMainFragmentToRideFragment()
            )
        }
    }

    /**
     * Marks the vehicle as reserved by this user, using the server's start time and length, then
     * refreshes the dialog on screen. The docking dialog is used while it is showing; otherwise
     * the vehicle dialog, if one was ever opened, is used.
     */
    override fun onRideReserveSuccess(data: JsonElement, vehicle: Vehicle) {
        // Both keys are read from the reply data object; their values must be numeric.
        val reserveStartTimestamp: Long = data.asJsonObject.get("reserve_start_timestamp").asLong
        val reserveMinutes: Int = data.asJsonObject.get("reserve_minutes").asInt
        // The passed Vehicle object is changed in place, so any other holder of the same object
        // sees it reserved too.
        vehicle.reserved = 1
        vehicle.reservedByMe = 1
        vehicle.reservationMinutes = reserveMinutes
        vehicle.reserveStartTimestamp = reserveStartTimestamp

        // The docking dialog wins only while its dialog window is showing.
        if (dockingDialog != null && dockingDialog!!.dialog?.isShowing == true) {
            dockingDialog!!.updateVehicleData(vehicle)
        } else if (selectedBikeDialogFragment != null) {
            selectedBikeDialogFragment!!.updateData(vehicle)
        }
    }

    /**
     * Clears both reserved flags on the same Vehicle object and refreshes whichever dialog is on
     * screen, using the same precedence as onRideReserveSuccess.
     */
    override fun onRideCancelReserveSuccess(data: JsonElement, vehicle: Vehicle) {
        vehicle.reserved = 0
        vehicle.reservedByMe = 0

        // Same docking-dialog-first rule as for reservations.
        if (dockingDialog != null && dockingDialog!!.dialog?.isShowing == true) {
            dockingDialog!!.updateVehicleData(vehicle)
        } else if (selectedBikeDialogFragment != null) {
            selectedBikeDialogFragment!!.updateData(vehicle)
        }
    }

    /**
     * Opens the ride screen for an ongoing ride found by onCheckLiveRideResult.
     */
    override fun onRideLiveSuccess() {
        if (isAdded) {
            findNavController().navigateSafe(
                MainFragmentDirections.actionMainFragmentToRideFragment()
            )
        }
    }

    /**
     * Once bound, asks the location service for a location tagged GET_CURRENT_RIDE. Disconnects
     * are ignored.
     */
    private inner class RunningRideServiceConnection : ServiceConnection {
        /**
         * The binder must be LocationService's LocalBinder, or the cast throws.
         */
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val locationService = (binder as LocationService.LocalBinder).getService()
            locationService.getLocationWithCallback(AppConstant.GET_CURRENT_RIDE)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * Starts and binds the location service with the application context, so it does not depend on
     * this fragment's lifecycle. Each call binds a new connection.
     */
    override fun onRunningRideFail() {
        try {
            // startService can throw IllegalStateException when the app is in the background on
            // Android 8 and later; the catch only prints it.
            val intent = Intent(App.getInstance(), LocationService::class.java)
            App.getInstance().startService(intent)
            App.getInstance().bindService(intent, RunningRideServiceConnection(), Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens Google Pay to collect a payment method for the organisation deposit and stores the
     * ride flag and vehicle for the result. When Google Pay is not ready, the payment-issue dialog
     * is shown instead.
     */
    fun presentGooglePayLauncher(isRide: Boolean, vehicle: Vehicle?) {
        // The flag comes from onGooglePayReady; before the launchers report, it is false.
        if (isGooglePayAvailable) {
            isRideGPay = isRide
            vehicleGPay = vehicle
            val walletData: WalletData? = viewModel.session.walletData
            if (walletData != null) {
                if (googlePayPaymentMethodLauncher != null) {
                    // The deposit is truncated to an Int, so 25.0 is passed as 25.
                    val deposit: Int = walletData.walletDetails!!.rawOrganizationDeposit!!.toInt()
                    // The launcher's result arrives in the onGooglePayResult overload that takes a
                    // GooglePayPaymentMethodLauncher.Result.
                    googlePayPaymentMethodLauncher!!.present("CAD", deposit)
                }
            }
        } else {
            // The dialog's click dismisses it and nothing else happens.
            val title = getString(R.string.app_name)
            val message = getString(R.string.there_is_some_issue_with_payment)
            val positiveButtonText = getString(R.string.dialog_ok)
            onShowDialog(title, message, positiveButtonText
            ) { it.dismiss() }
        }
    }

    /**
     * Sends an iDEAL deposit for the organisation deposit, adding the fleet id in multi-currency
     * mode. A 200 reply goes to onDepositPaidSuccess together with the chosen bank, so it can
     * confirm through iDEAL.
     */
    fun onPayDepositViaIdealPayment(
        selectedBank: BankName?,
        vehicle: Vehicle?,
        isRide: Boolean
    ) {
        // Needs the fragment added and a cached wallet; otherwise nothing is sent.
        if (isAdded) {
            val walletData: WalletData? = viewModel.session.walletData
            if (walletData != null) {
                val jsonObjectAddDepositMoney = JsonObject()
                // Marks the request as an iDEAL deposit.
                jsonObjectAddDepositMoney.addProperty("isIdealPaymentMethodType", true)
                jsonObjectAddDepositMoney.addProperty(
                    "amount",
                    walletData.walletDetails!!.rawOrganizationDeposit
                )
                val response: Deferred<Response<BaseResponse<JsonElement>>>?
                val config: Config? = viewModel.session.config
                // Multi-currency configurations use the fleet endpoint, the same switch as
                // getUserWallet.
                if (config != null && config.isMultiCurrency == 1) {
                    jsonObjectAddDepositMoney.addProperty(
                        "fleetId",
                        App.getInstance().currencyFleetId.toString()
                    )
                    response = meldalinApi.userAddDepositMoneyMultiCurrencyAsync(jsonObjectAddDepositMoney)
                } else {
                    response = meldalinApi.userAddDepositMoneyAsync(jsonObjectAddDepositMoney)
                }
                // The reply is observed with the view's lifecycle, so it is dropped if the view
                // goes away first.
                viewModel.addDeposit(response)!!.observe(viewLifecycleOwner
                ) { result ->
                    if (result is Result.Success) {
                        val responseBaseResponse: BaseResponse<JsonElement> = result.data
                        // Only code 200 continues; other codes show the server message.
                        if (responseBaseResponse.code == 200) {
                            Bugfender.d("", "deposit success")
                            // Passing selectedBank makes a "requires_payment_method" intent
                            // confirm through iDEAL instead of Bancontact.
                            onDepositPaidSuccess(
                                responseBaseResponse,
                                isRide,
                                vehicle,
                                vehicle?.qrCode,
                                null,
                                null,
                                selectedBank
                            )
                        } else {
                            // Logged as a deposit failure, and the server message is shown.
                            Bugfender.d("", "deposit fail")
                            handleError(responseBaseResponse.message)
                        }
                    } else if (result is Result.Failure) {
                        Bugfender.d("", "deposit fail")
                        val exception = result.exception
                        if (exception != null) {
                            handleError(exception.message ?: exception.toString())
                        }
                    }
                }
            }
        }
    }

    /**
     * Reservation requested from a navigator callback or a payment result; the price check in
     * bookVehicle still applies.
     */
    @SuppressLint("MissingPermission")
    override fun onReserve(vehicle: Vehicle) {
        bookVehicle(vehicle)
    }

    /**
     * Finishes a deposit after the server accepted it. With a payment intent in the reply it may
     * first confirm the payment through Stripe, Google Pay, iDEAL, Bancontact, Checkout or 3-D
     * Secure. Otherwise it shows the success message and then either opens the ride prompt
     * (isRide) or reserves the vehicle.
     */
    override fun onDepositPaidSuccess(
        data: BaseResponse<JsonElement>,
        isRide: Boolean,
        vehicle: Vehicle?,
        qrCode: String?,
        action: String?,
        token: String?,
        selectedBank: BankName?
    ) {
        // Nothing happens when the fragment is no longer added.
        if (isAdded) {
            try {
                // Reading a missing key yields a null JsonElement, and calling asString on it
                // throws; the catch at the end then shows the plain success dialog.
                if (data.data.asJsonObject.has("payment_intent_response")) {
                    val paymentIntentJsonObject =
                        data.data.asJsonObject.getAsJsonObject("payment_intent_response")
                    // Client secret, payment method and status all come from the intent object.
                    val clientSecret = paymentIntentJsonObject.get("client_secret").asString
                    val paymentMethodId = paymentIntentJsonObject.get("payment_method").asString
                    val paymentStatus = paymentIntentJsonObject.get("status").asString

                    // type was set from config.paymentType in onUserConfigSuccess.
                    if (type == "Stripe") {
                        // A "requires_confirmation" intent is confirmed by Google Pay when the
                        // method was captured there, and by the Stripe helper otherwise.
                        if (paymentStatus == "requires_confirmation") {
                            // True only when onGooglePayResult sent this deposit.
                            if (googlePayPaymentMethod == true) {
                                googlePayLauncher?.presentForPaymentIntent(clientSecret)
                            } else {
                                // The Stripe helper gets the publishable key from the
                                // configuration and a listener that holds the ride or reserve
                                // context.
                                paymentMethodId?.let {
                                    stripeHelper.confirmPayment(
                                        viewModel.session.config?.stripePublishableKey,
                                        paymentStatus,
                                        it,
                                        clientSecret,
                                        StripePaymentListener(
                                            isRide,
                                            this,
                                            data,
                                            qrCode,
                                            action,
                                            token,
                                            vehicle
                                        )
                                    )

                                }
                            }
                        } else if (paymentStatus == "requires_payment_method") {
                            // "requires_payment_method" means the method must be chosen here:
                            // iDEAL when a bank was chosen, Bancontact otherwise. Both need
                            // session.auth; without it nothing is confirmed.
                            selectedBank?.let {
                                viewModel.session.auth?.let {
                                    stripeHelper.confirmIdealPayment(
                                        viewModel.session.config?.stripePublishableKey,
                                        clientSecret,
                                        it,
                                        selectedBank.displayName,
                                        IdealPaymentListener(
                                            isRide, this, data, qrCode, action, token, vehicle
                                        )
                                    )
                                }
                            } ?: viewModel.session.auth?.let {
                                // Bancontact is confirmed with the session's auth data and the
                                // client secret.
                                stripeHelper.confirmBanContactPayment(
                                    viewModel.session.config?.stripePublishableKey,
                                    clientSecret,
                                    it,
                                    BancontactPaymentListener(
                                        isRide, this, data, qrCode, action, token, vehicle
                                    )
                                )
                            }
                        } else {
                            // Any other Stripe status counts as paid. For a ride, OK sets the
                            // deposit flag and then shows the ride prompt, which opens the scan
                            // screen with or without a QR code.
                            if (isRide) {
                                onShowDialog(
                                    getString(R.string.app_name),
                                    data.message,
                                    getString(R.string.dialog_ok),
                                ) {
                                    // The flag is set only when the success dialog is confirmed.
                                    viewModel.session.isDepositPaid = true
                                    onShowDialog(getString(R.string.app_name),
                                        getString(R.string.ride_req_message),
                                        getString(R.string.dialog_cancel),
                                        getString(R.string.home_ride),
                                        onClick = {
                                            if (qrCode == null) {
                                                // Without a QR code the scan screen opens with no
                                                // arguments.
                                                findNavController().navigateSafe(
                                                    MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                                                )
                                            } else {
                                                val bundle = Bundle()
                                                bundle.putString("qrCode", qrCode)
                                                bundle.putString("action", action)
                                                bundle.putString("token", token)
                                                bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                                if (isAdded) {
                                                    findNavController().navigateSafe(
                                                        R.id.action_mainFragment_to_qrCodeFragment,
                                                        bundle)
                                                }
                                            }
                                        })
                                }

                            } else {
                                // Reservation: the flag is set before the dialog, and OK reserves
                                // the vehicle when one was given.
                                viewModel.session.isDepositPaid = true
                                onShowDialog(
                                    getString(R.string.app_name),
                                    data.message,
                                    getString(R.string.dialog_ok),
                                ) {
                                    vehicle?.let {
                                        onReserve(vehicle)
                                    }
                                }
                            }
                        }
                    } else if (type == "Checkout") {
                        // For Checkout, the "confirmation" field of the reply and the intent's
                        // redirect link decide whether the card page opens.
                        val confirmation = data.data.asJsonObject.get("confirmation").asString
                        val checkoutRedirectLink =
                            paymentIntentJsonObject.get("checkout_redirect_link").asString
                        // Only "requires_confirmation" with a non-empty redirect link opens the
                        // Checkout page; any other value ends the flow with no dialog.
                        if (confirmation != null && confirmation == "requires_confirmation") {
                            if (checkoutRedirectLink.isNotEmpty()) {
                                val intent = Intent(lifecycleActivity, AddCheckoutPaymentActivity::class.java)
                                intent.putExtra("checkoutRedirectLink", checkoutRedirectLink)
                                // The result returns to checkoutPaymentActivityResultLauncher,
                                // which reads isRideCheckout and vehicleCheckout.
                                checkoutPaymentActivityResultLauncher.launch(intent)
                            }
                        }
                    } else if (paymentStatus == "pending") {
                        // Open 3-DS Activity
                        if (data.data.asJsonObject.has("confirmation")) {
                            // For a pending payment, "confirmation" must be a JSON object holding
                            // confirmation_url.
                            val confirmationObject = data.data.asJsonObject.getAsJsonObject("confirmation")
                            val confirmationUrl = confirmationObject.get("confirmation_url").asString
                            confirmationUrl?.let {
                                lifecycleActivity?.let { context ->
                                    val intent = Checkout.create3dsIntent(
                                        context, confirmationUrl
                                    )
                                    // The 3-D Secure result returns to yandex3dSecureCallback,
                                    // which reads isRideYandex and vehicleYandex.
                                    yandex3dSecureCallback.launch(intent)
                                }
                            }
                        }
                    } else {
                        // Any other status counts as paid, with the same ride prompt and
                        // reservation paths as the Stripe branch.
                        if (isRide) {
                            onShowDialog(
                                getString(R.string.app_name),
                                data.message,
                                getString(R.string.dialog_ok),
                            ) {
                                viewModel.session.isDepositPaid = true
                                onShowDialog(getString(R.string.app_name),
                                    getString(R.string.ride_req_message),
                                    getString(R.string.dialog_cancel),
                                    getString(R.string.home_ride),
                                    onClick = {
                                        if (qrCode == null) {
                                            findNavController().navigateSafe(
                                                MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                                            )
                                        } else {
                                            val bundle = Bundle()
                                            bundle.putString("qrCode", qrCode)
                                            bundle.putString("action", action)
                                            bundle.putString("token", token)
                                            bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                            if (isAdded) {
                                                findNavController().navigateSafe(
                                                    R.id.action_mainFragment_to_qrCodeFragment,
                                                    bundle)
                                            }
                                        }
                                    })
                            }

                        } else {
                            viewModel.session.isDepositPaid = true
                            onShowDialog(
                                getString(R.string.app_name),
                                data.message,
                                getString(R.string.dialog_ok),
                            ) {
                                vehicle?.let {
                                    onReserve(vehicle)
                                }
                            }
                        }
                    }
                } else {
                    // No payment intent in the reply means the deposit needs no confirmation. For
                    // a ride without a QR code, OK goes straight to the scan screen; with one, the
                    // ride prompt comes first.
                    if (isRide) {
                        onShowDialog(
                            getString(R.string.app_name),
                            data.message,
                            getString(R.string.dialog_ok),
                        ) {
                            viewModel.session.isDepositPaid = true
                            // Unlike the branches above, a missing QR code skips the ride prompt
                            // here.
                            if (qrCode == null) {
                                findNavController().navigateSafe(
                                    MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                                )
                            } else {
                                // The prompt's click passes QR code, action, token and payment
                                // methods to the scan screen.
                                onShowDialog(getString(R.string.app_name),
                                    getString(R.string.ride_req_message),
                                    getString(R.string.dialog_cancel),
                                    getString(R.string.home_ride),
                                    onClick = {
                                        val bundle = Bundle()
                                        bundle.putString("qrCode", qrCode)
                                        bundle.putString("action", action)
                                        bundle.putString("token", token)
                                        bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                        if (isAdded) {
                                            findNavController().navigateSafe(
                                                R.id.action_mainFragment_to_qrCodeFragment,
                                                bundle)
                                        }
                                    })
                            }
                        }
                    } else {
                        // Reservation path, the same as in the branches above.
                        viewModel.session.isDepositPaid = true
                        onShowDialog(
                            getString(R.string.app_name),
                            data.message,
                            getString(R.string.dialog_ok),
                        ) {
                            vehicle?.let {
                                onReserve(vehicle)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Malformed payment response: fall back to the plain success dialog
                if (isRide) {
                    onShowDialog(
                        getString(R.string.app_name),
                        data.message,
                        getString(R.string.dialog_ok),
                    ) {
                        viewModel.session.isDepositPaid = true
                        if (qrCode == null) {
                            findNavController().navigateSafe(
                                MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                            )
                        } else {
                            onShowDialog(getString(R.string.app_name),
                                getString(R.string.ride_req_message),
                                getString(R.string.dialog_cancel),
                                getString(R.string.home_ride),
                                onClick = {
                                    val bundle = Bundle()
                                    bundle.putString("qrCode", qrCode)
                                    bundle.putString("action", action)
                                    bundle.putString("token", token)
                                    bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                    if (isAdded) {
                                        findNavController().navigateSafe(
                                            R.id.action_mainFragment_to_qrCodeFragment,
                                            bundle)
                                    }
                                })
                        }
                    }

                } else {
                    viewModel.session.isDepositPaid = true
                    onShowDialog(
                        getString(R.string.app_name),
                        data.message,
                        getString(R.string.dialog_ok),
                    ) {
                        vehicle?.let {
                            onReserve(vehicle)
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a new configuration. It closes the retry dialog if one is showing, observes payment
     * methods for logged-in users, refreshes the drawer and banners, and maps config.paymentType
     * to the provider label: 2 "Yandex", 3 "ThirdParty", 4 "Checkout", any other value or null
     * "Stripe".
     */
    override fun onUserConfigSuccess() {
        if (isAdded) {
            // Dismissed only while its dialog is showing; the reference is then cleared so a later
            // failure can open a new one.
            if (configAlert != null && configAlert?.dialog != null && configAlert?.dialog
                    ?.isShowing == true
            ) {
                configAlert?.dismiss()
                configAlert = null
            }
            val config = viewModel.session.config
            if (config != null) {
                // Logged in means a non-null auth with a token of length at least 1.
                if (viewModel.session.auth != null &&(viewModel.session.auth?.token?.length ?: 0) > 0) {
                    // Each call registers another observer on the payment-method LiveData; each
                    // one writes the same field.
                    meldalinApp.paymentMethod.observe(viewLifecycleOwner) { result ->
                            paymentMethodsList = result
                    }
                }

                // The cached-config set-up is run again with the new values.
                setConfigData()
                // The label decides the branches in onDepositPaidSuccess.
                when (config.paymentType) {
                    2 -> {
                        type = "Yandex"
                    }

                    3 -> {
                        type = "ThirdParty"
                    }

                    4 -> {
                        type = "Checkout"
                    }

                    else -> {
                        type = "Stripe"
                    }
                }
            }
        }

    }

    /**
     * Opens one non-cancelable retry dialog. Retry asks for the configuration again at the shared
     * position; with no position yet, tapping it sends nothing.
     */
    override fun onUserConfigFail() {
        // Repeated failures while the dialog exists do not stack dialogs.
        if (isAdded && configAlert == null) {
            configAlert = ConfigErrorDialog.newInstance().apply {
                setSession(this@MainFragment.viewModel.session)
                setMessage(
                    this@MainFragment.getString(
                        R.string.unable_to_connect_to,
                        this@MainFragment.getString(R.string.app_name)
                    )
                )
                setOkButton(this@MainFragment.getString(R.string.retry))
                // The user cannot dismiss it without retrying.
                isCancelable = false
                setOnListener(object : ConfigErrorDialog.OnListener {
                    // Retry reuses appConfigurationObserver, so success closes this dialog through
                    // onUserConfigSuccess.
                    override fun onSubmit() {
                        val latLng: LatLng? = App.instance.latLng
                        if (latLng != null) {
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("latitude", latLng.latitude)
                            jsonObject.addProperty("longitude", latLng.longitude)
                            this@MainFragment.viewModel.getAppConfiguration(meldalinApi.userConfigurationAsync(jsonObject))
                                .observe(this@MainFragment.viewLifecycleOwner, appConfigurationObserver)
                        }
                    }
                })
            }

            // Shown with the tag "AlertDialog".
            configAlert?.show(childFragmentManager, "AlertDialog")
        }
    }

    /**
     * Starts the YooMoney tokenize screen for the organisation deposit in roubles, after storing
     * the ride flag and vehicle for the result. Nothing opens without a wallet, a configuration or
     * the host activity.
     */
    fun onPayDepositViaYandex(vehicle: Vehicle?, isRide: Boolean) {
        isRideYandex = isRide
        vehicleYandex = vehicle
        val walletData = viewModel.session.walletData
        // Both the wallet and the configuration must be cached.
        if (walletData != null) {
            val config = viewModel.session.config
            if (config != null) {
                // For example, 500.0 becomes an Amount of 500.0 RUB.
                val value = walletData.walletDetails.rawOrganizationDeposit
                val amount = Amount(
                    BigDecimal.valueOf(value),
                    Currency.getInstance("RUB")
                )
                // A missing key or shop id is passed as an empty string. Saving the payment method
                // is turned off, and the allowed method types come from Constant.
                val paymentParameters = PaymentParameters(
                    amount = amount,
                    title = getString(R.string.deposit),
                    subtitle = getString(R.string.please_proceed_with_deposit),
                    clientApplicationKey = config.yandexSecretKey ?: "",
                    shopId = config.yandexShopId ?: "",
                    savePaymentMethod = SavePaymentMethod.OFF,
                    paymentMethodTypes = Constant.PAYMENTMETHODTYPES,
                )
                // The tokenize intent needs the host activity.
                val checkoutByYandex = lifecycleActivity?.let {
                    Checkout.createTokenizeIntent(
                        it,
                        paymentParameters
                    )
                }
                // The result returns to yandexTokenizeCallback, which sends the token to the
                // server.
                if (checkoutByYandex != null) {
                    yandexTokenizeCallback.launch(checkoutByYandex)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Stripe iDEAL payment result
        if (requestCode == 10101 && resultCode == Activity.RESULT_OK) {
            // Only an OK result for that request code reaches the iDEAL handler; any other result
            // code with data falls through to the last branch.
            stripeHelper.handleStripeIdealPaymentData(data)
        } else if (requestCode == 1) {
            // GPS helper request
            gpsHelper.onActivityResult(requestCode, resultCode)
        } else if (data != null) {
            // The remaining results are offered to the app's Stripe session handler, the Stripe
            // helper and the open deposit dialog, in that order; results without data are dropped.
            meldalinApp.handleStripePaymentSessionData(requestCode, resultCode, data)
            stripeHelper.handleResultData(requestCode, data)
            // Only the most recently created deposit dialog receives it.
            preAuthDialog?.onHandleActivityResult(requestCode, resultCode, data)
        }
    }

    // Veriff REGION
    override fun onVeriffCheck(data: BaseResponse<JsonElement>) {
        // Shows the server's message. On OK it either resumes the Veriff session named in the
        // reply or starts a new one through checkVeriff, which leads to onCheckVeriffUserSuccess.
        if (!isAdded) return
        onShowDialog(
            title = getString(R.string.app_name),
            message = data.message,
            okLabel = getString(R.string.dialog_ok),
            onClick = {
                if (data.data.asJsonObject.has("veriff_session")
                ) {
                    // The session value is read as a string; an empty string is handled like a
                    // missing key.
                    val veriffSession = data.data.asJsonObject["veriff_session"].asString
                    if (veriffSession.isNullOrEmpty()) {
                        Bugfender.d("Veriff", "Start")
                        val profile = viewModel.session.profile
                        viewModel.checkVeriff(profile, viewModel.session.config)
                    } else {
                        // An existing session is opened directly with the shared branding, without
                        // asking the server for a new one.
                        val veriffConfiguration = VeriffConfiguration.Builder()
                            .branding(veriffBranding).build()
                        Bugfender.d("Veriff", "Veriff Session already started")
                        Bugfender.d("Veriff", "Veriff Session Url: https://magic.veriff.me/v/<redacted>")
                        Bugfender.d("Veriff", "Open VeriffSdk")
                        val intent = VeriffSdk.createLaunchIntent(
                            requireActivity(),
                            "https://magic.veriff.me/v/$veriffSession",
                            veriffConfiguration
                        )
                        // The SDK result returns to onVeriffLaunchResult.
                        veriffLaunchIntentCallback.launch(intent)
                    }
                } else {
                    // Without the key, a new verification is requested with the stored profile and
                    // configuration.
                    Bugfender.d("Veriff", "Start")
                    val profile = viewModel.session.profile
                    viewModel.checkVeriff(profile, viewModel.session.config)
                }
            }
        )
    }

    /**
     * Handles the Veriff SDK result. DONE reloads the profile, whose observer may mark the deposit
     * as paid; CANCELED and ERROR show the same error message; a missing result or any other
     * status does nothing.
     */
    private fun onVeriffLaunchResult(result: ActivityResult) {
        if (!isAdded) return
        // A null result intent makes fromResultIntent's value, and so the when subject, null,
        // which falls to the empty branch.
        val veriffResult = VeriffResult.fromResultIntent(result.data)
        when (veriffResult?.status) {
            // Reloading the profile reuses userProfileObserver, which runs
            // onGetUserProfileSuccess.
            VeriffResult.Status.DONE -> {
                Bugfender.d("Veriff", "VeriffResult.Status.DONE")
                viewModel
                    .getUserProfile(meldalinApi.userProfileAsync())
                    .observe(viewLifecycleOwner, userProfileObserver)
            }

            VeriffResult.Status.CANCELED -> {
                Bugfender.d("Veriff", "VeriffResult.Status.CANCELED")
                handleError(getString(R.string.veriff_error))
            }

            VeriffResult.Status.ERROR -> {
                Bugfender.d("Veriff", "VeriffResult.Status.ERROR")
                handleError(getString(R.string.veriff_error))
            }

            else -> {}
        }
    }

    override fun onVeriffManualVerification(data: BaseResponse<JsonElement>) {
        // Nothing is shown unless the reply carries verification_message.
        if (!isAdded || !data.data.asJsonObject.has("verification_message")) return

        val verificationMessage =
            data.data.asJsonObject["verification_message"].asString

        // The title falls back to the dialog_verify string when verification_title is missing.
        val verificationTitle =
            data.data.asJsonObject["verification_title"]?.asString
                ?: getString(R.string.dialog_verify)

        val dialog = AlertDialog.newInstance()
        dialog.session = viewModel.session
        dialog.message = verificationMessage
        dialog.okButton = verificationTitle
        // The button colour comes from the home UI data, or a fixed blue hex colour when none is
        // set.
        dialog.setOkButtonTextColor(
            viewModel.session.uiData?.home?.linkLabelColor ?: "#0645AD"
        )
        dialog.setCancelButton(getString(R.string.dialog_cancel))
        dialog.setAllCaps(false)
        // OK starts Veriff through checkVeriff; Cancel does nothing.
        dialog.onListener = object : AlertDialog.OnListener {
            override fun onOkClick() {
                viewModel.checkVeriff(viewModel.session.profile, viewModel.session.config)
            }

            override fun onCancelClick() {}
        }
        dialog.show(childFragmentManager, "AlertDialog")
    }

    /**
     * Stores the verification response and opens the Veriff SDK with its session token and the
     * shared branding. The result returns to onVeriffLaunchResult.
     */
    override fun onCheckVeriffUserSuccess(it: VeriffRes) {
        if (!isAdded) return
        veriffRes = it
        val veriffConfiguration =

            VeriffConfiguration.Builder().branding(veriffBranding).build()
        Bugfender.d("Veriff", "Veriff Session Url: https://magic.veriff.me/v/<redacted>")
        Bugfender.d("Veriff", "Open VeriffSdk")
        // The launch URL is built from the session token in the response.
        val intent = VeriffSdk.createLaunchIntent(
            requireActivity(),
            "https://magic.veriff.me/v/${it.verification.sessionToken}",
            veriffConfiguration
        )
        veriffLaunchIntentCallback.launch(intent)
    }
    // Veriff REGION END

    private fun onCvvAuthorizationResult(result: ActivityResult) {
        // Only an OK result is handled; a cancelled CVV screen ends the flow with no message.
        if (!isAdded) return
        if (result.resultCode == Activity.RESULT_OK) {
            // Ride mode shows the success message, then the ride prompt.
            if (isRideCheckout) {
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.yandex_success_msg),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                        viewModel.session.isDepositPaid = true
                        onShowDialog(
                            title = getString(R.string.app_name),
                            message = getString(R.string.ride_req_message),
                            okLabel = getString(R.string.dialog_cancel),
                            cancelLabel = getString(R.string.home_ride),
                            onClick = {
                                if (vehicleCheckout != null && vehicleCheckout!!.qrCode != null) {
                                    val bundle = Bundle()
                                    bundle.putString("qrCode", vehicleYandex?.qrCode)
                                    bundle.putParcelableArrayList(
                                        "paymentMethodsList",
                                        paymentMethodsList
                                    )
                                    if (isAdded) {
                                        findNavController().navigateSafe(
                                            R.id.action_mainFragment_to_qrCodeFragment,
                                            bundle
                                        )
                                    }
                                } else {
                                    findNavController().navigateSafe(R.id.action_mainFragment_to_qrCodeFragment)
                                }
                            }
                        )
                    }
                )
            } else {
                // Reservation mode sets the flag before and after the dialog, and OK reserves
                // vehicleCheckout.
                viewModel.session.isDepositPaid = true
                onShowDialog(
                    title = "Meldalin", message = getString(R.string.yandex_success_msg),
                    okLabel = getString(R.string.dialog_ok),
                    onClick = {
                        viewModel.session.isDepositPaid = true
                        vehicleCheckout?.let { onReserve(it) }
                    }
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission results go to the GPS helper, which started the request.
        gpsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Back closes an open drawer first; otherwise it finishes the host activity, which leaves the
     * app screen.
     */
    fun onBackHandle() {
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            // With no host activity nothing happens.
            lifecycleActivity?.finish()
        }
    }

    fun gotoLoginScreen(email: String?, otp: String?, token: String?) {
        // Builds the login arguments (email, OTP and token, any of which may be null) and opens
        // the login flow only while the fragment is added.
        if (!isAdded) return
        val bundle = Bundle()
        bundle.putString("email", email)
        bundle.putString("otp", otp)
        bundle.putString("token", token)
        findNavController().navigateSafe(R.id.action_mainFragment_to_loginFlowActivity, bundle)
    }

    /**
     * Focus type "1" follows the user: the map moves to the current location.
     */
    private fun setMapFocusType(focusType: String) {
        if (focusType == "1") {
            isFirstTime = false
            setCurrentLocation()
        }
    }

    /**
     * Centres the map on latLng at zoom 16, animated only when animate is true. Nothing happens
     * before the map is ready.
     */
    private fun toCurrentLatLng(animate: Boolean, latLng: LatLng) {
        val currentMap = map ?: return
        val update = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
        if (animate) currentMap.animateCamera(update) else currentMap.moveCamera(update)
    }

    /**
     * Opens the store page for the update in the app that handles the URL.
     */
    private fun onDirect(url: String) {
        // With no app that can handle the URL, startActivity throws ActivityNotFoundException,
        // which is not caught here.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
