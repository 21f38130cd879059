/*
 * Drives the Offers screen's promo purchase through the real UI and checks two things after each
 * purchase: the toast the app shows and the JSON body the backend logged. offers() signs in and
 * opens the screen from the drawer. buy() types a code and pays in the PreAuthDialog with the
 * method whose view tag it names. The tests cover wallet, saved card and checkout-source payments,
 * an unknown code, a server error and a cut response. They also cover the CVV screen that appears
 * before a multi-currency purchase is sent.
 */
package com.meldalin.ui.offers

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.meldalin.AppTestBase
import com.meldalin.R
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.PreAuthDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PromoTest : AppTestBase() {

    /** Signed in, the drawer's Offers item as the app opens it. */
    private fun offers(): OffersFragment {
        // Sign-in and location come before launch so the app starts signed in at a known point.
        // The test then waits for the configuration before it touches the home screen.
        signIn(); locateAt(); launch()
        waitFor("config") { session.config != null }
        val home = mainFragment().requireView()
        // The profile button exposes the navigation drawer. The Offers entry is then fired through
        // the menu itself rather than by tapping its row.
        home.findViewById<View>(R.id.btnProfile).performClick()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.navOffer, 0)
        // Advances the main looper by 400 ms so the drawer action and the screen change it starts
        // are processed before current() is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return current() as OffersFragment
    }

    /**
     * Price and amount are both 5.0, so these test codes add to the wallet the same amount they
     * cost.
     */
    private fun promo(code: String) = backend.promos.add(JsonObject().apply {
        addProperty("code", code); addProperty("amount", 5.0); addProperty("price", 5.0)
    })

    /** Enters [code], taps Buy and pays with [method] in the dialog. */
    private fun buy(f: OffersFragment, code: String, method: String) {
        f.requireView().findViewById<EditText>(R.id.offersPromoCode).setText(code)
        f.requireView().findViewById<View>(R.id.offersBuy).performClick()
        idle()
        // The Buy tap is expected to show a PreAuthDialog as a child fragment. The cast fails the
        // test at once if it did not appear.
        val dialog = f.childFragmentManager.findFragmentByTag("PreAuthDialog") as PreAuthDialog
        // Payment choices are found by a view tag equal to the method id. They can appear after
        // the dialog opens, so the test polls for them.
        waitFor("methods") { dialog.view?.findViewWithTag<View>(method) != null }
        dialog.requireView().findViewWithTag<View>(method).performClick()
        dialog.requireView().findViewById<View>(R.id.preAuthPay).performClick()
        idle()
    }

    /**
     * Each entry from requestsTo is a (path, body) pair, and this takes the body of the newest
     * one. last() throws if the path was never called.
     */
    private fun sent(path: String = "user/promo/purchase") = requestsTo(path).last().second

    /**
     * The toast follows the network answer, so this polls until the latest toast has exactly this
     * text.
     */
    private fun toast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun buysPromoWithWalletFromDrawerOffers() {
        buy(offers(), "WELCOME10", "Wallet123")
        toast("Promo code WELCOME10 has been added to your wallet")
        assertEquals("wallet", sent()["purchaseType"].asString)
        // The purchase changes user 1's default wallet in the backend's own state, so the balance
        // is read there and not from the screen.
        assertEquals(22.0, backend.userById(1)!!.getAsJsonObject("wallets").getAsJsonObject("default")["raw_balance"].asDouble, 1e-9)
    }

    @Test
    fun cardAndCheckoutSourcesRefusedCodeAndFailure() {
        promo("CARD5"); promo("CHECK5")
        // One fragment serves every purchase below. Each toast and request body is therefore
        // checked before the next buy() replaces them.
        val f = offers()
        buy(f, "CARD5", "pm_card_visa_4242")
        toast("Promo code CARD5 has been added to your wallet")
        assertEquals("credit", sent()["purchaseType"].asString)
        assertEquals("pm_card_visa_4242", sent()["paymentMethodId"].asString)
        buy(f, "CHECK5", "src_checkout_1111")
        toast("Promo code CHECK5 has been added to your wallet")
        // A checkout source is sent as a flag plus a source id, unlike a card, which goes as
        // paymentMethodId.
        assertEquals(true, sent()["isCheckoutPayment"].asBoolean)
        assertEquals("src_checkout_1111", sent()["checkoutSourceId"].asString)
        // An unknown code must surface the backend's refusal message as the toast.
        buy(f, "NOPE", "Wallet123")
        toast("This promo code is not valid")
        // Only the next purchase call fails with HTTP 500. A retry with the same code after it is
        // planned separately.
        backend.failNext("user/promo/purchase")
        buy(f, "WELCOME10", "Wallet123")
        toast("Internal server error")
        // The next answer is labelled gzip but its body is not gzip. The client ends with an
        // EOFException, and its text is what the toast shows.
        backend.cutNext("user/promo/purchase")
        buy(f, "WELCOME10", "Wallet123")
        toast("java.io.EOFException")
    }

    @Test
    fun checkoutWithCvvInMultiCurrencySendsFleet() {
        // With both flags set, paying from a checkout source first asks for a CVV, and the
        // purchase goes to the multi-currency path.
        backend.config.addProperty("is_checkout_cvv_required", 1)
        backend.config.addProperty("is_multi_currency", 1)
        val f = offers()
        buy(f, "WELCOME10", "src_checkout_1111")
        val home = controller!!.get()
        // The home activity starts the CVV screen for a result. The test takes that intent from
        // Robolectric's record and builds the activity itself.
        val ask = shadowOf(home).nextStartedActivityForResult.intent
        val cvv = Robolectric.buildActivity(CVVAuthorizationActivity::class.java, ask).setup().get()
        cvv.findViewById<EditText>(R.id.cvvInput).setText("123")
        cvv.findViewById<View>(R.id.cvvConfirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(cvv).resultCode)
        // The CVV result is handed back by hand through the shadow, and the home activity then
        // continues the purchase.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, shadowOf(cvv).resultIntent)
        toast("Promo code WELCOME10 has been added to your wallet")
        val body = sent("user/promo/purchase/multi-currency")
        // The multi-currency body must carry the fleet id as a string, the CVV typed above and the
        // checkout source id.
        assertEquals("1", body["fleetId"].asString)
        assertEquals("123", body["cvv"].asString)
        assertEquals("src_checkout_1111", body["checkoutSourceId"].asString)
    }
}
