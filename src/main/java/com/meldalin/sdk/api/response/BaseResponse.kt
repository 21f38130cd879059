package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

/**
 * Envelope of every backend answer: a status code, a message and the payload.
 */
data class BaseResponse<T>(
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String,
    @SerializedName("data")
    var data: T
)
