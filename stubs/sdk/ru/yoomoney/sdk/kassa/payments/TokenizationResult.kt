// Stand-in for ru.yoomoney.sdk.kassa.payments.TokenizationResult of the YooKassa payments SDK (not
// served here): the one-time payment token the tokenize screen returns.
package ru.yoomoney.sdk.kassa.payments

import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType

data class TokenizationResult(
    val paymentToken: String,
    val paymentMethodType: PaymentMethodType
)
