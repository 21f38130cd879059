package com.meldalin.ui.register.password

import com.meldalin.base.BaseNavigator

/**
 * Callbacks from RegisterPasswordViewModel to the password screen.
 */
interface RegisterPasswordNavigator : BaseNavigator {

    fun onNextHandle()

    fun onBackHandle()
}
