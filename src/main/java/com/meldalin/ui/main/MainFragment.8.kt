package com.meldalin.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.bugfender.sdk.Bugfender
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.Auth
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.RideData
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.location.LocationService
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.DockingDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.dialog.SelectedBikeDialogFragment
import com.meldalin.utils.AppConstant
import com.meldalin.utils.RideCacheData
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import kotlinx.coroutines.Deferred
import retrofit2.Response

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    var vehicleCheckout: Vehicle? = null
    var isRideCheckout: Boolean = false

    private var vehicleGPay: Vehicle? = null
    private var isRideGPay = false

    lateinit var cvvAuthorizationActivityResultLauncher: ActivityResultLauncher<Intent?>
    private var googlePayPaymentMethodLauncher: GooglePayPaymentMethodLauncher? = null
    private var isGooglePayAvailable = false

    private var isAttached = false

    private var dockingDialog: DockingDialog? = null
    private var preAuthDialog: PreAuthDialog? = null

    private var selectedBikeDialogFragment: SelectedBikeDialogFragment? = null

    private fun reserveVehicle(vehicle: Vehicle?) {
        // A null vehicle sends no request.
        if (vehicle != null) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("qrCode", vehicle.qrCode)
            // Coordinates are sent only once a location is known. The reservation is requested
            // without them otherwise.
            val latLng: LatLng? = App.getInstance().latLng
            if (latLng != null) {
                jsonObject.addProperty("latitude", latLng.latitude)
                jsonObject.addProperty("longitude", latLng.longitude)
            }
            userRideReserve(jsonObject, vehicle)
        }
    }

    private fun onReserveVehicle(vehicle: Vehicle?) {
        val auth: Auth? = viewModel.session.auth
        // A null or empty token counts as signed out, and the user is sent to the login flow
        // further down.
        if (auth != null && !auth.token.isNullOrEmpty()) {
            // With the deposit already paid, no payment screen is shown and the reservation goes
            // ahead.
            if (viewModel.session.isDepositPaid) {
                onReserve(vehicle)
                return
            }
            // Without a loaded config the deposit step cannot be chosen, so the call does nothing.
            val config: Config = viewModel.session.config ?: return
            if (config.paymentType != 3) {
                if (lifecycleActivity == null) return
                preAuthDialog = PreAuthDialog.newInstance()
                preAuthDialog?.meldalinApp = meldalinApp
                preAuthDialog?.session = viewModel.session
                preAuthDialog?.type = 0
                preAuthDialog?.listener = object : PreAuthDialog.OnListener {
                    override fun onPayDeposit(paymentMethod: PaymentMethod?) {
                        if (paymentMethod != null) {
                            // Ids are matched exactly and ahead of the customerId test. A method
                            // whose id is one of these never takes the Checkout path.
                            if (paymentMethod.id == "BanContact123") {
                                onBanContact()
                            } else if (paymentMethod.id == "IdealPayment123") {
                                onSelectBank()
                            } else if (paymentMethod.id == "GooglePay") {
                                presentGooglePayLauncher(false, vehicle)
                            } else if (paymentMethod.customerId == "Checkout") {
                                // These fields are public and set before the CVV screen opens,
                                // because its result comes back through the launcher after this
                                // listener has returned.
                                isRideCheckout = false
                                vehicleCheckout = vehicle
                                val bundle = Bundle()
                                bundle.putBoolean("isCheckoutPayment", true)
                                bundle.putString("checkoutSourceId", paymentMethod.id)
                                bundle.putInt("type", 0)
                                val checkoutConfig: Config? = viewModel.session.config
                                if (checkoutConfig != null) {
                                    // Only a value of exactly 1 sends the user to the CVV screen.
                                    // Any other value charges the saved source straight away.
                                    if (checkoutConfig.isCheckoutCvvRequired() != 1) {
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
                                // Any method not matched above is charged by its stored id.
                                val jsonObject = JsonObject()
                                jsonObject.addProperty("paymentMethodId", paymentMethod.id)
                                viewModel.userAddDepositMoney(
                                    jsonObject, false, vehicle, vehicle?.qrCode, null, null
                                )
                            }
                        }
                    }

                    override fun onSelectBank() {
                        // A new LiveData is made for each selection so that a bank picked earlier
                        // is not replayed to the new observer. The observer is tied to the view
                        // lifecycle and goes away with the view.
                        App.getInstance().selectedBankName = MutableLiveData()
                        App.getInstance().selectedBankName?.observe(
                            viewLifecycleOwner,
                            Observer<BankName> { name -> onPayViaIdealPayment(0, name) }
                        )
                        navigateSafe(
                            findNavController(),
                            MainFragmentDirections.actionMainFragmentToBankFragment()
                        )
                    }

                    override fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {
                        // The type argument is not used here. The deposit is always paid as a
                        // non-ride payment.
                        onPayDepositViaIdealPayment(selectedBank, vehicle, false)
                    }

                    override fun onPayViaYanDex() {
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
                val dialog = preAuthDialog ?: return
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                transaction.add(dialog, "PreAuthDialog")
                // Allowing state loss lets the dialog be added even after state was saved. In that
                // case the dialog may not come back when the fragment is restored.
                transaction.commitAllowingStateLoss()
                return
            }
            // payment type 3 pays the deposit on a third-party page shown in the web screen
            val thirdPartyPaymentRedirectUrl = config.thirdPartyPaymentRedirectUrl
            if (thirdPartyPaymentRedirectUrl.isNullOrEmpty()) return
            // With no wallet data the deposit counts as 0, so the amount sent is 0.
            val deposit: Float =
                (viewModel.session.walletData?.walletDetails?.rawDeposit ?: 0.0).toFloat()
            val url = thirdPartyPaymentRedirectUrl +
                "userInfo=${viewModel.session.token.replace("\"", "")}&amount=${(deposit * 100).toInt()}"
            val bundle = Bundle()
            bundle.putString("title", getString(com.meldalin.R.string.payment_title))
            bundle.putString("url", url)
            navigateSafe(
                findNavController(),
                com.meldalin.R.id.action_mainFragment_to_webFragment,
                bundle
            )
            return
        }
        // Navigation happens only while the fragment is attached, so a late call does not crash on
        // the missing NavController.
        if (isAdded) {
            navigateSafe(
                findNavController(),
                MainFragmentDirections.actionMainFragmentToLoginFlowActivity()
            )
        }
    }

    override fun onMarkerSuccess(markerData: MarkerData) {
        if (isAttached) {
            isAdded
        }
    }

    override fun onRideRequestSuccess(data: RideData, qrCode: String) {
        if (isAdded) {
            RideCacheData.getInstance().rideData = data
            RideCacheData.getInstance().qrCode = qrCode
            RideCacheData.getInstance().isNewRideAdded = true
            navigateSafe(
                findNavController(),
                MainFragmentDirections.actionMainFragmentToRideFragment()
            )
        }
    }

    override fun onRideReserveSuccess(data: JsonElement, vehicle: Vehicle) {
        // Both fields must be present and numeric. A missing key throws and the vehicle is left
        // unchanged.
        val reserveStartTimestamp: Long = data.asJsonObject.get("reserve_start_timestamp").asLong
        val reserveMinutes: Int = data.asJsonObject.get("reserve_minutes").asInt
        vehicle.reserved = 1
        vehicle.reservedByMe = 1
        vehicle.reservationMinutes = reserveMinutes
        vehicle.reserveStartTimestamp = reserveStartTimestamp

        // The docking dialog is updated only while it is on screen. Otherwise the bike sheet, if
        // one exists, gets the update.
        if (dockingDialog != null && dockingDialog!!.dialog?.isShowing == true) {
            dockingDialog!!.updateVehicleData(vehicle)
        } else if (selectedBikeDialogFragment != null) {
            selectedBikeDialogFragment!!.updateData(vehicle)
        }
    }

    override fun onRideCancelReserveSuccess(data: JsonElement, vehicle: Vehicle) {
        vehicle.reserved = 0
        vehicle.reservedByMe = 0

        if (dockingDialog != null && dockingDialog!!.dialog?.isShowing == true) {
            dockingDialog!!.updateVehicleData(vehicle)
        } else if (selectedBikeDialogFragment != null) {
            selectedBikeDialogFragment!!.updateData(vehicle)
        }
    }

    override fun onRideLiveSuccess() {
        if (isAdded) {
            navigateSafe(
                findNavController(),
                MainFragmentDirections.actionMainFragmentToRideFragment()
            )
        }
    }

    private inner class RunningRideServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast assumes the binder comes from LocationService. Any other binder throws
            // ClassCastException.
            val locationService = (binder as LocationService.LocalLocalBinder).getService()
            locationService.getLocationWithCallback(AppConstant.GET_CURRENT_RIDE)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * The service is started and then bound, so it keeps running after the connection is dropped.
     * Both use the application context, not the fragment. If the platform refuses the start, for
     * example from the background, only a stack trace is printed.
     */
    override fun omRunningRideFail() {
        try {
            val intent = Intent(App.getInstance(), LocationService::class.java)
            App.getInstance().startService(intent)
            App.getInstance().bindService(intent, RunningRideServiceConnection(), Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun presentGooglePayLauncher(isRide: Boolean, vehicle: Vehicle?) {
        if (isGooglePayAvailable) {
            // The launcher reports its result after this method has returned, so the ride flag and
            // vehicle are kept in fields for that later result.
            isRideGPay = isRide
            vehicleGPay = vehicle
            val walletData: WalletData? = viewModel.session.walletData
            if (walletData != null) {
                if (googlePayPaymentMethodLauncher != null) {
                    // toInt drops any fraction, so 25.9 becomes 25. Either !! throws if the wallet
                    // has no details or no organization deposit.
                    val deposit: Int = walletData.walletDetails!!.rawOrganizationDeposit!!.toInt()
                    googlePayPaymentMethodLauncher!!.present("CAD", deposit)
                }
            }
        } else {
            val title = getString(com.meldalin.R.string.app_name)
            val message = getString(com.meldalin.R.string.there_is_some_issue_with_payment)
            val positiveButtonText = getString(com.meldalin.R.string.dialog_ok)
            onShowDialog(title, message, positiveButtonText
            ) { presentGooglePayLauncher_lambda_107(it) }
        }
    }

    fun onPayDepositViaIdealPayment(
        selectedBank: BankName?,
        vehicle: Vehicle?,
        isRide: Boolean
    ) {
        if (isAdded) {
            val walletData: WalletData? = viewModel.session.walletData
            if (walletData != null) {
                val jsonObjectAddDepositMoney = JsonObject()
                jsonObjectAddDepositMoney.addProperty("isIdealPaymentMethodType", true)
                jsonObjectAddDepositMoney.addProperty(
                    "amount",
                    walletData.walletDetails!!.rawOrganizationDeposit
                )
                val response: Deferred<Response<BaseResponse<JsonElement>>>?
                val config: Config? = viewModel.session.config
                // Only a value of exactly 1 uses the multi-currency endpoint, which also needs the
                // fleet id sent as a string.
                if (config != null && config.isMultiCurrency() == 1) {
                    jsonObjectAddDepositMoney.addProperty(
                        "fleetId",
                        App.getInstance().currencyFleetId.toString()
                    )
                    response = meldalinApi.userAddDepositMoneyMultiCurrencyAsync(jsonObjectAddDepositMoney)
                } else {
                    response = meldalinApi.userAddDepositMoneyAsync(jsonObjectAddDepositMoney)
                }
                viewModel.addDeposit(response)!!.observe(viewLifecycleOwner
                ) { addDepositMoneyRequest ->
                    if (addDepositMoneyRequest is Result.Success) {
                        val responseResource = addDepositMoneyRequest
                        val responseBaseResponse: BaseResponse<JsonElement> =
                            responseResource.data as BaseResponse<JsonElement>
                        // The HTTP call can succeed while the body reports failure. Only a body
                        // code of 200 counts as a paid deposit, and any other code shows the
                        // body's message.
                        if (responseBaseResponse.code == 200) {
                            Bugfender.d("", "deposit success")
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
                            Bugfender.d("", "deposit fail")
                            handleError(responseBaseResponse.message)
                        }
                    } else if (addDepositMoneyRequest is Result.Failure) {
                        Bugfender.d("", "deposit fail")
                        val exception = addDepositMoneyRequest.exception
                        // A failure that carries no exception shows no error to the user.
                        if (exception != null) {
                            handleError(exception.message!!)
                        }
                    }
                }
            }
        }
    }
}
