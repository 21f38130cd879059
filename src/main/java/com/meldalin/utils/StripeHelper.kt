package com.meldalin.utils

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.meldalin.sdk.api.response.Auth
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent

/**
 * Confirms the deposit PaymentIntents the backend creates (card, iDEAL, Bancontact) with Stripe
 * and reports the outcome to the listener of the confirmation in progress.
 */
class StripeHelper(private val activity: FragmentActivity) {

    private var stripe: Stripe? = null
    private var listener: StripePaymentResultListener? = null

    private val resultCallback = object : ApiResultCallback<PaymentIntentResult> {
        override fun onSuccess(result: PaymentIntentResult) {
            val intent = result.intent
            when (intent.status) {
                // A manual-capture deposit is authorised once it waits for capture.
                StripeIntent.Status.Succeeded,
                StripeIntent.Status.RequiresCapture -> report { it.onPaymentSuccess() }
                else -> report { it.onPaymentFailed(intent.lastPaymentErrorMessage) }
            }
        }

        override fun onError(e: Exception) {
            report { it.onPaymentFailed(e.message) }
        }
    }

    /**
     * Card payment: confirms clientSecret's PaymentIntent with the saved paymentMethodId. An
     * intent that already succeeded needs no confirmation.
     */
    fun confirmPayment(
        publishableKey: String?,
        paymentStatus: String,
        paymentMethodId: String,
        clientSecret: String,
        listener: StripePaymentResultListener
    ) {
        if (paymentStatus == StripeIntent.Status.Succeeded.code) {
            listener.onPaymentSuccess()
            return
        }
        confirm(
            publishableKey,
            ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, clientSecret),
            listener
        )
    }

    /**
     * iDEAL payment with the bank the user chose, billed to the signed-in phone number.
     */
    fun confirmIdealPayment(
        publishableKey: String?,
        clientSecret: String,
        auth: Auth,
        bankName: String?,
        listener: StripePaymentResultListener
    ) {
        confirm(
            publishableKey,
            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                PaymentMethodCreateParams.createIdeal(bankName, billingDetails(auth)),
                clientSecret
            ),
            listener
        )
    }

    /**
     * Bancontact payment, billed to the signed-in phone number.
     */
    fun confirmBanContactPayment(
        publishableKey: String?,
        clientSecret: String,
        auth: Auth,
        listener: StripePaymentResultListener
    ) {
        confirm(
            publishableKey,
            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                PaymentMethodCreateParams.createBancontact(billingDetails(auth)),
                clientSecret
            ),
            listener
        )
    }

    /**
     * Result of the iDEAL redirect (request code 10101, RESULT_OK). Data that holds no
     * confirmation result fails the pending payment.
     */
    fun handleStripeIdealPaymentData(data: Intent?) {
        val handled = stripe?.onPaymentResult(Stripe.PAYMENT_REQUEST_CODE, data, resultCallback)
        if (handled != true) {
            report { it.onPaymentFailed(null) }
        }
    }

    /**
     * Any activity result: a Stripe confirmation result is reported, anything else is ignored.
     */
    fun handleResultData(requestCode: Int, data: Intent) {
        stripe?.onPaymentResult(requestCode, data, resultCallback)
    }

    private fun confirm(
        publishableKey: String?,
        params: ConfirmPaymentIntentParams,
        listener: StripePaymentResultListener
    ) {
        if (publishableKey.isNullOrBlank()) {
            listener.onPaymentFailed("Stripe publishable key is missing")
            return
        }
        this.listener = listener
        val stripe = Stripe(activity.applicationContext, publishableKey)
        this.stripe = stripe
        stripe.confirmPayment(activity, params, resultCallback)
    }

    /** Calls the pending listener once; later results for the same payment are dropped. */
    private fun report(action: (StripePaymentResultListener) -> Unit) {
        val current = listener ?: return
        listener = null
        action(current)
    }

    private fun billingDetails(auth: Auth): PaymentMethod.BillingDetails {
        val phone = listOfNotNull(auth.countryCode, auth.phoneNumber).joinToString("")
        return PaymentMethod.BillingDetails(name = phone, email = auth.email, phone = phone)
    }
}
