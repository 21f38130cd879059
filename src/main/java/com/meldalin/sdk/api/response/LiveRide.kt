/*
 * Gson models for the live-ride answer: LiveRide wraps a nullable list of LiveRideItem, and each
 * item nests one LiveRideVehicleDetails. Keys missing from the JSON keep the defaults shown here.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

/**
 * Rides of the user that are still running.
 */
data class LiveRide(
    @SerializedName("live_rides")
    var liveRides: List<LiveRideItem>? = null
)

/**
 * One running ride. startTimestamp and both flags become 0 or false when the answer omits them,
 * and vehicleDetails starts as an empty object rather than null.
 */
data class LiveRideItem(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("session_key")
    var sessionKey: String? = null,
    @SerializedName("start_timestamp")
    var startTimestamp: Long = 0L,
    @SerializedName("is_ride_paused")
    var isRidePaused: Boolean = false,
    @SerializedName("is_gaiyo_ride")
    var isGaiyoRide: Boolean = false,
    @SerializedName("vehicle_details")
    var vehicleDetails: LiveRideVehicleDetails = LiveRideVehicleDetails()
)

/**
 * Every field is a nullable String and stays null when the key is absent.
 */
data class LiveRideVehicleDetails(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("vehicle_type")
    var vehicleType: String? = null,
    @SerializedName("lock_details")
    var lockDetails: String? = null,
    @SerializedName("device_note")
    var deviceNote: String? = null,
    @SerializedName("lock_code")
    var lockCode: String? = null,
    @SerializedName("qr_code")
    var qrCode: String? = null
)
