package com.meldalin.utils

import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType

object Constant {
    /** Payment method types offered in the card tokenization screen. */
    val PAYMENTMETHODTYPES: Set<PaymentMethodType> = setOf(PaymentMethodType.BANK_CARD)
}
