package com.meldalin.ui.main

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import com.google.gson.JsonElement
import com.meldalin.R
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.utils.StripePaymentResultListener

/**
 * Ends a deposit once Stripe has confirmed it, as MainFragment.onDepositPaidSuccess does for a
 * deposit that needs no confirmation: the server's message, then the deposit is marked paid and
 * the QR screen opens (ride) or the vehicle is reserved. A failed confirmation shows the payment
 * issue message and enables the scan button again.
 */
class StripePaymentListener(
    private val isRide: Boolean,
    private val fragment: MainFragment,
    private val data: BaseResponse<JsonElement>,
    private val qrCode: String?,
    private val action: String?,
    private val token: String?,
    private val vehicle: Vehicle?
) : StripePaymentResultListener {

    override fun onPaymentSuccess() {
        if (!fragment.isAdded) return
        val appName = fragment.getString(R.string.app_name)
        if (isRide) {
            fragment.onShowDialog(appName, data.message, fragment.getString(R.string.dialog_ok)) {
                fragment.viewModel.session.isDepositPaid = true
                fragment.onShowDialog(
                    appName,
                    fragment.getString(R.string.ride_req_message),
                    fragment.getString(R.string.dialog_cancel),
                    fragment.getString(R.string.home_ride)
                ) {
                    // The confirmation can come after the fragment is detached.
                    if (!fragment.isAdded) return@onShowDialog
                    if (qrCode == null) {
                        fragment.findNavController()
                            .navigateSafe(MainFragmentDirections.actionMainFragmentToQrCodeFragment())
                    } else {
                        val bundle = Bundle()
                        bundle.putString("qrCode", qrCode)
                        bundle.putString("action", action)
                        bundle.putString("token", token)
                        bundle.putParcelableArrayList("paymentMethodsList", fragment.paymentMethodsList)
                        fragment.findNavController()
                            .navigateSafe(R.id.action_mainFragment_to_qrCodeFragment, bundle)
                    }
                }
            }
        } else {
            fragment.viewModel.session.isDepositPaid = true
            fragment.onShowDialog(appName, data.message, fragment.getString(R.string.dialog_ok)) {
                vehicle?.let { fragment.onReserve(it) }
            }
        }
    }

    override fun onPaymentFailed(message: String?) {
        if (!fragment.isAdded) return
        fragment.viewDataBinding.btnScan.enable()
        fragment.onShowDialog(
            fragment.getString(R.string.app_name),
            fragment.getString(R.string.there_is_some_issue_with_payment),
            fragment.getString(R.string.dialog_ok)
        )
    }
}

/** iDEAL and Bancontact deposits end like a card deposit once Stripe reports their outcome. */
typealias IdealPaymentListener = StripePaymentListener
typealias BancontactPaymentListener = StripePaymentListener
