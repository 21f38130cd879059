package com.meldalin.sdk.extensions

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections

fun navigateSafe(navController: NavController, resId: Int, args: Bundle?) {
    navController.navigateSafe(resId, args)
}

fun navigateSafe(navController: NavController, directions: NavDirections) {
    navController.navigateSafe(directions)
}
