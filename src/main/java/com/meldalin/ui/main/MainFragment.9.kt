package com.meldalin.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.ui.checkout.AddCheckoutPaymentActivity
import com.meldalin.utils.StripeHelper
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import org.koin.androidx.viewmodel.ext.android.viewModel
import ru.yoomoney.sdk.kassa.payments.Checkout

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {
    private var lastClickTime: Long = 0

    override val viewModel: MainViewModel by viewModel()
    override val layoutId: Int = R.layout.fragment_main

    private lateinit var googleMap: GoogleMap
    private lateinit var availableVehicles: ArrayList<AvailableVehicle?>
    private lateinit var checkoutPaymentActivityResultLauncher1: ActivityResultLauncher<Intent>
    private lateinit var yandex3dSecureCallback: ActivityResultLauncher<Intent>

    private lateinit var stripeHelper: StripeHelper

    lateinit var onFavoriteListener: OnFavoriteListener

    private var type: String? = null

    private var googlePayPaymentMethod: Boolean? = null
    private var googlePayLauncher: GooglePayLauncher? = null

    internal var paymentMethodsList = ArrayList<PaymentMethod>()

    @SuppressLint("MissingPermission")
    override fun onReserve(vehicle: Vehicle) {
        bookVehicle(vehicle)
    }

    override fun onDepositPaidSuccess(
        data: BaseResponse<JsonElement>,
        isRide: Boolean,
        vehicle: Vehicle?,
        qrCode: String?,
        action: String?,
        token: String?,
        selectedBank: BankName?
    ) {
        if (isAdded) {
            try {
                if (data.data.asJsonObject.has("payment_intent_response")) {
                    val paymentIntentJsonObject =
                        data.data.asJsonObject.getAsJsonObject("payment_intent_response")
                    val clientSecret = paymentIntentJsonObject.get("client_secret").asString
                    val paymentMethodId = paymentIntentJsonObject.get("payment_method").asString
                    val paymentStatus = paymentIntentJsonObject.get("status").asString

                    if (type == "Stripe") {
                        if (paymentStatus == "requires_confirmation") {
                            if (googlePayPaymentMethod == true) {
                                googlePayLauncher?.presentForPaymentIntent(clientSecret)
                            } else {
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
                                                navigateSafe(
                                                    findNavController(),
                                                    MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                                                )
                                            } else {
                                                val bundle = Bundle()
                                                bundle.putString("qrCode", qrCode)
                                                bundle.putString("action", action)
                                                bundle.putString("token", token)
                                                bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                                if (isAdded) {
                                                    navigateSafe(findNavController(),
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
                    } else if (type == "Checkout") {
                        val confirmation = data.data.asJsonObject.get("confirmation").asString
                        val checkoutRedirectLink =
                            paymentIntentJsonObject.get("checkout_redirect_link").asString
                        if (confirmation != null && confirmation == "requires_confirmation") {
                            if (checkoutRedirectLink.isNotEmpty()) {
                                val intent = Intent(lifecycleActivity, AddCheckoutPaymentActivity::class.java)
                                intent.putExtra("checkoutRedirectLink", checkoutRedirectLink)
                                checkoutPaymentActivityResultLauncher1.launch(intent)
                            }
                        }
                    } else if (paymentStatus == "pending") {
                        // Open 3-DS Activity
                        if (data.data.asJsonObject.has("confirmation")) {
                            val confirmationOBject = data.data.asJsonObject.getAsJsonObject("confirmation")
                            val confirmationUrl = confirmationOBject.get("confirmation_url").asString
                            confirmationUrl?.let {
                                lifecycleActivity?.let { context ->
                                    val intent = Checkout.create3dsIntent(
                                        context, confirmationUrl
                                    )
                                    yandex3dSecureCallback.launch(intent)
                                }
                            }
                        }
                    } else {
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
                                            navigateSafe(
                                                findNavController(),
                                                MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                                            )
                                        } else {
                                            val bundle = Bundle()
                                            bundle.putString("qrCode", qrCode)
                                            bundle.putString("action", action)
                                            bundle.putString("token", token)
                                            bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                            if (isAdded) {
                                                navigateSafe(findNavController(),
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
                    if (isRide) {
                        onShowDialog(
                            getString(R.string.app_name),
                            data.message,
                            getString(R.string.dialog_ok),
                        ) {
                            viewModel.session.isDepositPaid = true
                            if (qrCode == null) {
                                navigateSafe(
                                    findNavController(),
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
                                            navigateSafe(findNavController(),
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
                            navigateSafe(
                                findNavController(),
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
                                        navigateSafe(findNavController(),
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
}
