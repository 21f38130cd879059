// Stand-in for com.stripe.android.model.PaymentIntent of the Stripe Android SDK (not served here).
package com.stripe.android.model

data class PaymentIntent(
    val clientSecret: String?,
    override val status: StripeIntent.Status?,
    val paymentMethodId: String? = null,
    val lastPaymentErrorMessage: String? = null
) : StripeIntent
