/*
 * Small View helpers for visibility, the enabled state and debounced clicks.
 */
package com.meldalin.sdk.extensions

import android.os.SystemClock
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/**
 * Runs [action] on click, ignoring clicks that follow the last handled one within [debounceTime]
 * milliseconds.
 */
fun View.clickWithDebounce(debounceTime: Long = 600L, action: () -> Unit) {
    // Each call installs a new listener with its own lastClickTime, replacing any listener set
    // before.
    setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long? = null

        override fun onClick(v: View) {
            // elapsedRealtime is monotonic, so a wall-clock change does not affect the debounce.
            val now = SystemClock.elapsedRealtime()
            val last = lastClickTime
            // With the default of 600: a click at 1000 runs, one at 1400 is dropped, and one at
            // 1600 runs, because dropped clicks do not reset the window.
            if (last != null && now - last < debounceTime) return
            lastClickTime = now
            action()
        }
    })
}
