package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A running ride kept in the ride cache: (rideData, qrCode, vehicleName, duration,
 * startTimestamp, deviceNote, lockCode); ridePause tells whether the ride is paused.
 */
data class RidesData(
    @SerializedName("ride_data")
    var rideData: RideData? = null,
    @SerializedName("qr_code")
    var qrCode: String? = null,
    @SerializedName("vehicle_name")
    var vehicleName: String? = null,
    @SerializedName("duration")
    var duration: String? = null,
    @SerializedName("start_timestamp")
    var startTimestamp: Long = 0L,
    @SerializedName("device_note")
    var deviceNote: String? = null,
    @SerializedName("lock_code")
    var lockCode: String? = null
) : Serializable {
    @SerializedName("ride_pause")
    var ridePause: Boolean = false
}
