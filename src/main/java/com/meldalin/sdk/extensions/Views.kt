package com.meldalin.sdk.extensions

import android.view.View

fun gone(view: View) {
    view.visibility = View.GONE
}

fun visible(view: View) {
    view.visibility = View.VISIBLE
}

fun enable(view: View) {
    view.isEnabled = true
}

fun disable(view: View) {
    view.isEnabled = false
}
