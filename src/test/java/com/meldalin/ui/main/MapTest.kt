/*
 * Exercises the home map against the fake backend: vehicle, station and custom-pin markers,
 * service-area circles and parking polygons, the vehicle sheet's reserve, release, ring and unlock
 * actions, reserve refusals, and how failed answers clear a layer. start() binds a real
 * LocationService, marks the first user's deposit paid on the backend, launches, and waits until
 * both zone searches from the start have answered and vehicles are drawn. Map objects are told
 * apart by the type of their tag and dialogs by their fragment tag; the helpers click or read
 * views inside them, then idle so that the work those actions post runs.
 */
package com.meldalin.ui.main

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.model.LatLng
import com.meldalin.AppTestBase
import com.meldalin.R
import com.meldalin.sdk.api.response.CustomPin
import com.meldalin.sdk.api.response.Parking
import com.meldalin.sdk.api.response.ServiceArea
import com.meldalin.sdk.api.response.Station
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.DockingDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.dialog.SelectedBikeDialogFragment
import com.meldalin.ui.dialog.ShowParkingAndServiceAreaDialogFragment
import com.meldalin.ui.login.LoginFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.meldalin.sdk.location.LocationService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MapTest : AppTestBase() {
    /**
     * Lazy, so the map is only looked up once a test has launched the activity.
     */
    private val gmap by lazy { map() }

    /** Launches at the seeded point (deposit paid when signed in) and waits for the map to settle. */
    private fun start(signedIn: Boolean = true) {
        if (signedIn) signIn()
        // Android hands the home screen's bind of its own LocationService that service's binder.
        val service = Robolectric.setupService(LocationService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), service.onBind(null))
        // Set on the backend before launch, so the wallet read at startup reports a paid deposit
        // for a signed-in user.
        backend.userById(1)!!.getAsJsonObject("wallets").getAsJsonObject("default").addProperty("is_deposit_paid", true)
        locateAt()
        launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the delayed wallet refresh
        // The start searches twice (its first camera move and the re-centring): let both answers land.
        waitFor("vehicles") { requestsTo("map/zones").size >= 2 && tagged<Vehicle>().isNotEmpty() && (!signedIn || session.isDepositPaid) }
        // The real-time pause lets work running off the main looper finish and post its results
        // before the final idle runs them.
        Thread.sleep(300)
        idle()
    }

    /**
     * Reified, so that the tag's runtime type can be checked; it returns every marker whose tag is
     * a T.
     */
    private inline fun <reified T> tagged() = gmap.markers.filter { it.tag is T }
    /**
     * Clicks the first marker with that QR code and returns its Vehicle tag; tests keep this
     * instance to read the reservation counts after the sheet's actions.
     */
    private fun tap(qr: String): Vehicle {
        val marker = gmap.markers.first { (it.tag as? Vehicle)?.qrCode == qr }
        gmap.performMarkerClick(marker)
        idle()
        return marker.tag as Vehicle
    }
    /**
     * Looks up a dialog fragment on the activity by tag; when none is present the cast of null
     * throws, so it is only called once the dialog is known to be showing.
     */
    private fun dialog(tag: String) = controller!!.get().supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    private fun DialogFragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); idle() }
    /**
     * True only for VISIBLE, so GONE and INVISIBLE both count as hidden.
     */
    private fun DialogFragment.shows(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Waits for the app's AlertDialog saying [message] and taps its action button. */
    private fun confirm(message: String) {
        // Polls the newest dialog until its message matches exactly, so an older dialog with other
        // text keeps the wait going.
        var d: androidx.appcompat.app.AlertDialog? = null
        waitFor(message) {
            d = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog
            d?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message
        }
        d!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Counts the map/vehicles requests that one simulated gesture to the seeded point sends within
     * 300 ms: 1 when camera moves search and 0 while a marker dialog blocks them.
     */
    private fun searchAfterGesture(): Int {
        val before = requestsTo("map/vehicles").size
        gmap.simulateGestureMove(LatLng(52.3702, 4.8952))
        Thread.sleep(300)
        return requestsTo("map/vehicles").size - before
    }

    private fun toast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun mapDrawsItsLayersAndRecentresAfterAGesture() {
        start(signedIn = false)
        waitFor("layers") { tagged<Station>().isNotEmpty() && gmap.circles.any { it.tag is ServiceArea } && gmap.polygons.any { it.tag is Parking } }
        // Signed out, the two seeded vehicles and the single custom pin are drawn.
        assertEquals(listOf("MEL101", "MEL102"), tagged<Vehicle>().map { (it.tag as Vehicle).qrCode!! }.sorted())
        assertEquals("Helmet point", (tagged<CustomPin>().single().tag as CustomPin).name)
        val button = mainFragment().viewDataBinding.btnCurrentLocation
        val zones = requestsTo("map/zones").size
        // Moving away from the user: vehicles are searched at the new centre and none come back,
        // zones are still requested at the user's latitude, the current-location button appears,
        // and an untagged 500 m circle is drawn at the new centre.
        gmap.simulateGestureMove(LatLng(52.38, 4.9))
        // Vehicles are searched around the map centre (none there), zones around the user.
        waitFor("search") { tagged<Vehicle>().isEmpty() && requestsTo("map/zones").size > zones }
        assertEquals(52.3702, requestsTo("map/zones").last().second["latitude"].asDouble, 1e-6)
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(gmap.circles.any { it.tag == null && it.radius == 500.0 && it.center.latitude == 52.38 })
        // The tap recentres on the user at zoom 16 and hides the button again.
        button.performClick()
        idle(2)
        assertEquals(LatLng(52.3702, 4.8952), gmap.cameraPosition.target)
        assertEquals(16f, gmap.cameraPosition.zoom)
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun vehicleSheetReservesReleasesRingsAndUnlocks() {
        start()
        val vehicle = tap("MEL102")
        val sheet = dialog(SelectedBikeDialogFragment.TAG)
        // Reserving first asks for confirmation with the reservation price.
        sheet.click(R.id.selectedBikeReserve)
        confirm("Do you want to reserve 0.50?")
        waitFor("reserved") { sheet.shows(R.id.selectedBikeRelease) }
        assertEquals("Reserved for you (15 min)", sheet.text(R.id.selectedBikeStatus))
        // reserved plus reservedByMe is 2 while this user holds the vehicle and 0 after release,
        // read on the same Vehicle object that the marker holds as its tag.
        assertEquals(2, vehicle.reserved + vehicle.reservedByMe)
        val sent = requestsTo("user/ride/reserve").single().second
        assertEquals(52.3702, sent["latitude"].asDouble, 1e-6)
        assertEquals("MEL102", sent["qrCode"].asString)
        // cutNext drops the next request's connection; the EOFException message is toasted and the
        // reservation stays, which is why ringing and releasing still work afterwards.
        backend.cutNext("user/ride/reserve/cancel")
        sheet.click(R.id.selectedBikeRelease)
        toast("java.io.EOFException")
        // Reset so that the second EOFException wait needs a new toast and is not met by the one
        // already shown.
        ShadowToast.reset()
        backend.cutNext("user/ride/alarm")
        sheet.click(R.id.selectedBikeRing)
        toast("java.io.EOFException")
        // The retry rings, which the backend records as alarms on the vehicle.
        sheet.click(R.id.selectedBikeRing)
        waitFor("ring") { backend.vehicleByQr("MEL102")!!["alarms"] != null }
        sheet.click(R.id.selectedBikeRelease)
        waitFor("released") { sheet.shows(R.id.selectedBikeReserve) }
        assertEquals(0, vehicle.reserved + vehicle.reservedByMe)
        // Once released, ringing is refused with a toast and no reservation.
        sheet.click(R.id.selectedBikeRing)
        toast("Reserve this vehicle to ring it")
        // Unlock asks for confirmation of the ride request and then opens the QR screen for MEL102
        // with the two saved payment methods as arguments.
        sheet.click(R.id.selectedBikeUnlock)
        confirm("Your ride request has been sent.")
        waitFor("QR screen") { current()?.arguments?.getString("qrCode") == "MEL102" }
        assertEquals(2, current()!!.requireArguments().getParcelableArrayList<android.os.Parcelable>("paymentMethodsList")!!.size)
    }

    @Test
    fun signedOutTapsOpenLoginAndAnUnpaidDepositOpensPayment() {
        start(signedIn = false)
        tap("MEL101")
        val sheet = dialog(SelectedBikeDialogFragment.TAG)
        // Signed out, each of the three action buttons starts the login flow.
        for (button in listOf(R.id.selectedBikeReserve, R.id.selectedBikeRing, R.id.selectedBikeUnlock)) {
            sheet.click(button)
            assertEquals(LoginFlowActivity::class.java.name, shadowOf(controller!!.get()).nextStartedActivity.component!!.className)
        }
        // After signing in mid-screen, unlock opens PreAuthDialog and sends no reserve request.
        signIn()
        sheet.click(R.id.selectedBikeUnlock)
        assertTrue(mainFragment().childFragmentManager.findFragmentByTag("PreAuthDialog") is PreAuthDialog)
        assertTrue(requestsTo("user/ride/reserve").isEmpty())
    }

    @Test
    fun stationsPinsAndAreasOpenTheirDialogs() {
        start()
        waitFor("areas") { tagged<Station>().isNotEmpty() && gmap.circles.any { it.tag is ServiceArea } && gmap.polygons.any { it.tag is Parking } }
        gmap.performMarkerClick(tagged<Station>().single())
        idle()
        val dock = mainFragment().childFragmentManager.findFragmentByTag("dockingDialog") as DockingDialog
        val rows = dock.requireView().findViewById<LinearLayout>(R.id.dockingVehicles)
        assertEquals(2, rows.childCount)
        // A free vehicle is reserved without a question.
        rows.getChildAt(0).findViewById<View>(R.id.dockingVehicleReserve).performClick()
        // The row's release button appearing shows that the reservation went through, and the
        // single reserve request carried MEL201.
        waitFor("docked reserved") { rows.getChildAt(0).findViewById<View>(R.id.dockingVehicleRelease).visibility == View.VISIBLE }
        assertEquals("MEL201", requestsTo("user/ride/reserve").single().second["qrCode"].asString)
        // Closing a marker's dialog lets camera moves search again; while one is open they don't.
        dock.click(R.id.dockingClose)
        // The docking dialog is closed here, so the gesture searches once.
        assertEquals(1, searchAfterGesture())
        gmap.performMarkerClick(tagged<CustomPin>().single())
        idle()
        // While the pin's dialog is open, the gesture starts no vehicle search.
        assertEquals(0, searchAfterGesture())
        val pin = dialog(ShowParkingAndServiceAreaDialogFragment.TAG)
        assertEquals("Helmet point", pin.text(R.id.areaName))
        pin.click(R.id.areaClose)
        assertEquals(1, searchAfterGesture())

        // A parking polygon and a service-area circle open the same area dialog, each showing its
        // own name.
        gmap.performPolygonClick(gmap.polygons.first { it.tag is Parking })
        idle()
        assertEquals("Central parking", dialog(ShowParkingAndServiceAreaDialogFragment.TAG).text(R.id.areaName))
        dialog(ShowParkingAndServiceAreaDialogFragment.TAG).click(R.id.areaClose)
        gmap.performCircleClick(gmap.circles.first { it.tag is ServiceArea })
        idle()
        assertEquals("City centre service area", dialog(ShowParkingAndServiceAreaDialogFragment.TAG).text(R.id.areaName))
    }

    @Test
    fun reserveRefusalsGoToVerificationOrShowTheMessage() {
        // Verification is switched on and the first user's identity is none, so reserving is
        // refused with the verification prompt.
        backend.config.addProperty("is_identity_verification", 1)
        backend.userById(1)!!.addProperty("identity", "none")
        start()
        tap("MEL101")
        val sheet = dialog(SelectedBikeDialogFragment.TAG)
        sheet.click(R.id.selectedBikeReserve)
        confirm("Please verify your identity before you reserve a vehicle")
        // Confirming that prompt requests one verification session.
        waitFor("verification") { requestsTo("user/veriff").size == 1 }
        // Under manual_review the app shows its AlertDialog first, and its OK button requests a
        // second verification session.
        backend.userById(1)!!.addProperty("identity", "manual_review")
        sheet.click(R.id.selectedBikeReserve)
        waitFor("manual review") { mainFragment().childFragmentManager.findFragmentByTag("AlertDialog") is AlertDialog }
        (mainFragment().childFragmentManager.findFragmentByTag("AlertDialog") as AlertDialog).click(R.id.alertOk)
        waitFor("verification again") { requestsTo("user/veriff").size == 2 }
        // A 409 answer's message is toasted as it stands, while a dropped connection toasts the
        // EOFException text.
        backend.answerNext("user/ride/reserve", 409, "Already reserved")
        sheet.click(R.id.selectedBikeReserve)
        toast("Already reserved")
        backend.cutNext("user/ride/reserve")
        sheet.click(R.id.selectedBikeReserve)
        toast("java.io.EOFException")
    }

    @Test
    fun failedAnswersClearTheirLayer() {
        start(signedIn = false)
        waitFor("layers") { tagged<Station>().isNotEmpty() && gmap.polygons.any { it.tag is Parking } }
        // Vehicles fail and zones answer 500, so the next gesture search clears the vehicles,
        // custom pins and parking polygons.
        backend.failNext("map/vehicles")
        backend.answerNext("map/zones", 500, "Down")
        gmap.simulateGestureMove(LatLng(52.3702, 4.8952))
        waitFor("cleared") { tagged<Vehicle>().isEmpty() && tagged<CustomPin>().isEmpty() && gmap.polygons.none { it.tag is Parking } }
        backend.failNext("map/stations")
        // A small move of the location fix makes the app fetch stations; that failure clears the
        // station markers while the service-area circles stay.
        locateAt(52.3703, 4.8952)
        waitFor("stations cleared") { tagged<Station>().isEmpty() }
        assertTrue(gmap.circles.any { it.tag is ServiceArea })
    }
}
