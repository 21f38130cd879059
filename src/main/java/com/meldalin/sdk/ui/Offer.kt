package com.meldalin.sdk.ui

import com.google.gson.annotations.SerializedName

/**
 * Theme of the offers screen; null colours fall back to the app defaults.
 */
data class Offer(
    @SerializedName("button_background_color")
    var buttonBackgroundColor: String? = null,
    @SerializedName("button_text_color")
    var buttonTextColor: String? = null
)
