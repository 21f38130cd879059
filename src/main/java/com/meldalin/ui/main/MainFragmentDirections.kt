/*
 * Builds the NavDirections for the actions that leave the main screen, each a fixed action id with
 * no arguments. The private constructor leaves the companion's factories as the only entry points,
 * and callers pass their result to NavController.navigate.
 */
package com.meldalin.ui.main

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldalin.R

/**
 * Action-only directions out of MainFragment; screens that need arguments are opened with the
 * action id and a bundle instead.
 */
class MainFragmentDirections private constructor() {

    /**
     * Each factory wraps one action id in ActionOnlyNavDirections, whose arguments bundle is
     * empty. NavController.navigate throws IllegalArgumentException when neither the current
     * destination nor the graph defines that action.
     */
    companion object {
        fun actionMainFragmentToQrCodeFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_qrCodeFragment)

        fun actionMainFragmentToLoginFlowActivity(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_loginFlowActivity)

        fun actionMainFragmentToRegisterFlowActivity(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_registerFlowActivity)

        fun actionMainFragmentToBankFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_bankFragment)

        fun actionMainFragmentToRideFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_rideFragment)

        fun actionMainFragmentToRideHistoryFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_rideHistoryFragment)

        fun actionMainFragmentToPaymentWalletFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_paymentWalletFragment)

        fun actionMainFragmentToMyFleetsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_myFleetsFragment)

        fun actionMainFragmentToReferAndEarnFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_referAndEarnFragment)

        fun actionMainFragmentToSupportTicketsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_supportTicketsFragment)

        fun actionMainFragmentToOffersFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_offersFragment)

        fun actionMainFragmentToKeepFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_keepFragment)

        fun actionMainFragmentToProfileFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mainFragment_to_profileFragment)
    }
}
