/*
 * Turns a payment method picked in the pre-auth dialog into a promo-code purchase on the offers
 * screen; only onPayPromo does anything. The "Wallet123" id buys with the wallet, and every other
 * method is a credit purchase. A credit purchase by a "Checkout" customer either opens the CVV
 * authorization activity or sends the request at once, depending on session config. Other methods
 * send their own id. Each request carries the promoCode given at construction and goes to
 * viewModel.userPurchasePromo.
 */
package com.meldalin.ui.offers

import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.PreAuthDialog

class OffersFragmentPreAuthListener(private val promoCode: String, private val fragment: OffersFragment) :
    PreAuthDialog.OnListener {
    override fun onPayPromo(paymentMethod: PaymentMethod?) {
        // A null method sends no purchase.
        paymentMethod?.let {
            // The wallet id is checked first, so a wallet method never takes the Checkout path,
            // whatever its customerId.
            if (it.id == "Wallet123") {
                val jsonObject = JsonObject()
                jsonObject.addProperty("purchaseType", "wallet")
                jsonObject.addProperty("promoCode", promoCode)
                fragment.viewModel.userPurchasePromo(jsonObject)
            } else {
                // Only the non-Checkout path uses this object; the Checkout path builds its own
                // payload.
                val jsonObject = JsonObject()
                jsonObject.addProperty("purchaseType", "credit")
                if (it.customerId == "Checkout") {
                    val bundle = Bundle()
                    bundle.putString("purchaseType", "credit")
                    bundle.putBoolean("isCheckoutPayment", true)
                    bundle.putString("checkoutSourceId", it.id)
                    bundle.putString("promoCode", promoCode)
                    // Unlike the deposit flow, this bundle also carries the purchase type, the
                    // promo code and the screen name, and has no type entry.
                    bundle.putString("navigationScreen", "OffersFragment")
                    // With no session config, neither the CVV screen nor the purchase runs.
                    fragment.viewModel.session.config?.let { config ->
                        val isCvvRequired = config.isCheckoutCvvRequired
                        // Only the exact value 1 asks for CVV; null or any other value buys at
                        // once.
                        if (isCvvRequired != null && isCvvRequired == 1) {
                            val intent = Intent(
                                fragment.requireContext(),
                                CVVAuthorizationActivity::class.java
                            ).putExtras(bundle)
                            fragment.cvvAuthorizationActivityResultLauncher.launch(intent)
                        } else {
                            // Shadows the outer object and repeats the bundle's keys, leaving out
                            // the screen name.
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("isCheckoutPayment", true)
                            jsonObject.addProperty("checkoutSourceId", it.id)
                            jsonObject.addProperty("purchaseType", "credit")
                            jsonObject.addProperty("promoCode", promoCode)
                            fragment.viewModel.userPurchasePromo(jsonObject)
                        }
                    }
                } else {
                    jsonObject.addProperty("paymentMethodId", it.id)
                    jsonObject.addProperty("promoCode", promoCode)
                    fragment.viewModel.userPurchasePromo(jsonObject)
                }
            }
        }
    }

    /**
     * The deposit, bank and add-money callbacks from here down are left empty, so those dialog
     * actions do nothing on the offers screen.
     */
    override fun onAddMoney(paymentMethod: PaymentMethod?) {
    }

    override fun onDismiss() {
    }

    override fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {
    }

    override fun onPayViaYandex() {
    }

    override fun onBanContact() {
    }

    override fun onPayDeposit(paymentMethod: PaymentMethod?) {
    }

    override fun onSelectBank() {
    }
}
