// Stand-in screen for the YooKassa tokenize and 3-D Secure screens (the real SDK is not served
// here and talks to YooKassa's servers). It finishes at once: RESULT_CANCELED (nothing paid)
// unless a test's own call has set nextPaymentToken (tokenize -> RESULT_OK with that token) or
// nextConfirmationSucceeds (3-D Secure -> RESULT_OK). Each is used once. Declared in the manifest.
package ru.yoomoney.sdk.kassa.payments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType

class CheckoutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getStringExtra(Checkout.EXTRA_MODE) == Checkout.MODE_3DS) {
            val confirmed = nextConfirmationSucceeds
            nextConfirmationSucceeds = false
            setResult(if (confirmed) RESULT_OK else RESULT_CANCELED)
        } else {
            val token = nextPaymentToken
            nextPaymentToken = null
            if (token == null) {
                setResult(RESULT_CANCELED)
            } else {
                // The card is the method used unless the app offered only other methods.
                val offered = intent.getStringArrayListExtra(Checkout.EXTRA_PAYMENT_METHOD_TYPES)
                val type = if (offered == null || offered.contains(PaymentMethodType.BANK_CARD.name)) {
                    PaymentMethodType.BANK_CARD.name
                } else {
                    offered.firstOrNull() ?: PaymentMethodType.BANK_CARD.name
                }
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(Checkout.EXTRA_PAYMENT_TOKEN, token)
                        .putExtra(Checkout.EXTRA_PAYMENT_METHOD_TYPE, type)
                )
            }
        }
        finish()
    }

    companion object {
        /** Token the next tokenize screen returns (tests only); null means the user cancels. */
        @JvmStatic
        var nextPaymentToken: String? = null

        /** Whether the next 3-D Secure screen confirms the payment (tests only). */
        @JvmStatic
        var nextConfirmationSucceeds: Boolean = false
    }
}
