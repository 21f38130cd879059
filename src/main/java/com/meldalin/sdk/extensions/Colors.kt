package com.meldalin.sdk.extensions

import android.graphics.Color

/** The colour a "#RRGGBB" / "#AARRGGBB" string names, or null when it is empty or unreadable. */
fun String?.toColorOrNull(): Int? {
    if (isNullOrEmpty()) return null
    return try {
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        null
    }
}
