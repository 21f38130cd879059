// Stand-in for ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType of the YooKassa
// payments SDK (not served here).
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

enum class PaymentMethodType {
    YOO_MONEY,
    BANK_CARD,
    SBERBANK,
    GOOGLE_PAY,
    SBP
}
