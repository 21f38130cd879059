/*
 * Supplies NavDirections, with no arguments, for the action that moves from the code screen to the
 * password screen.
 */
package com.meldalin.ui.register.code

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldalin.R

class RegisterCodeFragmentDirections private constructor() {

    companion object {
        fun actionRegisterCodeFragmentToRegisterPasswordFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_registerCodeFragment_to_registerPasswordFragment)
    }
}
