// Stand-in for ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount of the YooKassa payments
// SDK (not served here).
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

import java.math.BigDecimal
import java.util.Currency

data class Amount(val value: BigDecimal, val currency: Currency)
