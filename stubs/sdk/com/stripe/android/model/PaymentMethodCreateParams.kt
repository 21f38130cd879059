// Stand-in for com.stripe.android.model.PaymentMethodCreateParams of the Stripe Android SDK (not
// served here): the new payment method an iDEAL or Bancontact confirmation pays with.
package com.stripe.android.model

class PaymentMethodCreateParams private constructor(
    val type: String,
    val bank: String?,
    val billingDetails: PaymentMethod.BillingDetails?
) {
    companion object {
        @JvmStatic
        fun createIdeal(
            bank: String?,
            billingDetails: PaymentMethod.BillingDetails? = null
        ): PaymentMethodCreateParams = PaymentMethodCreateParams("ideal", bank, billingDetails)

        @JvmStatic
        fun createBancontact(
            billingDetails: PaymentMethod.BillingDetails
        ): PaymentMethodCreateParams = PaymentMethodCreateParams("bancontact", null, billingDetails)
    }
}
