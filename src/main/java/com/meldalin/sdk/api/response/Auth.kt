/*
 * Gson-mapped auth payload whose snake_case JSON keys map to these properties. Every field is
 * nullable and defaults to null.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Auth(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("country_code")
    var countryCode: String? = null,
    @SerializedName("phone_number")
    var phoneNumber: String? = null,
    @SerializedName("email")
    var email: String? = null
) : Serializable
