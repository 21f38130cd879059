package com.meldalin.sdk.ui

import com.google.gson.annotations.SerializedName

/**
 * Theme of the password step; linkLabelColor colours the terms/privacy links (hex, e.g. "#0645AD").
 */
data class CreatePassword(
    @SerializedName("link_label_color")
    var linkLabelColor: String? = null
)
