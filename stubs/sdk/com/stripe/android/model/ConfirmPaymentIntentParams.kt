// Stand-in for com.stripe.android.model.ConfirmPaymentIntentParams of the Stripe Android SDK (not
// served here): which PaymentIntent to confirm and with what payment method.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodId: String?,
    val paymentMethodCreateParams: PaymentMethodCreateParams?,
    val returnUrl: String?
) {
    companion object {
        @JvmStatic
        fun createWithPaymentMethodId(
            paymentMethodId: String,
            clientSecret: String,
            returnUrl: String? = null
        ): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null, returnUrl)

        @JvmStatic
        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String,
            returnUrl: String? = null
        ): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams, returnUrl)
    }
}
