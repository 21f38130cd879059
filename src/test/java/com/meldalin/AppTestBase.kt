/*
 * Gives each Robolectric test a fresh backend replacement and Koin container. The @Before step
 * starts a BackendServer and publishes its URL in the meldalin.api.url system property, and the
 * @After step stops the server and Koin. Helpers sign in, fake the device location, launch
 * DashBoardActivity and run the main looper. Others poll until a condition holds, reach the
 * current navigation fragment and its map, and list the requests the backend recorded.
 */
package com.meldalin

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.meldalin.backend.BackendServer
import com.meldalin.sdk.api.response.Auth
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.main.MainFragment
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Starts the backend replacement, then the app as Android starts it, and waits for its answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTestBase {
    lateinit var backend: BackendServer
    var controller: ActivityController<DashBoardActivity>? = null
    val app: App get() = App.getInstance()
    /**
     * Resolved from the global Koin container on each read, so it is only usable while that
     * container is running.
     */
    val session: Session get() = GlobalContext.get().get()

    @Before
    fun startBackend() {
        backend = BackendServer().apply { start() }
        System.setProperty("meldalin.api.url", backend.url)
    }

    @After
    fun stopAll() {
        backend.stop()
        // Koin refuses to start while a global container exists, so stopping it here lets the next
        // test's app start its own.
        stopKoin()
    }

    /** Signs in as the seeded rider (the token the backend knows). */
    fun signIn() {
        // Both auth and token are filled because MeldalinApp.getPaymentMethodInit fails at once
        // when either is missing.
        session.auth = Auth(token = "seed-token-rider-1", countryCode = "+31", phoneNumber = "612345678")
        session.token = "seed-token-rider-1"
    }

    /** Grants the location permission, turns GPS on and puts the device at the point. */
    fun locateAt(lat: Double = 52.3702, lng: Double = 4.8952) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
        }
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        // simulateLocation reaches listeners already registered with the manager, such as
        // MeldalinApp's, while setLastKnownLocation serves later last-known reads.
        shadowOf(manager).simulateLocation(location)
    }

    fun launch(): DashBoardActivity {
        controller = Robolectric.buildActivity(DashBoardActivity::class.java).setup()
        idle()
        return controller!!.get()
    }

    fun idle(times: Int = 1) = repeat(times) { shadowOf(Looper.getMainLooper()).idle() }

    /** Lets the app's background calls to the backend come back, until [done] holds. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // Polls for up to ten seconds, running the main looper before each check. It sleeps 20 ms
        // between checks so that the background threads answering the app can progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun current(): Fragment? {
        val host = controller!!.get().supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment
    }

    fun mainFragment(): MainFragment = current() as MainFragment

    fun map(): GoogleMap {
        var map: GoogleMap? = null
        (mainFragment().childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync can deliver the map on a later looper pass, so the callback is awaited.
        waitFor("map") { map != null }
        return map!!
    }

    fun requestsTo(path: String) = backend.requests.filter { it.first == path }
}
