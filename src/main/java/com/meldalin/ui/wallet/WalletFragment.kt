package com.meldalin.ui.wallet

import androidx.fragment.app.Fragment

/**
 * Holds the flag of the third-party payment page: WebFragment sets it to "ThirdPartyPaymentSuccess"
 * when that page reports success, and MainFragment shows the success dialog once and clears it.
 */
class WalletFragment : Fragment() {

    companion object {
        var isThirdPartyPaymentSuccess: String? = null
    }
}
