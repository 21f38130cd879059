/*
 * Builds a payment-method picker as a dialog. onViewCreated fills a RadioGroup with the app's
 * saved methods plus pseudo methods (wallet, Bancontact, iDEAL, Google Pay) that exist only as
 * ids, and Pay hands the checked one to the listener. The caller sets meldalinApp, session, type
 * and listener on the instance before showing it, and onViewCreated reads them once. renderMethods
 * rebuilds the buttons whenever the saved methods change and keeps preAuthChoices in step with the
 * radio ids, so onPayClicked can look up the choice. A YooKassa deposit skips the list entirely,
 * and Pay goes straight to onPayViaYandex.
 */
package com.meldalin.ui.dialog

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.meldalin.R
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.RidePreAuth
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.MeldalinApp
import java.util.Locale

/**
 * Lets the user choose how to pay: the saved payment methods plus the extra choices the config
 * enables (deposit mode) or the wallet (promo mode). Pay hands the chosen method to [OnListener].
 */
class PreAuthDialog : DialogFragment() {

    /**
     * Supplies the saved methods (paymentMethod LiveData) and the reload call; when it is null,
     * only the pseudo methods are offered.
     */
    var meldalinApp: MeldalinApp? = null

    /**
     * Read for the deposit amount, for the config flags that add extra choices and for the
     * provider type.
     */
    var session: Session? = null

    /** [TYPE_DEPOSIT] or [TYPE_PROMO]. */
    var type: Int = TYPE_DEPOSIT

    var listener: OnListener? = null

    private var preAuthMethodGroup: RadioGroup? = null
    private var preAuthStatus: TextView? = null
    /**
     * Maps each radio button's generated view id to the method it stands for. renderMethods clears
     * and refills it together with the buttons, so a lookup by checkedRadioButtonId (-1 when
     * nothing is checked) gives null when there is no choice.
     */
    private val preAuthChoices = HashMap<Int, PaymentMethod>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_pre_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preAuthMethodGroup = view.findViewById(R.id.preAuthMethods)
        preAuthStatus = view.findViewById(R.id.preAuthStatus)
        val title: TextView = view.findViewById(R.id.preAuthTitle)
        val amount: TextView = view.findViewById(R.id.preAuthAmount)
        val payButton: Button = view.findViewById(R.id.preAuthPay)

        if (type == TYPE_PROMO) {
            title.setText(R.string.pre_auth_title_promo)
            amount.visibility = View.GONE
        } else {
            title.setText(R.string.pre_auth_title_deposit)
            // A missing deposit shows as zero; e.g. 5.0 is formatted as "5.00", with the decimal
            // sign following the device locale.
            val deposit: Double = session?.walletData?.walletDetails?.rawDeposit ?: 0.0
            amount.text = getString(
                R.string.pre_auth_deposit_amount,
                String.format(Locale.getDefault(), "%.2f", deposit)
            )
            amount.visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.preAuthClose).setOnClickListener { onCloseClicked() }
        view.findViewById<View>(R.id.preAuthDismiss).setOnClickListener { onCloseClicked() }
        payButton.setOnClickListener { onPayClicked() }

        if (isYooKassaDeposit()) {
            // YooKassa collects the card on its own screen, so there is nothing to choose here.
            preAuthMethodGroup?.visibility = View.GONE
            preAuthStatus?.setText(R.string.pre_auth_yookassa)
            preAuthStatus?.visibility = View.VISIBLE
            // Returning here means no observer is registered on the methods and no load is
            // started.
            return
        }

        val app = meldalinApp
        if (app != null) {
            // Bound to the view's lifecycle, so the observer goes away with the view, and each new
            // list it receives redraws the buttons.
            app.paymentMethod.observe(viewLifecycleOwner) { renderMethods() }
            if (app.paymentMethod.value.isNullOrEmpty()) {
                preAuthStatus?.setText(R.string.pre_auth_loading)
                preAuthStatus?.visibility = View.VISIBLE
                // The observer above renders the list once it arrives.
                app.getPaymentMethodInit(
                    onPaymentMethodInitSuccess = {},
                    onPaymentMethodInitFailed = {
                        renderMethods()
                        if (isAdded) {
                            // Set after renderMethods, which either hides the status or shows the
                            // no-methods text, so the failure message is the one left visible.
                            preAuthStatus?.setText(R.string.pre_auth_load_failed)
                            preAuthStatus?.visibility = View.VISIBLE
                        }
                    }
                )
                // Skips the immediate render so the loading text stays until the observer or the
                // failure callback draws the list.
                return
            }
        }
        // Reached when methods are already loaded, or when there is no app object, in which case
        // only the pseudo choices appear.
        renderMethods()
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to full width; this is done in onStart because the dialog window
        // only exists by then.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Covers the back press and a tap outside. The close buttons go through onCloseClicked
        // instead, and dismissAllowingStateLoss does not cancel, so onDismiss runs once on either
        // path.
        listener?.onDismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that late callbacks (a load failure or an activity result) find no group, and
        // renderMethods returns without touching a destroyed view.
        preAuthMethodGroup = null
        preAuthStatus = null
    }

    /**
     * Results of screens started for a payment reach the dialog here; an OK result may have added
     * a payment method, so the list is loaded again while the dialog is open.
     */
    fun onHandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && isAdded && !isYooKassaDeposit()) {
            // The success callback is empty because the observer redraws the list; a failure
            // redraws whatever is already loaded.
            meldalinApp?.getPaymentMethodInit(
                onPaymentMethodInitSuccess = {},
                onPaymentMethodInitFailed = { renderMethods() }
            )
        }
    }

    /** The choices in display order. */
    private fun availableMethods(): ArrayList<PaymentMethod> {
        // Example: deposit mode with two saved cards, isIdealPayment = 1 and isGooglePay = 1 gives
        // [card 1, card 2, iDEAL, Google Pay]; promo mode with the same cards gives [Wallet, card
        // 1, card 2].
        val methods = ArrayList<PaymentMethod>()
        if (type == TYPE_PROMO) {
            methods.add(pseudoMethod(WALLET_ID))
        }
        meldalinApp?.paymentMethod?.value?.let { methods.addAll(it) }
        if (type != TYPE_PROMO) {
            val config = session?.config
            // Only the value 1 turns a flag on, and a null config adds none of these choices.
            if (config?.isBancontactPayment == 1) methods.add(pseudoMethod(BANCONTACT_ID))
            if (config?.isIdealPayment == 1) methods.add(pseudoMethod(IDEAL_ID))
            if (config?.isGooglePay == 1) methods.add(pseudoMethod(GOOGLE_PAY_ID))
        }
        return methods
    }

    private fun renderMethods() {
        val group = preAuthMethodGroup ?: return
        val context = context ?: return
        // Read before the buttons are replaced. New buttons get new view ids, so the loop below
        // restores the choice by matching method ids.
        val checked: PaymentMethod? = preAuthChoices[group.checkedRadioButtonId]
        group.removeAllViews()
        preAuthChoices.clear()
        val methods = availableMethods()
        for (method in methods) {
            val button = RadioButton(context)
            button.id = View.generateViewId()
            button.text = methodLabel(method)
            button.tag = method.id
            group.addView(
                button,
                RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            preAuthChoices[button.id] = method
            // If the previously checked method is missing from the new list, nothing ends up
            // checked.
            if (checked != null && checked.id == method.id) {
                group.check(button.id)
            }
        }
        if (methods.isEmpty()) {
            preAuthStatus?.setText(R.string.pre_auth_no_methods)
            preAuthStatus?.visibility = View.VISIBLE
        } else {
            preAuthStatus?.visibility = View.GONE
        }
    }

    /**
     * Pseudo ids get fixed labels; every other id is treated as a saved method.
     */
    private fun methodLabel(method: PaymentMethod): String = when (method.id) {
        WALLET_ID -> getString(R.string.pre_auth_wallet)
        BANCONTACT_ID -> getString(R.string.pre_auth_bancontact)
        IDEAL_ID -> getString(R.string.pre_auth_ideal)
        GOOGLE_PAY_ID -> getString(R.string.pre_auth_google_pay)
        else -> savedMethodLabel(method)
    }

    private fun savedMethodLabel(method: PaymentMethod): String {
        val brand = method.brand
        val last4 = method.last4
        return if (!last4.isNullOrEmpty()) {
            // A null brand becomes an empty string, and trim drops any spaces this leaves at the
            // edges of the formatted label.
            getString(R.string.pre_auth_card, brand ?: "", last4).trim()
        } else {
            // Without last4, the raw id is shown as the label.
            method.id
        }
    }

    /**
     * Only deposit mode goes through YooKassa; promo mode still uses the list with that provider.
     */
    private fun isYooKassaDeposit(): Boolean =
        type != TYPE_PROMO && session?.config?.paymentType == PAYMENT_TYPE_YOOKASSA

    private fun onPayClicked() {
        // Captured before dismissing, so the callback goes to the listener that was set at click
        // time.
        val current = listener
        if (isYooKassaDeposit()) {
            dismissAllowingStateLoss()
            current?.onPayViaYandex()
            return
        }
        val group = preAuthMethodGroup ?: return
        val method = preAuthChoices[group.checkedRadioButtonId]
        // With nothing checked, the dialog stays open and a toast asks the user to choose.
        if (method == null) {
            Toast.makeText(requireContext(), R.string.pre_auth_choose_method, Toast.LENGTH_SHORT)
                .show()
            return
        }
        // Dismissed before the listener runs, so whatever the listener opens starts with the
        // picker already closed.
        dismissAllowingStateLoss()
        when (type) {
            TYPE_PROMO -> current?.onPayPromo(method)
            else -> current?.onPayDeposit(method)
        }
    }

    private fun onCloseClicked() {
        listener?.onDismiss()
        dismissAllowingStateLoss()
    }

    /**
     * Two member sets are used by different screens; every method has a default body so each
     * implementer overrides only its own set.
     */
    interface OnListener {
        fun onAddMoney(paymentMethod: PaymentMethod?) {}
        fun onPayDeposit(paymentMethod: PaymentMethod?) {}
        fun onSelectBank() {}
        fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {}
        fun onPayViaYandex() {}
        fun onBanContact() {}
        fun onDismiss() {}
        /**
         * Called only in promo mode, with the checked method, which may be the Wallet pseudo
         * method.
         */
        fun onPayPromo(paymentMethod: PaymentMethod?) {}

        fun onPayNow(transactionId: String?, ridePreAuth: RidePreAuth?) {}
        fun onLater() {}
        fun callback() {}
    }

    companion object {
        const val TYPE_DEPOSIT = 0
        const val TYPE_PROMO = 1

        /**
         * Ids of the pseudo methods; methodLabel recognises a pseudo choice by comparing
         * PaymentMethod.id with these.
         */
        const val WALLET_ID = "Wallet123"
        const val BANCONTACT_ID = "BanContact123"
        const val IDEAL_ID = "IdealPayment123"
        const val GOOGLE_PAY_ID = "GooglePay"

        /** config.paymentType of the YooKassa provider. */
        private const val PAYMENT_TYPE_YOOKASSA = 2

        @JvmStatic
        fun newInstance(): PreAuthDialog = PreAuthDialog()

        /**
         * Builds a PaymentMethod that carries only one of the ids above.
         */
        private fun pseudoMethod(id: String): PaymentMethod = PaymentMethod(id = id)
    }
}
