/*
 * Gson-mapped bank entry with an internal name and a display name, both defaulting to empty
 * strings.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BankName(
    @SerializedName("name")
    var name: String = "",
    @SerializedName("display_name")
    var displayName: String = ""
) : Serializable
