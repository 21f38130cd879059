/*
 * Checks how MainFragment reacts to the configuration endpoint. A failed load keeps a single retry
 * dialog until a load succeeds, and a forced-update flag turns map taps into the update dialog.
 * Configuration flags set the search radius and which drawer items and buttons show. Requests are
 * inspected through the bodies the backend recorded.
 */
package com.meldalin.ui.main

import android.app.ProgressDialog
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.meldalin.AppTestBase
import com.meldalin.R
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.ConfigErrorDialog
import com.meldalin.ui.dialog.SelectedBikeDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ConfigDialogsTest : AppTestBase() {
    private fun alert() = mainFragment().childFragmentManager.findFragmentByTag("AlertDialog")
    /**
     * Finds the first recorded body for path whose latitude is exactly 52.3702, the default point
     * of locateAt, or null when none has arrived yet.
     */
    private fun fixAt(path: String) = requestsTo(path).map { it.second }.firstOrNull { it["latitude"].asDouble == 52.3702 }
    /**
     * Reads radiusInKm from the newest request to path; last() throws NoSuchElementException when
     * none was recorded.
     */
    private fun radius(path: String) = requestsTo(path).last().second["radiusInKm"].asString

    @Test
    fun failedConfigurationShowsOneRetryDialogUntilSuccess() {
        // Sequence: the first request fails, the first retry gets a 500, and the second retry gets
        // the normal answer. So three requests are sent and only the third stores a config.
        backend.failNext("user/configuration")
        locateAt()
        launch()
        waitFor("error dialog") { alert() is ConfigErrorDialog }
        val dialog = alert() as ConfigErrorDialog
        assertEquals("Unable to connect to Meldalin. Please try again.", dialog.requireView().findViewById<TextView>(R.id.configErrorMessage).text.toString())
        backend.answerNext("user/configuration", 500, "Down")
        val retry = dialog.requireView().findViewById<View>(R.id.configErrorOk)
        retry.performClick()
        val loading = ShadowDialog.getLatestDialog() as ProgressDialog
        waitFor("second answer") { !loading.isShowing }
        assertEquals(2, requestsTo("user/configuration").size)
        assertEquals(1, mainFragment().childFragmentManager.fragments.count { it is ConfigErrorDialog })
        assertNull(session.config)
        retry.performClick()
        waitFor("dismissed") { session.config != null && alert() == null }
        // Index 2 is the successful third request, and it must carry the located latitude.
        assertEquals(52.3702, requestsTo("user/configuration")[2].second["latitude"].asDouble, 1e-6)
    }

    @Test
    fun forcedUpdateTakesOverTapsAndOpensTheStore() {
        backend.config.addProperty("android_force_update", 1)
        locateAt()
        val activity = launch()
        val map = map()
        waitFor("vehicles") { map.markers.any { it.tag is Vehicle } }
        map.performMarkerClick(map.markers.first { it.tag is Vehicle })
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(SelectedBikeDialogFragment.TAG))
        val update = alert() as AlertDialog
        assertFalse(update.isCancelable)
        update.requireView().findViewById<View>(R.id.alertOk).performClick()
        idle()
        assertEquals("market://details?id=com.meldalin", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(update.dialog!!.isShowing)
        map.simulateGestureMove(LatLng(52.38, 4.9))
        mainFragment().viewDataBinding.btnCurrentLocation.performClick()
        idle(2)
        // The camera keeps the gesture's 52.38 rather than returning to the located 52.3702, so
        // the current-location tap did not move it. The next assertion shows the tap raised a new
        // update dialog instead.
        assertEquals(52.38, map.cameraPosition.target.latitude, 1e-9)
        assertNotSame(update, alert())
    }

    @Test
    fun radiusAndDrawerFollowTheConfiguration() {
        backend.config.addProperty("magic_link", 1)
        backend.config.addProperty("is_keep_available", 1)
        locateAt(48.8566, 2.3522)
        launch()
        waitFor("config") { session.config != null }
        map().simulateGestureMove(LatLng(48.8566, 2.3522))
        waitFor("search") { requestsTo("map/zones").any { it.second.has("radiusInKm") } }
        // With the map at the located point in Paris, both searches must use a radius of 0.2.
        assertEquals("0.2", radius("map/vehicles"))
        assertEquals("0.2", radius("map/zones"))
        val binding = mainFragment().viewDataBinding
        assertEquals(View.GONE, binding.btnRegister.visibility)
        val menu = binding.navigationView.menu
        assertTrue(menu.findItem(R.id.navKeep).isVisible)
        assertFalse(menu.findItem(R.id.navMyFleets).isVisible || menu.findItem(R.id.navReferAndEarn).isVisible)
        // The test then expects searches at this new fix, found through fixAt.
        locateAt(52.3702, 4.8952)
        // The fix's own searches still take the radius of the config cached before it.
        for (path in listOf("map/geofences", "map/stations")) {
            waitFor(path) { fixAt(path) != null }
            assertEquals("0.2", fixAt(path)!!["radiusInKm"].asString)
        }
    }
}
