// Stand-in for ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod of the YooKassa
// payments SDK (not served here).
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

enum class SavePaymentMethod {
    ON,
    OFF,
    USER_SELECTS
}
