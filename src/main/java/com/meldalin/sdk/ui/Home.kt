package com.meldalin.sdk.ui

import com.google.gson.annotations.SerializedName

/**
 * Theme of the home (map) screen.
 */
data class Home(
    @SerializedName("link_label_color")
    var linkLabelColor: String? = null
)
