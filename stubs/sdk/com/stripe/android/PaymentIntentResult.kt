// Stand-in for com.stripe.android.PaymentIntentResult of the Stripe Android SDK (not served here).
package com.stripe.android

import com.stripe.android.model.PaymentIntent

data class PaymentIntentResult(val intent: PaymentIntent)
