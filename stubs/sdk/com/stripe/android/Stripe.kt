// Stand-in for com.stripe.android.Stripe (PaymentIntent confirmation) of the Stripe Android SDK.
// The real SDK is not served here and would talk to Stripe's servers, which no run may call. A
// confirmation here never succeeds by itself: the PaymentIntent comes back Canceled (the customer
// left the authentication screen) unless a test's own call sets nextPaymentIntentStatus first.
// The answer arrives on the main thread, as the real one does.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

class Stripe(context: Context, publishableKey: String) {
    private val handler = Handler(Looper.getMainLooper())

    init {
        require(publishableKey.isNotBlank()) {
            "Invalid Publishable Key: You must use a valid Stripe API key to make a Stripe API request."
        }
    }

    /**
     * Confirms the PaymentIntent of params.clientSecret; callback gets the confirmed
     * PaymentIntent (status as decided above) on the main thread.
     */
    fun confirmPayment(
        activity: Activity,
        confirmPaymentIntentParams: ConfirmPaymentIntentParams,
        callback: ApiResultCallback<PaymentIntentResult>
    ) {
        val status = nextPaymentIntentStatus ?: StripeIntent.Status.Canceled
        nextPaymentIntentStatus = null
        val data = Intent()
            .putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.clientSecret)
            .putExtra(EXTRA_STATUS, status.code)
        handler.post { onPaymentResult(PAYMENT_REQUEST_CODE, data, callback) }
    }

    fun isPaymentResult(requestCode: Int, data: Intent?): Boolean =
        requestCode == PAYMENT_REQUEST_CODE && data != null && data.hasExtra(EXTRA_STATUS)

    /**
     * Reads a confirmation result intent (as delivered to onActivityResult); returns false when
     * it is not one.
     */
    fun onPaymentResult(
        requestCode: Int,
        data: Intent?,
        callback: ApiResultCallback<PaymentIntentResult>
    ): Boolean {
        if (!isPaymentResult(requestCode, data)) {
            return false
        }
        val code = data!!.getStringExtra(EXTRA_STATUS)
        val status = StripeIntent.Status.values().firstOrNull { it.code == code }
        if (status == null) {
            callback.onError(IllegalStateException("Unknown PaymentIntent status: $code"))
        } else {
            val errorMessage = if (status == StripeIntent.Status.Canceled) {
                "The payment was canceled."
            } else {
                null
            }
            callback.onSuccess(
                PaymentIntentResult(
                    PaymentIntent(data.getStringExtra(EXTRA_CLIENT_SECRET), status, null, errorMessage)
                )
            )
        }
        return true
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "com.stripe.android.client_secret"
        private const val EXTRA_STATUS = "com.stripe.android.payment_intent_status"

        /** Status of the next confirmed PaymentIntent (tests only); null means Canceled. */
        @JvmStatic
        var nextPaymentIntentStatus: StripeIntent.Status? = null
    }
}
