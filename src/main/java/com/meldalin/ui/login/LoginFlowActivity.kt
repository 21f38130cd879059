package com.meldalin.ui.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.meldalin.R

/**
 * The plainest host of the code and password steps (res/xml/nav_register.xml started at
 * registerCodeFragment). It adds no login screen: its intent extras ("from", "userDetails",
 * email, otp, token, ...) are handed on as the code step's arguments.
 */
class LoginFlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav_host)
        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.xml.nav_register)
        graph.startDestination = R.id.registerCodeFragment
        navController.setGraph(graph, intent.extras)
    }
}
