package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A pre-authorisation held on the user's payment method before a ride.
 */
data class RidePreAuth(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("amount")
    var amount: Double? = null,
    @SerializedName("currency")
    var currency: String? = null,
    @SerializedName("status")
    var status: String? = null
) : Serializable
