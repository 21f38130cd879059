package com.meldalin.sdk.extensions

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections

/**
 * Navigates with [resId] (an action or destination id) only when the current destination knows
 * it, so a double tap or a stale screen does not crash the app.
 */
fun NavController.navigateSafe(resId: Int, args: Bundle? = null) {
    val destination = currentDestination ?: return
    if (destination.getAction(resId) != null || graph.findNode(resId) != null) {
        navigate(resId, args)
    }
}

fun NavController.navigateSafe(directions: NavDirections) {
    val destination = currentDestination ?: return
    if (destination.getAction(directions.actionId) != null) {
        navigate(directions)
    }
}

/**
 * Pops the back stack when there is a current destination; returns whether anything was popped.
 */
fun NavController.popBackStackSafe(): Boolean {
    if (currentDestination == null) return false
    return popBackStack()
}
