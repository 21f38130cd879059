/*
 * Callbacks the code screen implements for next, back, verify, resend and error events.
 */
package com.meldalin.ui.register.code

import com.meldalin.base.BaseNavigator

interface RegisterCodeNavigator : BaseNavigator {

    fun onNextHandle()

    fun onBackHandle()

    fun onVerifySuccess()

    fun onResendOtpHandle()

    fun onErrorHandle(message: String)

    fun onResendOtpSuccess(message: String)

}
