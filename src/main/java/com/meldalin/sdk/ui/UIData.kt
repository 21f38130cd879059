package com.meldalin.sdk.ui

import com.google.gson.annotations.SerializedName

/**
 * Per-screen theme data kept in the session.
 */
data class UIData(
    @SerializedName("offer")
    var offer: Offer? = null,
    @SerializedName("create_password")
    var createPassword: CreatePassword? = null,
    @SerializedName("home")
    var home: Home? = null,
    @SerializedName("menu")
    var menu: Menu? = null
)
