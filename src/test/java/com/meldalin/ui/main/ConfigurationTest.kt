/*
 * Checks the configuration round-trip at launch: a location fix sends the latitude to
 * user/configuration, geofences and stations are then requested, and the session's default fleet
 * becomes the app's currency fleet.
 */
package com.meldalin.ui.main

import com.meldalin.App
import com.meldalin.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigurationTest : AppTestBase() {

    @Test
    fun locationFixFetchesAndAppliesTheConfiguration() {
        locateAt()
        launch()
        waitFor("config") { session.config != null }
        val sent = requestsTo("user/configuration").first().second
        // The 1e-6 tolerance allows for rounding when the coordinate passes through JSON.
        assertEquals(52.3702, sent["latitude"].asDouble, 1e-6)
        waitFor("geofences and stations") { requestsTo("map/geofences").isNotEmpty() && requestsTo("map/stations").isNotEmpty() }
        assertTrue(session.config!!.defaultFleet > 0)
        assertEquals(session.config!!.defaultFleet, App.getInstance().currencyFleetId)
    }
}
