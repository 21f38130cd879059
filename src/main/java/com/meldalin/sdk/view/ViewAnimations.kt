package com.meldalin.sdk.view

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Shrinks the view slightly while it is pressed. The touch is not consumed, so click listeners
 * still fire.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.applyClickShrink() {
    val scale = 0.95f
    val duration = 100L
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale).setDuration(duration).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1f).scaleY(1f).setDuration(duration).start()
        }
        false
    }
}
