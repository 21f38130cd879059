/*
 * Follows the scan-to-ride button and the deposit it may require, from launching DashBoardActivity
 * through PreAuthDialog's payment choices to the QR-code screen. start() can put deep-link extras
 * on the launch intent, binds a real LocationService and waits for the configuration; home() signs
 * in first. Each payment test sets backend configuration flags that select how the deposit is
 * paid, drives the dialog with pay(), answers the alert that follows, and checks the deposit
 * requests the backend recorded. result() plays out an activity started for a result and returns
 * its result to the dashboard.
 */
package com.meldalin.ui.main

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.navigation.fragment.NavHostFragment
import com.meldalin.AppTestBase
import com.meldalin.R
import com.meldalin.sdk.api.ApiConfig
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.location.LocationService
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.bank.BankFragment
import com.meldalin.ui.checkout.AddCheckoutPaymentActivity
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.login.LoginFlowActivity
import com.meldalin.ui.wallet.WalletFragment
import com.meldalin.ui.web.WebFragment
import com.stripe.android.Stripe
import com.stripe.android.model.StripeIntent
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.yoomoney.sdk.kassa.payments.CheckoutActivity
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Issue 5: scan to ride and the deposit payment, from the app's start. */
class ScanDepositTest : AppTestBase() {
    private val issue get() = app.getString(R.string.there_is_some_issue_with_payment)
    /**
     * The exact alert text after the 25.00 deposit is paid; answer() compares message text
     * exactly.
     */
    private val paid = "Your deposit of 25.00 has been paid"
    /**
     * A getter, so every use looks up the current activity; start() replaces controller, and a
     * stored value would still point at the old activity.
     */
    private val host get() = controller!!.get().supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
    private val nav get() = host.navController
    private val scanButton get() = mainFragment().viewDataBinding.btnScan

    /**
     * Every call builds a new activity, so a test can launch again with other deep-link extras;
     * each pair is put on the intent as a String extra.
     */
    private fun start(vararg extras: Pair<String, String>) {
        locateAt()
        // Android hands the ride check the binder LocationService.onBind returns.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), service.onBind(null))
        val intent = Intent(app, DashBoardActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() takes the activity through create, start and resume before the wait.
        controller = Robolectric.buildActivity(DashBoardActivity::class.java, intent).setup()
        waitFor("config") { session.config != null }
        // One more second of looper time lets the delayed startup work run.
        later()
    }

    private fun home() = signIn().also { start() }
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Waits rather than asserts, because navigation can follow an asynchronous answer.
     */
    private fun at(id: Int) = waitFor("destination") { nav.currentDestination?.id == id }
    private fun arg(key: String) = nav.currentBackStackEntry!!.arguments?.getString(key)
    /**
     * Runs one second of looper time before the click, so the delayed work from earlier steps has
     * already run.
     */
    private fun scan() = later().also { scanButton.performClick() }
    /**
     * Null when no deposit dialog is present, because the cast is to a nullable type.
     */
    private fun dialog() = mainFragment().childFragmentManager.findFragmentByTag("PreAuthDialog") as PreAuthDialog?
    private fun choices() = dialog()?.view?.findViewById<RadioGroup>(R.id.preAuthMethods)?.children?.map { it as RadioButton }?.toList().orEmpty()
    /**
     * One entry per recorded deposit request, null where that request lacked the key.
     */
    private fun deposits(key: String) = requestsTo("user/wallet/deposit").map { it.second[key]?.asString }

    /** Chooses the method whose label holds [label] in the deposit dialog and taps Pay. */
    private fun pay(label: String? = null) {
        // Waits until the dialog is resumed and, when a label is given, offers a matching choice;
        // without a label, Pay is tapped on whatever method the dialog already has selected.
        waitFor("pre-auth dialog") { dialog()?.isResumed == true && (label == null || choices().any { it.text.contains(label) }) }
        label?.let { l -> choices().first { it.text.contains(l) }.performClick() }
        dialog()!!.requireView().findViewById<View>(R.id.preAuthPay).performClick()
        idle()
    }

    /** Waits for the alert showing [message] and taps its action button. */
    private fun answer(message: String) {
        var shown: AlertDialog? = null
        waitFor(message) {
            shown = (ShadowDialog.getLatestDialog() as? AlertDialog)
                ?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == message }
            shown != null
        }
        shown!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun paidOnBackend() =
        backend.userById(1)!!.getAsJsonObject("wallets").getAsJsonObject("default").addProperty("is_deposit_paid", true)
    /**
     * Confirms the ride-request alert and waits for the QR-code screen.
     */
    private fun rideToQr() = answer(app.getString(R.string.ride_req_message)).also { at(R.id.qrCodeFragment) }

    /** Runs the screen MainFragment started for a result and hands its result back. */
    private fun <T : Activity> result(screen: Class<T>, use: (T) -> Unit = {}) {
        val host = shadowOf(controller!!.get())
        // peek leaves the intent queued, so the next line can take it, and the class check makes
        // sure the expected screen was the one started.
        waitFor(screen.simpleName) { host.peekNextStartedActivityForResult() != null }
        val started = host.nextStartedActivityForResult.intent
        assertEquals(screen.name, started.component!!.className)
        // The screen runs fully set up with the started intent, and use lets a test act in it
        // before its result code and data are returned.
        val activity = Robolectric.buildActivity(screen, started).setup().get()
        use(activity)
        host.receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        idle()
    }

    @Test
    fun a_scanFetchesTheWalletThenOffersTheDeposit() {
        home()
        // The latch holds the backend's answer, so the scan button can be seen disabled during the
        // wallet fetch and enabled again once the latch is released.
        backend.hold = CountDownLatch(1)
        scan()
        assertFalse(scanButton.isEnabled)
        backend.hold!!.countDown()
        waitFor("methods") { choices().size == 2 }
        assertTrue(scanButton.isEnabled)
        assertEquals(listOf("visa •••• 4242", "mastercard •••• 1111"), choices().map { it.text.toString() })
        assertEquals(0, dialog()!!.type)
    }

    @Test
    fun b_aSavedCardPaysTheDepositByItsId() {
        home()
        scan()
        pay("visa")
        answer(paid)
        rideToQr()
        // The saved visa card pays by its payment-method id in a single deposit request.
        assertEquals(listOf("pm_card_visa_4242"), deposits("paymentMethodId"))
        assertTrue(session.isDepositPaid)
    }

    @Test
    fun c_aDepositNeedingConfirmationIsConfirmedByStripe() {
        // Card deposits answer requires_confirmation; the first attempt ends in the generic
        // payment alert, leaving the deposit unpaid and scan enabled.
        backend.depositStatus["card"] = "requires_confirmation"
        home()
        scan()
        pay("visa")
        answer(issue)
        assertTrue(scanButton.isEnabled)
        assertFalse(session.isDepositPaid)
        // With Stripe's next PaymentIntent status set to Succeeded, the second attempt is
        // confirmed and reaches the ride request.
        Stripe.nextPaymentIntentStatus = StripeIntent.Status.Succeeded
        scan()
        pay("visa")
        answer("Your deposit of 25.00 needs to be confirmed")
        rideToQr()
        assertTrue(session.isDepositPaid)
    }

    @Test
    fun d_aDeepLinkScanPaysTheDepositForThatVehicle() {
        signIn()
        // The deep-link intent opens the deposit dialog at launch without a scan tap, and its
        // qrCode, action and token reach the QR screen's arguments.
        start("qrCode" to "MEL101", "action" to "scan", "token" to "t1")
        pay("visa")
        answer(paid)
        rideToQr()
        assertEquals(listOf("MEL101", "scan", "t1"), listOf("qrCode", "action", "token").map(::arg))
    }

    @Test
    fun scanGoesToLoginWhenSignedOutAndStraightToTheQrScreenWhenPaid() {
        start()
        scan()
        assertEquals(LoginFlowActivity::class.java.name, shadowOf(controller!!.get()).nextStartedActivity.component!!.className)
        signIn()
        // Only the backend wallet is marked paid here; after the scan, the app goes to the QR
        // screen with no deposit dialog.
        paidOnBackend()
        scan()
        at(R.id.qrCodeFragment)
    }

    @Test
    fun deepLinksSkipTheDepositForAGaiyoRideOrWhenPaidAndPassEmailAndOtpToLogin() {
        signIn()
        // A gaiyoRide link goes straight to the QR screen with its token and no deposit dialog.
        start("qrCode" to "MEL102", "action" to "gaiyoRide", "token" to "g1")
        at(R.id.qrCodeFragment)
        assertEquals("g1", arg("token"))
        // With the deposit paid in both the session and the backend, a plain qrCode link also
        // skips the dialog.
        session.isDepositPaid = true
        paidOnBackend()
        start("qrCode" to "MEL103")
        at(R.id.qrCodeFragment)
        assertEquals("MEL103", arg("qrCode"))
        // The email and otp extras start the login flow with the otp passed along.
        start("email" to "rider@example.com", "otp" to "123456")
        assertEquals("123456", shadowOf(controller!!.get()).nextStartedActivity.getStringExtra("otp"))
    }

    @Test
    fun thirdPartyPaymentOpensItsPageAndItsSuccessShowsOnce() {
        // Payment type 3 with multi-currency: the scan fetches the multi-currency wallet for fleet
        // 1 and opens the payment page with the user's token and amount 2500 for the 25.00
        // deposit.
        backend.config.addProperty("new_payment_type", 3)
        backend.config.addProperty("is_multi_currency", 1)
        home()
        scan()
        at(R.id.webFragment)
        assertEquals("1", requestsTo("user/wallet/multi-currency").last().second["fleetId"].asString)
        assertEquals(backend.url + "pages/third-party-payment?userInfo=seed-token-rider-1&amount=2500", arg("url"))
        (current() as WebFragment).onUrl(backend.url + "pages/ThirdPartyPaymentSuccess")
        at(R.id.mainFragment)
        answer(app.getString(R.string.yandex_success_msg))
        assertEquals("", WalletFragment.isThirdPartyPaymentSuccess)
    }

    @Test
    fun aCheckoutSourcePaysByItsSourceId() {
        // Payment type 4 pays with a Checkout source chosen from the mastercard entry.
        backend.config.addProperty("new_payment_type", 4)
        home()
        scan()
        pay("mastercard")
        // The checkout page is sent its cancel URL and the flow ends in the generic payment alert,
        // while the one recorded deposit request carries the source id.
        result(AddCheckoutPaymentActivity::class.java) { it.onUrl(backend.url + "payments/cancel") }
        answer(issue)
        assertEquals(listOf("src_checkout_1111"), deposits("checkoutSourceId"))
    }

    @Test
    fun aCvvScreenPaysTheCheckoutDepositWithTheCvvAndStaysOnARefusal() {
        backend.config.addProperty("new_payment_type", 4)
        // With the CVV required, the CVV screen sends the deposit request itself.
        backend.config.addProperty("is_checkout_cvv_required", 1)
        home()
        scan()
        pay("mastercard")
        result(CVVAuthorizationActivity::class.java) {
            val confirm = it.findViewById<View>(R.id.cvvConfirm)
            // The first confirm gets a 402, whose message is toasted while the screen stays open;
            // the second succeeds and finishes it, so cvv 123 is sent twice and one deposit is
            // recorded as succeeded.
            backend.answerNext("user/wallet/deposit", 402, "The card was declined")
            it.findViewById<EditText>(R.id.cvvInput).setText("123")
            confirm.performClick()
            waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "The card was declined" }
            assertFalse(it.isFinishing)
            confirm.performClick()
            waitFor("paid") { it.isFinishing }
        }
        answer(app.getString(R.string.yandex_success_msg))
        rideToQr()
        assertEquals(listOf("123", "123"), deposits("cvv"))
        assertEquals("succeeded", backend.deposits.single()["status"].asString)
        assertTrue(backend.userById(1)!!.getAsJsonObject("wallets").getAsJsonObject("default")["is_deposit_paid"].asBoolean)
    }

    @Test
    fun googlePayBancontactAndIdealEachGoTheirOwnWay() {
        // All three flags are on, so the dialog offers Google Pay, Bancontact and iDEAL.
        listOf("is_bancontact_payment", "is_ideal_payment", "is_google_payment").forEach { backend.config.addProperty(it, 1) }
        home()
        scan()
        // Google Pay and Bancontact each end in the generic payment alert here.
        pay("Google Pay")
        answer(issue)
        scan()
        pay("Bancontact")
        answer(issue)
        // Stripe is set to report Succeeded for the iDEAL attempts below.
        Stripe.nextPaymentIntentStatus = StripeIntent.Status.Succeeded
        // iDEAL runs twice, each time picking the bank at list position 4: first with a dropped
        // connection that toasts EOFException, then normally, which reaches the confirmation
        // alert.
        for (cut in listOf(true, false)) {
            if (cut) backend.cutNext("user/wallet/deposit")
            scan()
            pay("iDEAL")
            at(R.id.bankFragment)
            val bank = host.childFragmentManager.fragments.filterIsInstance<BankFragment>().single()
            bank.requireView().findViewById<ListView>(R.id.bankList).performItemClick(null, 4, 4)
            if (cut) waitFor("cut") { ShadowToast.getTextOfLatestToast() == "java.io.EOFException" }
        }
        answer("Your deposit of 25.00 needs to be confirmed")
        rideToQr()
        // Three deposit requests are flagged true, Bancontact and the two iDEAL attempts; a Google
        // Pay deposit request without either key would make this map throw, and the last request
        // carried 25.0.
        assertEquals(listOf("true", "true", "true"), requestsTo("user/wallet/deposit").map {
            (it.second["isBancontactPayment"] ?: it.second["isIdealPaymentMethodType"]).asString
        })
        assertEquals(25.0, requestsTo("user/wallet/deposit").last().second["amount"].asDouble, 0.0)
    }

    @Test
    fun yooKassaTokenPaysTheDepositThenThreeDSecureConfirmsIt() {
        // Payment type 2: with no token set, the checkout result ends in the generic payment
        // alert; once a token and a succeeding confirmation are set, two checkout screens run
        // before the success alert.
        backend.config.addProperty("new_payment_type", 2)
        home()
        scan()
        pay()
        result(CheckoutActivity::class.java)
        answer(issue)
        CheckoutActivity.nextPaymentToken = "yoo_tok_1"
        CheckoutActivity.nextConfirmationSucceeds = true
        scan()
        pay()
        result(CheckoutActivity::class.java)
        result(CheckoutActivity::class.java)
        answer(app.getString(R.string.yandex_success_msg))
        rideToQr()
        assertEquals(listOf("yoo_tok_1"), deposits("paymentToken"))
    }

    @Test
    fun failuresShowTheirMessageAndOneWithoutAMessageShowsNothing() {
        // A proxy around the real API makes userWalletAsync fail with a message-less exception
        // whenever bare is set, and passes every other call to the real API; the Koin override
        // makes the app use it.
        val real = ApiConfig.createApi(session)
        var bare = false
        val api = Proxy.newProxyInstance(MeldalinApi::class.java.classLoader, arrayOf(MeldalinApi::class.java)) { _, m, a ->
            if (bare && m.name == "userWalletAsync") CompletableDeferred<Any>().apply { completeExceptionally(Exception()) }
            else m.invoke(real, *a.orEmpty())
        } as MeldalinApi
        loadKoinModules(module(override = true) { single { api } })
        home()
        // A 500 with a body message shows that message as a toast and enables scan again.
        backend.failNext("user/wallet", 500, "Wallet down")
        scan()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Wallet down" }
        assertTrue(scanButton.isEnabled)
        backend.answerNext("user/wallet/deposit", 402, "Card declined")
        scan()
        pay("visa")
        waitFor("declined") { ShadowToast.getTextOfLatestToast() == "Card declined" }
        assertFalse(session.isDepositPaid)
        // Counts toasts before the bare failure, so the assertion shows that a message-less
        // failure adds no toast.
        val toasts = ShadowToast.shownToastCount()
        bare = true
        scan()
        idle(3)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
