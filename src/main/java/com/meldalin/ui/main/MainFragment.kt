package com.meldalin.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.RequestManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.adapter.BannerAdapter
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.LiveRide
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.VeriffRes
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.location.GPSHelper
import com.meldalin.ui.dialog.ConfigErrorDialog
import com.meldalin.ui.dialog.DockingDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.dialog.SelectedBikeDialogFragment
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.StripeHelper
import com.meldalin.utils.ViewModelProviderFactory
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import com.veriff.VeriffBranding
import java.util.ArrayList
import org.koin.android.ext.android.inject

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    private var mapFragment: SupportMapFragment? = null
    private var map: GoogleMap? = null
    private var binding: FragmentMainBinding? = null
    private var drawerLayout: DrawerLayout? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var dockingDialog: DockingDialog? = null
    private var preAuthDialog: PreAuthDialog? = null
    private var selectedBikeDialogFragment: SelectedBikeDialogFragment? = null
    private var googlePayLauncher: GooglePayLauncher? = null
    private var googlePayPaymentMethodLauncher: GooglePayPaymentMethodLauncher? = null
    private var isAttached = false
    private var isMarkerClick = false
    private var isGooglePayAvailable = false
    private var configAlert: ConfigErrorDialog? = null
    private var isLocationUpdate=false
    private var requestManager: RequestManager? = null
    private var veriffBranding: VeriffBranding? = null
    private var veriffRes: VeriffRes? = null
    private var isRideCheckout = false
    private var vehicleCheckout: Vehicle? = null

    private val factory: ViewModelProviderFactory by inject()

    /**
     * Scoped to this fragment, so the view model lives as long as the fragment, not the activity.
     */
    override val viewModel: MainViewModel by lazy {
        ViewModelProvider(
            this, factory
        ).get(
            MainViewModel::class.java
        )
    }

    override val bindingVariable: Int by lazy { BR.viewModel }

    override val layoutId: Int by lazy { R.layout.fragment_main }

    override val isStatusBar: Boolean by lazy { true }

    /**
     * Lazy because requireActivity() throws until the fragment is attached; the first use must
     * come after onAttach.
     */
    private val gpsHelper by lazy { GPSHelper(requireActivity(), 1) }
    private var isFirstTime = true
    /**
     * Same attachment rule as gpsHelper: first access must happen while an activity is attached.
     */
    private val stripeHelper: StripeHelper by lazy { StripeHelper(requireActivity()) }
    /**
     * Payment provider name; "Stripe" until something else is chosen.
     */
    private var type = "Stripe"
    private var paymentMethodsList: ArrayList<PaymentMethod> = ArrayList<PaymentMethod>()

    // When neither flag is set the GPS status is checked first; otherwise the map moves to the current location.
    private val pairObserver = Observer<Pair<Boolean, Boolean>> {
        if (it.first || it.second) {
            // Cleared so later updates are not treated as the first location fix.
            isFirstTime = false
            setCurrentLocation()
        } else {
            gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
                override fun onProvideError(error: String?) {
                    // A provider error leads to the permission dialog.
                    gpsHelper.showPermissionDialog(this@MainFragment)
                }

                override fun onGpsSettingStatus(enabled: Boolean) {
                }

                override fun onGpsAlertCanceledByUser() {
                }
            })
        }
    }
    private var isRideYendex = false
    private var isRideGPay = false
    /**
     * lateinit: reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vehicleYendex: Vehicle
    private var vehicleGPay:Vehicle? = null
    private val meldalinApp: MeldalinApp by inject()
    private val meldalinApi: MeldalinApi by inject()
    /**
     * Nullable, but starts as false rather than null.
     */
    private var googlePayPaymentMethod: Boolean? = false

    /**
     * Observers are kept as fields so the same instance is reused each time; LiveData ignores a
     * repeat registration of the same observer for the same owner, so no duplicate callbacks are
     * delivered.
     */
    private val userProfileObserver = Observer<Result<BaseResponse<ProfileDetails>>> {
        handleUserProfile(this, it)
    }
    private val appConfigurationObserver = Observer<Result<BaseResponse<Config>>> {
        handleAppConfiguration(this, it)
    }
    private val checkLiveRideObserver = Observer<Result<BaseResponse<LiveRide>>> {
        handleCheckLiveRide(this, it)
    }
    private val zoneDataObserver = Observer<Result<BaseResponse<MarkerData>>> {
        handleZoneData(this, it)
    }
    private val vehicleDataObserver = Observer<Result<BaseResponse<MarkerData>>> {
        handleVehicleData(this, it)
    }
    private val geofenceDataObserver = Observer<Result<BaseResponse<MarkerData>>> {
        handleGeofenceData(this, it)
    }
    private val stationDataObserver = Observer<Result<BaseResponse<MarkerData>>> {
        handleStationData(this, it)
    }

    /**
     * Result launchers are registered while the fragment is being constructed because AndroidX
     * only accepts registration before the fragment reaches the created state; registering later
     * throws IllegalStateException.
     */
    private val checkoutPaymentActivityResultLauncher1: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleCheckoutPaymentResult(this, it)
        }
    private val yandex3dSecureCallback: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleYandex3dSecureResult(this, it)
        }
    private val yandexTokenizeCallback: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleYandexTokenizeResult(this, it)
        }
    private val veriifLunchIntentCallBack: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleVeriffLaunchResult(this, it)
        }
    private val cvvAuthorizationActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleCvvAuthorizationResult(this, it)
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set only after super.onAttach has succeeded and cleared before super.onDetach runs, so
        // the flag is false whenever no context is attached.
        isAttached = true
    }
    override fun onDetach() {
        isAttached = false
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before any observer can deliver data, so view model callbacks always
        // find a navigator.
        viewModel.setNavigator(this)

    }
    private var bannerAdapter: BannerAdapter?= null
}
