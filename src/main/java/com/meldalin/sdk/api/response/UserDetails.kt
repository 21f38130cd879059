/*
 * Answer of login, registration, verification and password creation, holding one Auth.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserDetails(
    @SerializedName("auth")
    var auth: Auth = Auth()
) : Serializable
