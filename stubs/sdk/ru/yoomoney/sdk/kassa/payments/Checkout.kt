// Stand-in for ru.yoomoney.sdk.kassa.payments.Checkout of the YooKassa payments SDK. The real SDK
// is not served here and talks to YooKassa's servers, which no run may call. Both intents open the
// stand-in CheckoutActivity, which answers RESULT_CANCELED unless a test's own call sets
// CheckoutActivity.nextPaymentToken / nextConfirmationSucceeds.
package ru.yoomoney.sdk.kassa.payments

import android.content.Context
import android.content.Intent
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters

object Checkout {
    internal const val EXTRA_MODE = "ru.yoomoney.sdk.kassa.payments.MODE"
    internal const val EXTRA_PAYMENT_METHOD_TYPES = "ru.yoomoney.sdk.kassa.payments.PAYMENT_METHOD_TYPES"
    internal const val EXTRA_AMOUNT = "ru.yoomoney.sdk.kassa.payments.AMOUNT"
    internal const val EXTRA_CURRENCY = "ru.yoomoney.sdk.kassa.payments.CURRENCY"
    internal const val EXTRA_SHOP_ID = "ru.yoomoney.sdk.kassa.payments.SHOP_ID"
    internal const val EXTRA_CONFIRMATION_URL = "ru.yoomoney.sdk.kassa.payments.CONFIRMATION_URL"
    internal const val EXTRA_PAYMENT_TOKEN = "ru.yoomoney.sdk.kassa.payments.PAYMENT_TOKEN"
    internal const val EXTRA_PAYMENT_METHOD_TYPE = "ru.yoomoney.sdk.kassa.payments.PAYMENT_METHOD_TYPE"
    internal const val MODE_TOKENIZE = "tokenize"
    internal const val MODE_3DS = "3ds"

    /**
     * Of paymentParameters, only the method types, amount, currency and shop id go into the
     * intent. The title, subtitle, clientApplicationKey and savePaymentMethod are dropped here,
     * while the YooKassa SDK shows the title and subtitle on its screen and tokenizes with the
     * application key.
     */
    @JvmStatic
    fun createTokenizeIntent(context: Context, paymentParameters: PaymentParameters): Intent =
        Intent(context, CheckoutActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_TOKENIZE)
            .putStringArrayListExtra(
                EXTRA_PAYMENT_METHOD_TYPES,
                ArrayList(paymentParameters.paymentMethodTypes.map { it.name })
            )
            .putExtra(EXTRA_AMOUNT, paymentParameters.amount.value.toPlainString())
            .putExtra(EXTRA_CURRENCY, paymentParameters.amount.currency.currencyCode)
            .putExtra(EXTRA_SHOP_ID, paymentParameters.shopId)

    @JvmStatic
    fun create3dsIntent(context: Context, confirmationUrl: String): Intent =
        Intent(context, CheckoutActivity::class.java)
            .putExtra(EXTRA_MODE, MODE_3DS)
            .putExtra(EXTRA_CONFIRMATION_URL, confirmationUrl)

    /** Reads the RESULT_OK intent of the tokenize screen. */
    @JvmStatic
    fun createTokenizationResult(data: Intent): TokenizationResult {
        val token = requireNotNull(data.getStringExtra(EXTRA_PAYMENT_TOKEN)) {
            "Intent holds no tokenization result"
        }
        val type = data.getStringExtra(EXTRA_PAYMENT_METHOD_TYPE)
            ?.let { PaymentMethodType.valueOf(it) } ?: PaymentMethodType.BANK_CARD
        return TokenizationResult(token, type)
    }
}
