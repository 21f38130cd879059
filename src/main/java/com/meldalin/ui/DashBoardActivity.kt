package com.meldalin.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.meldalin.R
import com.meldalin.ui.main.MainFragment

/**
 * The launcher screen. Hosts res/xml/nav_main.xml, whose start destination is MainFragment; the
 * intent extras (qrCode, action, token, uuid, email, otp, "from", ...) become MainFragment's
 * arguments.
 */
class DashBoardActivity : AppCompatActivity() {

    private val navHost: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav_host)
        // Set on every create: after a recreation the controller restores its saved back stack
        // once the graph is set again.
        navHost.navController.setGraph(R.xml.nav_main, intent.extras)
    }

    override fun onBackPressed() {
        // On the home screen back first closes the drawer, then finishes (MainFragment.onBackHandle).
        val current = navHost.childFragmentManager.primaryNavigationFragment
        if (current is MainFragment) {
            current.onBackHandle()
        } else {
            super.onBackPressed()
        }
    }
}
