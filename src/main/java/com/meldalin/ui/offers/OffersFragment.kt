/*
 * Lets the user buy a promo code. The Buy button checks the field, then opens PreAuthDialog in
 * promo mode with a listener that carries the code. When the CVV activity returns, the result
 * launcher builds a credit purchase request and passes it to PromoListViewModel.userPurchasePromo.
 * The outcome comes back through callBackPurchasePromo, which the view observes.
 */
package com.meldalin.ui.offers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.meldalin.R
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.offers.list.PromoListViewModel
import com.meldalin.utils.DataStatus
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.ViewModelProviderFactory
import org.koin.android.ext.android.inject

/**
 * Takes a promo code and buys it through PreAuthDialog in its promo mode; the server's answer is
 * shown in a Toast.
 */
class OffersFragment : Fragment() {

    private val factory: ViewModelProviderFactory by inject()
    private val meldalinApp: MeldalinApp by inject()

    /**
     * Lazy, so the provider is built on first use, after Koin has injected factory; scoped to this
     * fragment.
     */
    val viewModel: PromoListViewModel by lazy {
        ViewModelProvider(this, factory)[PromoListViewModel::class.java]
    }

    /** Launched by OffersFragmentPreAuthListener; an entered CVV buys the promo with the Checkout source. */
    val cvvAuthorizationActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancelled activity, or one that returns no Intent, sends no request.
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("isCheckoutPayment", true)
                // getStringExtra gives null for a missing extra, and Gson's addProperty then
                // stores JSON null rather than dropping the key.
                jsonObject.addProperty("checkoutSourceId", data.getStringExtra("checkoutSourceId"))
                jsonObject.addProperty("purchaseType", "credit")
                jsonObject.addProperty("promoCode", data.getStringExtra("promoCode"))
                jsonObject.addProperty("cvv", data.getStringExtra("cvv"))
                viewModel.userPurchasePromo(jsonObject)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screens_offers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val promoCode: EditText = view.findViewById(R.id.offersPromoCode)
        val buy: Button = view.findViewById(R.id.offersBuy)
        buy.setOnClickListener {
            // Trimmed, so a code of only spaces counts as empty and shows the prompt instead of
            // opening the dialog.
            val code = promoCode.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(requireContext(), R.string.screens_enter_promo_code, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val dialog = PreAuthDialog.newInstance()
            dialog.meldalinApp = meldalinApp
            dialog.session = viewModel.session
            dialog.type = PreAuthDialog.TYPE_PROMO
            dialog.listener = OffersFragmentPreAuthListener(code, this@OffersFragment)
            // With commitAllowingStateLoss the dialog can still be added after the state is saved,
            // but it is then not restored.
            childFragmentManager.beginTransaction().add(dialog, "PreAuthDialog").commitAllowingStateLoss()
        }
        // Tied to viewLifecycleOwner, so a re-created view does not stack a second observer.
        viewModel.callBackPurchasePromo.observe(viewLifecycleOwner) { state ->
            if (state.status == DataStatus.SUCCESS) {
                Toast.makeText(requireContext(), state.data?.message, Toast.LENGTH_LONG).show()
            } else {
                // An error state with no message shows nothing.
                state.errorMessage?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
