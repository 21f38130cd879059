package com.meldalin.utils

/**
 * Outcome of a Stripe PaymentIntent confirmation started through [StripeHelper].
 */
interface StripePaymentResultListener {
    fun onPaymentSuccess()
    fun onPaymentFailed(message: String?)
}
