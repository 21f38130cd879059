package com.meldalin.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.bugfender.sdk.Bugfender
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.VeriffRes
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.veriff.VeriffBranding
import com.veriff.VeriffConfiguration
import com.veriff.VeriffResult
import com.veriff.VeriffSdk

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback,
    NavigationView.OnNavigationItemSelectedListener {

    private var drawerLayout: DrawerLayout? = null

    private var isRideCheckout: Boolean = false

    private var preAuthDialog: PreAuthDialog? = null

    private var vehicleCheckout: Vehicle? = null
    private var vehicleYendex: Vehicle? = null

    private lateinit var veriffBranding: VeriffBranding
    private var veriffRes: VeriffRes? = null

    private var paymentMethodsList: ArrayList<PaymentMethod>? = arrayListOf()

    /**
     * Both launchers are created as property initializers, so they are registered while the
     * fragment is being constructed. registerForActivityResult must run before the fragment is
     * STARTED; calling it later, for example from a click handler, throws.
     */
    private val veriifLunchIntentCallBack: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onVeriffLaunchResult(result)
        }
    private val cvvAuthorizationActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCvvAuthorizationResult(result)
        }
    /**
     * A failure shows the exception message only when it is non-null. Otherwise nothing is shown.
     */
    private val userProfileObserver: Observer<Result<BaseResponse<ProfileDetails>>> =
        Observer<Result<BaseResponse<ProfileDetails>>> { result ->
            if (result is Result.Success) {
                val userProfile = result.data.data
                viewModel.setUserProfile(userProfile)

                // A null autoClockOnWalkStart counts as false. The deposit is marked paid only for
                // a verified profile with this flag set.
                val autoClockOnWalkStart = userProfile.autoClockOnWalkStart == true
                if (userProfile.isVerif && autoClockOnWalkStart) {
                    viewModel.session.setIsDepositPaid(true)
                }
                viewModel.onGetUserProfileSuccess()
            } else if (result is Result.Failure) {
                result.exception.localizedMessage?.also(::handleError)
            }
        }

    /**
     * Only one branch runs. Request code 1 always goes to the GPS helper, whatever the result code
     * or data. Every other code, including 10101 with a non-OK result, reaches the handlers below
     * only when data is non-null, and then all three receive it in this order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Stripe iDEAL payment result
        if (requestCode == 10101 && resultCode == Activity.RESULT_OK) {
            stripeHelper.handleStripeIdealPaymentData(data)
        } else if (requestCode == 1) {
            // GPS helper request
            gpsHelper.onActivityResult(requestCode, resultCode)
        } else if (data != null) {
            meldalinApp.handleStripePaymentSessionData(requestCode, resultCode, data)
            stripeHelper.handleResultData(requestCode, data)
            preAuthDialog?.onHandleActivityResult(requestCode, resultCode, data)
        }
    }

    // Veriff REGION
    override fun onVerffCheck(data: BaseResponse<JsonElement>) {
        // The server response can arrive after the fragment has detached. getString,
        // requireActivity and the dialog need an attached fragment.
        if (!isAdded) return
        onShowDialog(
            title = getString(R.string.app_name),
            message = data.message,
            positiveText = getString(R.string.dialog_ok),
            positiveListener = {
                if (data.data.asJsonObject.has("veriff_session")
                ) {
                    val veriffSession = data.data.asJsonObject["veriff_session"].asString
                    if (veriffSession.isNullOrEmpty()) {
                        Bugfender.d("Veriff", "Start")
                        val profile = viewModel.session.getProfile()
                        viewModel.checkVeriff(profile, viewModel.session.getConfig())
                    } else {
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
                        veriifLunchIntentCallBack.launch(intent)
                    }
                } else {
                    Bugfender.d("Veriff", "Start")
                    val profile = viewModel.session.getProfile()
                    viewModel.checkVeriff(profile, viewModel.session.getConfig())
                }
            }
        )
    }

    private fun onVeriffLaunchResult(result: ActivityResult) {
        if (!isAdded) return
        val veriffResult = VeriffResult.fromResultIntent(result.data)
        // A null result, for example when the activity returned no data, and any other status are
        // ignored.
        when (veriffResult?.status) {
            VeriffResult.Status.DONE -> {
                Bugfender.d("Veriff", "VeriffResult.Status.DONE")
                // Observing with viewLifecycleOwner removes the observer when the view is
                // destroyed.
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

    override fun onVerffManualVerification(data: BaseResponse<JsonElement>) {
        // Without verification_message no dialog is shown.
        if (!isAdded || !data.data.asJsonObject.has("verification_message")) return

        val verificationMessage =
            data.data.asJsonObject["verification_message"].asString

        // Falls back to the dialog_verify string when the server sends no title.
        val verificationTitle =
            data.data.asJsonObject["verification_title"]?.asString
                ?: getString(R.string.dialog_verify)

        val dialog = AlertDialog.newInstance()
        dialog.setSession(viewModel.session)
        dialog.setMessage(verificationMessage)
        dialog.setOkButton(verificationTitle)
        // Uses the configured link color, or a fixed hex color when no UI data is stored.
        dialog.setOkButtonTextColor(
            viewModel.session.getUIData()?.home?.linkLabelColor ?: "#0645AD"
        )
        dialog.setCancelButton(getString(R.string.dialog_cancel))
        dialog.setAllCaps(false)
        dialog.setOnListener(object : AlertDialog.OnListener {
            override fun onOkClick() {
                viewModel.checkVeriff(viewModel.session.getProfile(), viewModel.session.getConfig())
            }

            override fun onCancelClick() {}
        })
        dialog.show(childFragmentManager, "AlertDialog")
    }

    override fun onCheckVeriffUserSuccess(it: VeriffRes) {
        if (!isAdded) return
        // Kept so the session data stays available after the SDK returns.
        veriffRes = it
        val veriffConfiguration =

            VeriffConfiguration.Builder().branding(veriffBranding).build()
        Bugfender.d("Veriff", "Veriff Session Url: https://magic.veriff.me/v/<redacted>")
        Bugfender.d("Veriff", "Open VeriffSdk")
        val intent = VeriffSdk.createLaunchIntent(
            requireActivity(),
            "https://magic.veriff.me/v/${it.verification.sessionToken}",
            veriffConfiguration
        )
        veriifLunchIntentCallBack.launch(intent)
    }
    // Veriff REGION END

    private fun onCvvAuthorizationResult(result: ActivityResult) {
        if (!isAdded) return
        // Only RESULT_OK is handled; a cancelled authorization leaves the deposit state unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            // On this path the deposit is marked paid only after the user confirms the first
            // dialog. On the other path it is set before the dialog and again on OK.
            if (isRideCheckout) {
                onShowDialog(
                    title = getString(R.string.app_name),
                    message = getString(R.string.yandex_success_msg),
                    positiveText = getString(R.string.dialog_ok),
                    positiveListener = {
                        viewModel.session.setIsDepositPaid(true)
                        onShowDialog(
                            title = getString(R.string.app_name),
                            message = getString(R.string.ride_req_message),
                            positiveText = getString(R.string.dialog_cancel),
                            neutralText = getString(R.string.home_ride),
                            positiveListener = {
                                if (vehicleCheckout != null && vehicleCheckout!!.qrCode != null) {
                                    // Arguments are passed only when vehicleCheckout has a QR
                                    // code. Otherwise the QR screen opens with no arguments.
                                    val profileInfo = Bundle()
                                    profileInfo.putString("qrCode", vehicleYendex?.qrCode)
                                    profileInfo.putParcelableArrayList(
                                        "paymentMethodsList",
                                        paymentMethodsList
                                    )
                                    // Rechecked because this runs on a later tap, when the
                                    // fragment may already be detached.
                                    if (isAdded()) {
                                        findNavController().navigateSafe(
                                            R.id.action_mainFragment_to_qrCodeFragment,
                                            profileInfo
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
                // Set before the dialog so the paid state holds even if the dialog is dismissed
                // without OK.
                viewModel.session.setIsDepositPaid(true)
                onShowDialog(
                    title = "Meldalin", message = getString(R.string.yandex_success_msg),
                    positiveText = getString(R.string.dialog_ok),
                    positiveListener = {
                        viewModel.session.setIsDepositPaid(true)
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
        gpsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun onBackHandle() {
        // Back first closes an open start drawer. Only when it is closed does it finish the host
        // activity.
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            lifecycleActivity?.finish()
        }
    }

    fun gotoLoginScreen(email: String?, otp: String?, token: String?) {
        if (!isAdded) return
        // Null values are stored as null entries, so the login flow must accept any of the three
        // being absent.
        val bundle = Bundle()
        bundle.putString("email", email)
        bundle.putString("otp", otp)
        bundle.putString("token", token)
        findNavController().navigateSafe(R.id.action_mainFragment_to_loginFlowActivity, bundle)
    }

}
