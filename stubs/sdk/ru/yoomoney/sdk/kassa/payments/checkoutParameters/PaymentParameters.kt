// Stand-in for ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters of the YooKassa
// payments SDK (not served here): what the tokenize screen is asked to pay.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

data class PaymentParameters(
    val amount: Amount,
    val title: String,
    val subtitle: String,
    val clientApplicationKey: String,
    val shopId: String,
    val savePaymentMethod: SavePaymentMethod,
    val paymentMethodTypes: Set<PaymentMethodType> = PaymentMethodType.values().toSet()
)
