// Stand-in for com.stripe.android.model.PaymentMethod of the Stripe Android SDK (not served here).
// Only what the app and the stand-in launchers use: the id, the type and the billing details.
package com.stripe.android.model

data class PaymentMethod(
    val id: String?,
    val type: String? = null,
    val billingDetails: BillingDetails? = null
) {
    data class BillingDetails(
        val name: String? = null,
        val email: String? = null,
        val phone: String? = null
    )
}
