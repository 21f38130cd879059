package com.meldalin.ui.main

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.bugfender.sdk.Bugfender
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.view.applyClickShrink
import com.stripe.android.googlepaylauncher.GooglePayEnvironment
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import com.veriff.VeriffBranding
import kotlin.Pair
import timber.log.Timber

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding: FragmentMainBinding

    private var requestManager: RequestManager? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var drawerLayout: DrawerLayout? = null
    private var mapFragment: SupportMapFragment? = null
    private var isRideGPay = false
    private var vehicleGPay: Vehicle? = null
    private var map: GoogleMap? = null
    private var veriffBranding: VeriffBranding? = null
    private var googlePayPaymentMethodLauncher: GooglePayPaymentMethodLauncher? = null
    private var googlePayLauncher: GooglePayLauncher? = null
    private var googlePayPaymentMethod: Boolean? = null
    private var isGooglePayAvailable = false
    /**
     * The first value shows or hides the current-location button. The second value, when true,
     * switches the map focus type to "1". A false second value leaves the focus type unchanged.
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

            if (pair.second) {
                setMapFocusType("1")
            }
        }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = getViewDataBinding()
        drawerLayout = binding.drawerLayout
        actionBarDrawerToggle = ActionBarDrawerToggle(
            requireActivity(), drawerLayout, R.string.app_name, R.string.app_name
        )
        // The toggle is registered before syncState so the drawer indicator matches the drawer's
        // current state.
        drawerLayout!!.addDrawerListener(actionBarDrawerToggle!!)
        actionBarDrawerToggle?.syncState()
        binding.navigationView.setNavigationItemSelectedListener(this)
        // This cast throws if R.id.map does not hold a SupportMapFragment.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment?.getMapAsync(this)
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

        // auth is checked once and then dereferenced with !!, so it must not change between these
        // reads.
        if (viewModel.getSession().auth != null) {
            Bugfender.setDeviceString(
                "Mobile Number",
                "${viewModel.getSession().auth!!.countryCode} ${viewModel.getSession().auth!!.phoneNumber}"
            )
        }

        binding.navigationView.apply {
            getHeaderView(0).apply {
                val headerDivider: View = findViewById(R.id.headerDivider)
                headerDivider.setBackgroundColor(viewModel.getColor(viewModel.menu.separatorColor))
                val navHeader: LinearLayout = findViewById(R.id.navHeader)
                navHeader.setBackgroundColor(viewModel.getColor(viewModel.menu.logoBackgroundView))
            }

        }

        binding.navigationView.setItemTextColor(ColorStateList.valueOf(viewModel.getColor(viewModel.menu.menuOptionViewTextColor)))
        binding.navigationView.setItemIconTintList(ColorStateList.valueOf(viewModel.getColor(viewModel.menu.menuOptionViewImageTintColor)))

        // Environment marker shown after the version number
        val devVersion = if ("htm" == "meldalin") "D" else "P"

        // navSafety is forced visible only when the literal equals "goat". Otherwise the menu's
        // own visibility applies.
        if ("htm" == "goat") {
            binding.navigationView.menu.findItem(R.id.navSafety).isVisible = true
        }

        binding.txtVersionDetails.text =
            "${getString(R.string.version)} 4.7 (49) ($devVersion)"

        setConfigData()

        binding.btnScan.applyClickShrink()

        binding.btnCurrentLocation.applyClickShrink()
        binding.btnProfile.applyClickShrink()
        binding.btnLogin.applyClickShrink()
        binding.btnRegister.applyClickShrink()

        // The button stays hidden until pairObserver receives a status with a true first value.
        binding.btnCurrentLocation.gone()

        binding.btnScan.clickWithDebounce { onUnlockHandle() }
        binding.btnCurrentLocation.clickWithDebounce { onCurrentLocationHandle() }
        binding.btnLogin.clickWithDebounce { onLoginHandle() }
        binding.btnRegister.clickWithDebounce { onRegisterHandle() }

        lifecycleActivity?.apply {
            requestManager = Glide.with(this)

            // Observing with viewLifecycleOwner drops pairObserver when the view is destroyed, so
            // binding is not touched after that.
            getMeldalinApp().gPSAndLocationPermissionStatusLiveData.observe(
                viewLifecycleOwner, pairObserver
            )
        }


        if (arguments != null) {
            val qrCode = arguments!!.getString("qrCode")
            val uuid = arguments!!.getString("uuid")
            val action = arguments!!.getString("action")
            val token = arguments!!.getString("token")
            val email = arguments!!.getString("email")
            val otp = arguments!!.getString("otp")
            if (action == "gaiyoRide" && !token.isNullOrEmpty()) {
                // Only the token-based ride clears arguments, so it runs once; if the view is
                // recreated, the qrCode branch below sees its arguments again and re-posts the
                // check.
                arguments = null
                // Posted to the main looper rather than called directly, so onCheckQrCode runs
                // about 500 ms after onViewCreated has finished its setup.
                Handler(Looper.getMainLooper()).postDelayed({
                    onCheckQrCode(qrCode, action, token, uuid)
                }, 500)
            } else if (qrCode != null) {
                Handler(Looper.getMainLooper()).postDelayed({
                    onCheckQrCode(qrCode, action, token, uuid)
                }, 500)
            } else {
                // Login is opened only when there is no qrCode and both email and otp are present.
                // If just one of them is present, nothing happens.
                if (email != null && otp != null) {
                    gotoLoginScreen(email, otp, null)
                }
            }
        }

        // Both launchers are built only after payment init succeeds. If init fails, they stay null
        // and isGooglePayAvailable stays false.
        getMeldalinApp().getPaymentMethodInit(
            onPaymentMethodInitSuccess = {
                Log.d("my_tag", "Payment Init Success")
                //Init Google Pay
                val googlePayEnvironment = when ("htm") {
                    "meldalin" -> GooglePayEnvironment.Test
                    else -> {
                        // For "htm", both launchers get the Production environment.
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
                    this::googlePayReadyCallback,
                    this::googlePayResultCallback
                )
            },
            onPaymentMethodInitFailed = { }
        )

        // The force-update check runs last, after all views and listeners are set up.
        checkForceUpdate()
    }

    private fun onGooglePayReady(status: Boolean) {
        Log.d("my_tag", "isReady :: $status")
        isGooglePayAvailable = status
    }

    /**
     * A completed capture sends the wallet's organization deposit as the amount. If there is no
     * wallet data, no request is made.
     */
    private fun onGooglePayResult(googlePayPaymentMethodLauncher: GooglePayPaymentMethodLauncher.Result) {
        when (googlePayPaymentMethodLauncher) {
            is GooglePayPaymentMethodLauncher.Result.Completed -> {
                // Payment details successfully captured.
                viewModel.getSession().getWalletData()?.let { wallet ->
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("amount", wallet.walletDetails.rawOrganizationDeposit)
                    jsonObject.addProperty("paymentMethodId", googlePayPaymentMethodLauncher.paymentMethod.id)
                    // The value is null until the first result arrives. It becomes true after a
                    // capture, and false after a cancel or failure.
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
            GooglePayPaymentMethodLauncher.Result.Canceled -> {
                // User cancelled the payment operation.
                binding.btnScan.enable()
                // A cancel or failure re-enables the scan button and clears isRideGPay, so a later
                // deposit is not treated as a ride payment.
                googlePayPaymentMethod = false
                isRideGPay = false
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.there_is_some_issue_with_payment),
                    okLabel = getString(R.string.dialog_ok),
                    onOkClick = { }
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
                    onOkClick = { }
                )
            }
        }
    }
}
