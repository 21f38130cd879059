package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Vehicle of a ride: (type, vehicleType, lockDetails, lockStatus, deviceNote, lockCode, qrCode).
 */
data class VehicleInfo(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("vehicle_type")
    var vehicleType: String? = null,
    @SerializedName("lock_details")
    var lockDetails: String? = null,
    @SerializedName("lock_status")
    var lockStatus: Int = 0,
    @SerializedName("device_note")
    var deviceNote: String? = null,
    @SerializedName("lock_code")
    var lockCode: String? = null,
    @SerializedName("qr_code")
    var qrCode: String? = null
) : Serializable
