/*
 * Gson models for the profile answer: ProfileDetails holds the account flags and a nullable
 * Profile with the user's contact fields.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

/**
 * isVerif falls back to false, while autoClockOnWalkStart stays null when the answer omits it.
 */
data class ProfileDetails(
    @SerializedName("profile")
    var profile: Profile? = null,
    @SerializedName("auto_clock_on_walk_start")
    var autoClockOnWalkStart: Boolean? = null,
    @SerializedName("is_verif")
    var isVerif: Boolean = false
)

/**
 * isVerified is an Int that defaults to 0, not a Boolean.
 */
data class Profile(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("first_name")
    var firstName: String? = null,
    @SerializedName("last_name")
    var lastName: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("country_code")
    var countryCode: String? = null,
    @SerializedName("phone_number")
    var phoneNumber: String? = null,
    @SerializedName("is_verified")
    var isVerified: Int? = 0
)
