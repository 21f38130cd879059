/*
 * Gson models for the verification answer: a top-level status plus one nested Verification, which
 * is never null by default.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

/**
 * Answer of the identity-verification session request.
 */
data class VeriffRes(
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("verification")
    var verification: Verification = Verification()
)

/**
 * sessionToken is read from either "session_token" or "sessionToken", whichever the JSON carries,
 * and is written back as "session_token".
 */
data class Verification(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("url")
    var url: String? = null,
    @SerializedName(value = "session_token", alternate = ["sessionToken"])
    var sessionToken: String? = null,
    @SerializedName("status")
    var status: String? = null
)
