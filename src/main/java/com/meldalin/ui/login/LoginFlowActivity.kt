package com.meldalin.ui.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.meldalin.R

/**
 * Sign-in: hosts res/xml/nav_register.xml started at LoginFragment, then the code and password
 * steps. Intent extras (the deep link's email, otp and token) are handed on as its arguments.
 */
class LoginFlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav_host)
        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.xml.nav_register)
        graph.startDestination = R.id.loginFragment
        navController.setGraph(graph, intent.extras)
    }
}
