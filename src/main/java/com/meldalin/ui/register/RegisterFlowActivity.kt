package com.meldalin.ui.register

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.meldalin.R

/**
 * Sign-up: hosts res/xml/nav_register.xml from its start, RegisterPhoneFragment, then the password
 * and code steps. Intent extras are handed on as the first step's arguments.
 */
class RegisterFlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav_host)
        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        navController.setGraph(R.xml.nav_register, intent.extras)
    }
}
