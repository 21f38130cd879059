/*
 * Drives the dashboard's home screen in Robolectric: the signed-in and signed-out layouts, the
 * navigation drawer and its menu destinations, sign-out confirmation, promotional banners, a
 * running ride, identity verification before reserving, and the login and register entry points.
 * Each test seeds the fake backend or the session, opens the app through open() or start(), and
 * then advances the paused main looper rather than real time, because requests and delayed
 * refreshes land asynchronously. The helpers read the current destination and its string arguments
 * from the NavHostFragment's controller, and dialog() polls Robolectric's shown dialogs for the
 * newest visible AlertDialog.
 */
package com.meldalin.ui.main

import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meldalin.AppTestBase
import com.meldalin.R
import com.meldalin.sdk.api.response.BannerDetail
import com.meldalin.sdk.api.response.RidesData
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.location.LocationService
import com.meldalin.sdk.ui.Menu
import com.meldalin.sdk.ui.UIData
import com.meldalin.ui.login.LoginFlowActivity
import com.meldalin.ui.register.RegisterFlowActivity
import com.meldalin.utils.RideCacheData
import com.veriff.VeriffActivity
import com.veriff.VeriffResult.Status
import com.veriff.VeriffSdk
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTestBase() {

    /**
     * Advances the main looper's clock by ms and runs every task due in that window; the delayed
     * startup work, such as the user-data refresh checked after later(400), only runs through
     * this.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Throws if no activity was launched or if nav_host does not hold a NavHostFragment, so it is
     * only usable after open(), start() or launch().
     */
    private fun nav() = (controller!!.get().supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
    private fun at() = nav().currentDestination?.id
    /**
     * Reads a String argument of the top back-stack entry; it throws when that entry has no
     * arguments bundle, and it returns null for a missing key.
     */
    private fun arg(key: String) = nav().currentBackStackEntry!!.arguments!!.getString(key)
    private fun b() = mainFragment().viewDataBinding
    /** Runs the drawer's slide to its end (Robolectric draws no frames, so nothing calls computeScroll). */
    private fun settle() {
        // One second covers the drawer's slide, so the single computeScroll call below finds the
        // slide at its end and settles the open or closed state.
        later(1000)
        b().drawerLayout.computeScroll()
        // Runs whatever the settled slide posted to the looper before the test reads the drawer
        // state.
        idle()
    }

    private fun dialog(): AlertDialog {
        var dialog: AlertDialog? = null
        // lastOrNull with isShowing skips dialogs that were shown earlier and dismissed, because
        // Robolectric keeps every shown dialog in its list; the wait ends on the newest one still
        // on screen.
        waitFor("dialog") { dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }; dialog != null }
        return dialog!!
    }

    /** Opens the app; the running-ride check binds the real LocationService (Robolectric binds nothing itself). */
    private fun open(signedIn: Boolean = true) {
        // A real LocationService is created and its binder is registered for that component, so
        // the app's bindService call during the running-ride check connects to this instance.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), service.onBind(null))
        // Signing in happens before the location fix and the launch, so the session already holds
        // auth when the activity starts.
        if (signedIn) signIn()
        locateAt()
        launch()
    }

    private fun start(signedIn: Boolean = true) {
        open(signedIn)
        // Lets the delayed startup work run before waiting for the configuration to reach the
        // session.
        later(400)
        waitFor("config") { session.config != null }
    }

    @Test
    fun signedInHomeShowsRideControlsAndRefreshesUserData() {
        // The menu colours are set on the session before opening, so the drawer is styled from
        // them; the header is expected to use the second value and the item text the third.
        session.uiData = UIData(menu = Menu("#112233", "#445566", "#778899", "#AABBCC"))
        open()
        val b = b()
        assertEquals("Start ride", b.btnScan.text.toString())
        assertEquals(View.VISIBLE, b.btnProfile.visibility)
        assertEquals(View.GONE, b.loginLayout.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, b.drawerLayout.getDrawerLockMode(START))
        assertEquals("Version 4.7 (49) (P)", b.txtVersionDetails.text.toString())
        val header = b.navigationView.getHeaderView(0).findViewById<View>(R.id.navHeader)
        assertEquals(Color.parseColor("#445566"), (header.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#778899"), b.navigationView.itemTextColor!!.defaultColor)
        // No profile request has been sent at open; it only follows once later(400) releases the
        // delayed refresh.
        assertTrue(requestsTo("user/profile").isEmpty())
        later(400)
        waitFor("user data") { session.profile?.firstName == "Ria" && session.walletData != null }
        // Exactly one live-ride check is made in that refresh window.
        assertEquals(1, requestsTo("user/ride/live").size)
        // The map camera is centred on the seeded location fix, the same latitude sent to the
        // configuration call.
        assertEquals(52.3702, map().cameraPosition.target.latitude, 1e-6)
    }

    @Test
    fun drawerItemsOpenTheirScreensAndSignOutAsksFirst() {
        // The support URL is added to the backend configuration before start, so the configuration
        // the app fetches carries it and the support item opens it in the web screen.
        val support = backend.url + "pages/support"
        backend.config.addProperty("support_url", support)
        start()
        b().btnProfile.performClick()
        settle()
        assertTrue(b().drawerLayout.isDrawerOpen(START))
        // Back with the drawer open only closes the drawer, so the activity is neither finishing
        // nor left with the drawer open.
        controller!!.get().onBackPressed()
        settle()
        assertFalse(b().drawerLayout.isDrawerOpen(START) || controller!!.get().isFinishing)
        val web = R.id.webFragment
        // Each item is triggered through the menu, given 300 ms of looper time to navigate,
        // checked against its destination, and popped so the next item starts again from home;
        // five items share the web screen and differ only by their url argument.
        mapOf(
            R.id.navRide to R.id.rideHistoryFragment, R.id.navPayment to R.id.paymentWalletFragment,
            R.id.navMyFleets to R.id.myFleetsFragment, R.id.navReferAndEarn to R.id.referAndEarnFragment,
            R.id.navSupport to web, R.id.navOffer to R.id.offersFragment, R.id.navFAQ to web,
            R.id.navKeep to R.id.keepFragment, R.id.navHowToRide to web, R.id.navPrivacyPolice to web,
            R.id.navSafety to web, R.id.navProfile to R.id.profileFragment
        ).forEach { (item, destination) ->
            b().navigationView.menu.performIdentifierAction(item, 0)
            later(300)
            assertEquals(destination, at())
            if (item == R.id.navSupport) assertEquals(support, arg("url"))
            // The privacy item passes the privacyPolicyUrl from the fetched configuration.
            if (item == R.id.navPrivacyPolice) assertEquals(session.config!!.privacyPolicyUrl, arg("url"))
            nav().popBackStack()
            idle()
        }

        // Setting the force-update flag and sending a new location fix makes the app fetch the
        // configuration again; the wait confirms that the new value reached the session.
        backend.config.addProperty("android_force_update", 1)
        locateAt()
        waitFor("forced update") { session.config!!.androidForceUpdate == 1 }
        // While a forced update is pending, the profile button shows the AlertDialog fragment and
        // the drawer stays closed.
        b().btnProfile.performClick()
        settle()
        assertNotNull(mainFragment().childFragmentManager.findFragmentByTag("AlertDialog"))
        assertFalse(b().drawerLayout.isDrawerOpen(START))

        b().txtSignOut.performClick()
        // The negative button cancels sign-out and keeps auth; the positive button below clears it
        // and switches to the signed-out layout, with scan and profile hidden and the drawer
        // locked closed.
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertNotNull(session.auth)
        b().txtSignOut.performClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertNull(session.auth)
        assertEquals(View.VISIBLE, b().loginLayout.visibility)
        assertEquals(View.GONE, b().btnScan.visibility)
        assertEquals(View.GONE, b().btnProfile.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, b().drawerLayout.getDrawerLockMode(START))
    }

    @Test
    fun emptySupportUrlFallsBackToTickets() {
        // No support_url is added here, so the support item falls back to the support tickets
        // screen.
        start()
        b().navigationView.menu.performIdentifierAction(R.id.navSupport, 0)
        later(300)
        assertEquals(R.id.supportTicketsFragment, at())
    }

    @Test
    fun bannerOpensItsLinkAndStaysClosed() {
        // Banners are fetched even when signed out; the seeded banner has one page whose click
        // opens the web screen with its title and link.
        start(false)
        waitFor("banner") { b().bannerViewPager.childCount == 1 }
        b().bannerViewPager.getChildAt(0).performClick()
        idle()
        assertEquals(R.id.webFragment, at())
        assertEquals("Ride safe", arg("title"))
        assertEquals(backend.url + "pages/safety", arg("url"))
        // Popping back rebuilds the home screen, so the pager is waited on again before its close
        // button is reached.
        nav().popBackStack()
        waitFor("banner again") { b().bannerViewPager.childCount == 1 }
        b().bannerViewPager.getChildAt(0).findViewById<View>(R.id.bannerClose).performClick()
        idle()
        assertEquals(View.GONE, b().bannerViewPager.visibility)
        // Closing stores exactly one record holding the banner's id with its timestamp, here 1 and
        // 1700000000.
        val closed = session.banner.single()
        assertEquals(1 to 1700000000L, closed.bannerId to closed.timestamp)
        // After the activity is recreated, the closed record in the session still keeps the pager
        // hidden.
        controller!!.recreate()
        idle()
        assertEquals(View.GONE, b().bannerViewPager.visibility)
    }

    @Test
    fun closedBannerShowsAgainWithANewTimestamp() {
        // A stored close for banner 1 with the older timestamp 1600000000 does not match the
        // banner's current 1700000000, so the banner is shown again.
        session.banner = arrayListOf(BannerDetail(1, 1600000000L))
        start(false)
        waitFor("banner") { b().bannerViewPager.childCount == 1 }
    }

    @Test
    fun liveRideOpensTheRideScreen() {
        // A live ride on the first seeded user makes the live-ride check open the ride screen and
        // cache that one ride with its vehicle's QR code.
        backend.users[0].getAsJsonArray("live_rides").add(
            JsonParser.parseString("""{"id":7,"token":"r7","vehicle_details":{"qr_code":"MEL101"}}""")
        )
        start()
        waitFor("ride screen") { at() == R.id.rideFragment }
        assertEquals("MEL101", RideCacheData.getInstance().ridesDataList.single().qrCode)
    }

    @Test
    fun liveRideAnswerWithoutRidesFollowsTheLocation() {
        // The live-ride answer is a 200 with an empty body; the ride cache and gaiyo token are
        // filled beforehand, and the asserts show that this answer clears both and starts
        // LocationService.
        backend.answerNext("user/ride/live", 200, "No live rides", JsonObject())
        signIn()
        session.gaiyoToken = "gaiyo"
        RideCacheData.getInstance().ridesDataList.add(RidesData())
        start()
        // Waiting for the bind makes sure the service connection exists before the started service
        // is read.
        waitFor("bound") { shadowOf(app).boundServiceConnections.isNotEmpty() }
        idle()
        // The started service is followed by GPS location requests with a 2000 ms interval.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(RideCacheData.getInstance().ridesDataList.isEmpty())
        assertTrue(session.gaiyoToken.isNullOrEmpty())
        val manager = app.getSystemService(LocationManager::class.java)
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).any { it.intervalMillis == 2000L })
    }

    @Test
    fun identityAnswersStartVerification() {
        // Verification is switched on, the user's identity is none, and the deposit is marked
        // paid, so the identity check is the one that stops the reservation.
        backend.config.addProperty("is_identity_verification", 1)
        val user = backend.users[0]
        user.addProperty("identity", "none")
        user.getAsJsonObject("wallets").getAsJsonObject("default").addProperty("is_deposit_paid", true)
        start()
        waitFor("deposit") { session.isDepositPaid }
        val map = map()
        waitFor("vehicle") { map.markers.any { (it.tag as? Vehicle)?.qrCode == "MEL101" } }
        map.performMarkerClick(map.markers.first { (it.tag as? Vehicle)?.qrCode == "MEL101" })
        idle()
        val act = controller!!.get()
        val reserve = (act.supportFragmentManager.findFragmentByTag("SelectedBikeDialogFragment") as DialogFragment)
            .requireView().findViewById<View>(R.id.selectedBikeReserve)
        // Takes the next activity started for a result, sets the status VeriffActivity will
        // report, builds that activity with the same intent, and returns its result code and data
        // to the dashboard activity.
        fun verify(status: Status): IntentForResult {
            var started: IntentForResult? = null
            waitFor("verification") { started = shadowOf(act).nextStartedActivityForResult; started != null }
            VeriffActivity.nextStatus = status
            val veriff = shadowOf(Robolectric.buildActivity(VeriffActivity::class.java, started!!.intent).create().get())
            shadowOf(act).receiveResult(started!!.intent, veriff.resultCode, veriff.resultIntent)
            idle()
            return started!!
        }

        reserve.performClick()
        val message = dialog()
        assertEquals("Please verify your identity before you reserve a vehicle", message.findViewById<TextView>(android.R.id.message)!!.text.toString())
        message.getButton(BUTTON_POSITIVE).performClick()
        // Counts profile requests beforehand, so that the profile refetch after a DONE result can
        // be detected.
        val profiles = requestsTo("user/profile").size
        val first = verify(Status.DONE).intent.getStringExtra(VeriffSdk.EXTRA_SESSION_URL)!!
        // The session URL ends with the user's veriff_session value from the backend.
        assertTrue(first.endsWith("/" + user.get("veriff_session").asString))
        waitFor("profile") { requestsTo("user/profile").size > profiles }

        reserve.performClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // An ERROR result reuses the first session URL, sends no second user/veriff request, and
        // shows the veriff_error toast.
        assertEquals(first, verify(Status.ERROR).intent.getStringExtra(VeriffSdk.EXTRA_SESSION_URL))
        assertEquals(1, requestsTo("user/veriff").size)
        assertEquals(act.getString(R.string.veriff_error), ShadowToast.getTextOfLatestToast())

        // Under manual_review the reserve tap shows the app's AlertDialog fragment; its OK button
        // starts a new verification, which makes the second user/veriff request.
        user.addProperty("identity", "manual_review")
        reserve.performClick()
        waitFor("manual verification") { mainFragment().childFragmentManager.findFragmentByTag("AlertDialog") != null }
        idle()
        (mainFragment().childFragmentManager.findFragmentByTag("AlertDialog") as DialogFragment)
            .requireView().findViewById<View>(R.id.alertOk).performClick()
        // The toasts are reset so that the assertion below can only see a toast raised by the
        // cancelled verification, not the earlier error toast.
        ShadowToast.reset()
        verify(Status.CANCELED)
        assertEquals(2, requestsTo("user/veriff").size)
        assertEquals(act.getString(R.string.veriff_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginAndRegisterOpenTheirFlowsAndBackFinishes() {
        // Launched without signing in, so the login and register buttons are the ones shown.
        launch()
        later(1000)
        b().btnLogin.performClick()
        idle()
        assertEquals(LoginFlowActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        b().btnRegister.performClick()
        idle()
        assertEquals(RegisterFlowActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // With no drawer open, back finishes the activity.
        controller!!.get().onBackPressed()
        assertTrue(controller!!.get().isFinishing)
    }
}
