/*
 * Turns a payment method picked in the pre-auth dialog into a deposit for the main screen.
 * onPayDeposit checks the method and picks one of three routes: a few fixed ids go to Bancontact,
 * bank selection or Google Pay. A method whose customerId is "Checkout" goes either through the
 * CVV authorization activity or straight to a deposit request. Any other method sends its own id.
 * Each direct deposit request passes the qrCode, action and token given at construction to
 * viewModel.userAddDepositMoney. Bank selection waits on a LiveData held by App.instance, and the
 * chosen bank then reaches onPayViaIdealPayment.
 */
package com.meldalin.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.PreAuthDialog

class MainFragmentPreAuthListener(
    private val fragment: MainFragment,
    private val qrCode: String?,
    private val action: String?,
    private val token: String?
) : PreAuthDialog.OnListener {

    /**
     * Left empty, so choosing add-money in the dialog does nothing on this screen.
     */
    override fun onAddMoney(paymentMethod: PaymentMethod?) {
    }

    override fun onPayDeposit(paymentMethod: PaymentMethod?) {
        // A null method sends no request and starts no screen.
        paymentMethod?.let {
            // Special payment options are identified by fixed pseudo ids
            when {
                // Branches are tested in order, so the id checks win over the customerId check; a
                // "GooglePay" method whose customerId is "Checkout" still goes to Google Pay.
                it.id == "BanContact123" -> {
                    onBanContact()
                }
                it.id == "IdealPayment123" -> {
                    onSelectBank()
                }
                it.id == "GooglePay" -> {
                    fragment.presentGooglePayLauncher(true, null)
                }
                it.customerId == "Checkout" -> {
                    // These flags are set before the config lookup, so they change even when a
                    // null config means nothing else happens.
                    fragment.isRideCheckout = true
                    fragment.vehicleCheckout = null
                    val bundle = Bundle()
                    bundle.putBoolean("isCheckoutPayment", true)
                    bundle.putString("checkoutSourceId", it.id)
                    bundle.putInt("type", 0)
                    // With no session config, neither the CVV screen nor the deposit request runs.
                    fragment.viewModel.session.config?.let { config ->
                        val isCvvRequired = config.isCheckoutCvvRequired
                        // Only the exact value 1 asks for CVV; null, 0 or any other value sends
                        // the deposit at once.
                        if (isCvvRequired != null && isCvvRequired == 1) {
                            val intent = Intent(
                                fragment.requireContext(),
                                CVVAuthorizationActivity::class.java
                            ).putExtras(bundle)
                            // The activity gets the bundle built above, which includes type 0, and
                            // the fragment's launcher handles the result.
                            fragment.cvvAuthorizationActivityResultLauncher.launch(intent)
                        } else {
                            // Holds the same two keys as the bundle but has no type entry.
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("isCheckoutPayment", true)
                            jsonObject.addProperty("checkoutSourceId", it.id)
                            fragment.viewModel.userAddDepositMoney(
                                jsonObject,
                                true,
                                null,
                                qrCode,
                                action,
                                token
                            )
                        }
                    }
                }
                else -> {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("paymentMethodId", it.id)
                    fragment.viewModel.userAddDepositMoney(
                        jsonObject,
                        true,
                        null,
                        qrCode,
                        action,
                        token
                    )
                }
            }
        }
    }

    override fun onSelectBank() {
        // A fresh LiveData replaces any earlier one on each call, so observers from a previous
        // selection stay on the old object and never see the new bank.
        App.instance.selectedBankName = MutableLiveData<BankName>()
        // The observer is tied to the fragment's view lifecycle and is removed once that view is
        // destroyed; each bank value it gets starts an iDEAL deposit with type 0.
        App.instance.selectedBankName?.observe(
            fragment.viewLifecycleOwner,
            Observer<BankName> { selectedBankName ->
                onPayViaIdealPayment(0, selectedBankName)
            })
        fragment.findNavController().navigateSafe(R.id.action_mainFragment_to_bankFragment)
    }

    override fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {
        // The type argument is not used.
        fragment.onPayDepositViaIdealPayment(selectedBank, null, true)
    }

    override fun onPayViaYandex() {
        fragment.onPayDepositViaYandex(null, true)
    }

    override fun onBanContact() {
        // This request carries only the Bancontact flag and no payment method id.
        val jsonObject = JsonObject()
        jsonObject.addProperty("isBancontactPayment", true)
        fragment.viewModel.userAddDepositMoney(
            jsonObject,
            true,
            null,
            qrCode,
            action,
            token
        )
    }

    override fun onDismiss() {
    }

    override fun onPayPromo(paymentMethod: PaymentMethod?) {
    }
}
