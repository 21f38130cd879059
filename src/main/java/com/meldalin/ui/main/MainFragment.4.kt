package com.meldalin.ui.main

import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.meldalin.App
import com.meldalin.BuildConfig
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.RidePreAuth
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.observeOnce
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.location.GPSHelper
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.howtoride.HowToRideActivity
import com.meldalin.ui.wallet.WalletFragment

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding: FragmentMainBinding

    private var drawerLayout: DrawerLayout? = null
    private var preAuthDialog: PreAuthDialog? = null
    private var paymentMethodsList: ArrayList<PaymentMethod>? = null

    fun onCheckQrCode(
        qrCode: String?,
        action: String?,
        token: String?,
        uuid: String?
    ) {
        // Every scan path waits on the GPS check. A location reported by the callback is stored in
        // App even when GPS is reported disabled.
        gpsHelper.checkGpsStatus(this, object : GPSHelper.GPSCallback {
            override fun onGpsEnable(isEnable: Boolean, location: Location?) {
                location?.let { App.getInstance().latLng = LatLng(it.latitude, location.longitude) }
                // The callback can arrive after the fragment is detached, so navigation only runs
                // while it is still added.
                if (isEnable && isAdded) {
                    if (viewModel.session.auth?.token?.isNotEmpty() == true && isAdded) {
                        // For a signed-in user, a "gaiyoRide" scan with a non-empty token goes
                        // straight to the scanner and skips the deposit check below.
                        if (action != null && action == "gaiyoRide" && !token.isNullOrEmpty()
                        ) {
                            onMap(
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
                            onMap(
                                R.id.action_mainFragment_to_qrCodeFragment,
                                qrCode,
                                action,
                                token,
                                uuid
                            )
                        } else {
                            // Without a loaded config, an unpaid deposit leads nowhere and the
                            // scan is silently dropped.
                            viewModel.session.config?.let { config ->
                                if (config.paymentType == 3) {
                                    val redirectUrl: String? =
                                        config.thirdPartyPaymentRedirectUrl
                                    // A blank redirect URL aborts the flow without any message.
                                    if (redirectUrl == null || redirectUrl.isEmpty()) return
                                    var balance = 0.0
                                    viewModel.session.walletData?.walletDetails?.rawDeposit?.let { balance = it }
                                    // The query string is appended directly, so the configured URL
                                    // must already end with its own separator. Quotes are stripped
                                    // from the session token. The amount is in hundredths,
                                    // truncated by toInt, so a rawDeposit of 12.5 sends
                                    // amount=1250, and a missing deposit sends 0.
                                    val url = redirectUrl + "userInfo=" + viewModel.session.token
                                        .replace("\"", "") + "&amount=" + (balance.toFloat() * 100).toInt()
                                    on(
                                        R.id.action_mainFragment_to_webFragment,
                                        getString(R.string.payment_title), url
                                    )
                                } else {
                                    // The dialog is attached through the child fragment manager
                                    // and needs a host activity.
                                    if (lifecycleActivity == null) return
                                    preAuthDialog = PreAuthDialog.newInstance()
                                    preAuthDialog?.meldalinApp = meldalinApp
                                    preAuthDialog?.session = viewModel.session
                                    preAuthDialog?.type = 0
                                    // The listener keeps the scan arguments except uuid. A
                                    // successful pre-auth forwards its transaction id in the uuid
                                    // slot instead.
                                    preAuthDialog?.listener = PreAuthListener(
                                        this@MainFragment,
                                        qrCode,
                                        action,
                                        token
                                    )
                                    val dialog = preAuthDialog ?: return
                                    val transaction = childFragmentManager.beginTransaction()
                                    transaction.add(dialog, "PreAuthDialog")
                                    // State loss is allowed because this runs from an asynchronous
                                    // GPS callback that may fire after state is saved. In that
                                    // case the dialog may not survive a restore.
                                    transaction.commitAllowingStateLoss()
                                }
                            } ?: return
                        }
                        return
                    }
                    // A user who is not signed in can still continue a "gaiyoRide" scan that has a
                    // token.
                    if (action != null && action == "gaiyoRide" && !token.isNullOrEmpty()) {
                        onMap(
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

    private fun onMap(id: Int, qrCode: String?, action: String?, token: String?, uuid: String?) {
        val bundle = Bundle()
        bundle.putString("qrCode", qrCode)
        bundle.putString("action", action)
        bundle.putString("token", token)
        bundle.putString("uuid", uuid)
        // A null payment method list is stored as a null entry under the same key.
        bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
        findNavController().navigateSafe(id, bundle)
    }

    private fun on(id: Int, title: String, url: String?) {
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("url", url)
        findNavController().navigateSafe(id, bundle)
    }

    private fun checkForceUpdate() {
        if (isAdded) {
            val config: Config? = viewModel.session.config
            // Only the value 1 forces an update. The dialog cannot be dismissed, so its button is
            // the only way out.
            if (config != null && config.androidForceUpdate == 1) {
                val dialog = AlertDialog.newInstance()
                dialog.session = viewModel.session
                dialog.message = config.releaseNoteAndroid
                dialog.okButton = getString(R.string.dialog_update)
                dialog.isCancelable = false
                dialog.onListener = ForceUpdateListener(config, this@MainFragment)
                dialog.show(childFragmentManager, "AlertDialog")
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawerLayout?.closeDrawer(GravityCompat.START)
        // Navigation waits until the drawer has had time to close. The item is captured, so the
        // delayed block acts on the tapped entry.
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
                R.id.navSupport -> {
                    // With no config loaded, Support does nothing. An empty support URL falls back
                    // to the in-app tickets screen.
                    viewModel.session.config?.let { config ->
                        if (config.supportUrl.isNullOrEmpty()) {
                            findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToSupportTicketsFragment())
                        } else {
                            on(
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
                        on(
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
                            on(
                                R.id.action_mainFragment_to_webFragment,
                                getString(R.string.how_to_ride_title),
                                config.howToRideUrl
                            )
                        }
                    }
                }
                R.id.navPrivacyPolice -> {
                    viewModel.session.config?.let { config ->
                        on(
                            R.id.action_mainFragment_to_webFragment,
                            getString(R.string.privacy_policy),
                            config.termsUrl
                        )
                    }
                }
                R.id.navSafety -> {
                    on(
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
        // Returning true marks the tapped item as selected.
        return true
    }

    override fun onResume() {
        super.onResume()
        // onResume can run while the fragment is detaching, and the binding and view model calls
        // below need it attached.
        if (lifecycleActivity == null || !isAdded) return
        if (viewModel.session.auth?.token?.isNotEmpty() == true) {
            binding.btnScan.text = getString(R.string.main_start_ride)
            binding.btnProfile.visible()
            binding.loginLayout.gone()
            binding.btnScan.visible()
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // The services list is fetched after a delay, and the fragment is checked again
            // because it may have been removed meanwhile.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    onGetServicesList() ?: return@postDelayed
                }
            }, 400)
        } else {
            binding.loginLayout.visible()
            binding.btnScan.gone()
            binding.btnProfile.gone()
            // Signed-out users cannot open the drawer, by either swipe or gesture.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        // observeOnce recenters the map once per resume instead of following every location
        // update.
        meldalinApp.locationProviderLiveData.observeOnce { location ->
            location?.let {
                toCurrentLatLng(false, LatLng(it.latitude, location.longitude))
            }
        }
        // This is a static flag shared with WalletFragment. It is cleared before the dialog opens,
        // so the success message shows once per payment.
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
                    viewModel.session.config?.let { ver ->
                        if (Build.VERSION.SDK_INT < ver.androidVersion!!) {
                            checkForceUpdate()
                        }
                    }
                }
            }
        }
    }

    /**
     * The scan arguments are kept so that either dialog choice can resume the same scan.
     */
    private inner class PreAuthListener(
        private val mainFragment: MainFragment,
        private val qrCode: String?,
        private val action: String?,
        private val token: String?
    ) : PreAuthDialog.OnListener {
        override fun onPayNow(transactionId: String?, ridePreAuth: RidePreAuth?) {
            mainFragment.onMap(
                R.id.action_mainFragment_to_qrCodeFragment, qrCode, action,
                token, transactionId
            )
        }

        /**
         * Choosing later opens the scanner with no transaction id.
         */
        override fun onLater() {
            mainFragment.onMap(R.id.action_mainFragment_to_qrCodeFragment, qrCode, action, token, null)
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

    private inner class ForceUpdateListener(
        private val config: Config?, private val mainFragment: MainFragment
    ) : AlertDialog.OnListener {
        /**
         * Debug builds open the staging store URL, and other builds open the live one.
         */
        override fun onYes(alpha: String, payload: String) {
            val url =
                if (BuildConfig.DEBUG) config!!.androidUrlStaging else config!!.androidUrlLive
            mainFragment.onDirect(url)
        }

        override fun onNo() {}
    }
}
