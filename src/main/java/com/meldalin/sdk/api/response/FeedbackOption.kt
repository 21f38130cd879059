/*
 * Gson-mapped feedback choice with a nullable id and name.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

data class FeedbackOption(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null
)
