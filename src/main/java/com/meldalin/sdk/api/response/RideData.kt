package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One ride as started by the backend. Built positionally from a live ride (27 arguments) or read
 * from a ride-start answer.
 */
data class RideData(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("session_key")
    var sessionKey: String? = null,
    @SerializedName("end_timestamp")
    var endTimestamp: Long = 0L,
    @SerializedName("start_timestamp")
    var startTimestamp: Long = 0L,
    @SerializedName("min_ride_location_track_meters")
    var minRideLocationTrackMeters: Int = 0,
    @SerializedName("start_address")
    var startAddress: String? = null,
    @SerializedName("pause_duration")
    var pauseDuration: Int = 0,
    @SerializedName("ride_duration")
    var rideDuration: Int = 0,
    @SerializedName("vehicle_info")
    var vehicleInfo: VehicleInfo? = null,
    @SerializedName("start_latitude")
    var startLatitude: Double? = null,
    @SerializedName("start_longitude")
    var startLongitude: Double? = null,
    @SerializedName("status")
    var status: Int = 0,
    @SerializedName("end_address")
    var endAddress: String? = null,
    @SerializedName("end_latitude")
    var endLatitude: Double? = null,
    @SerializedName("end_longitude")
    var endLongitude: Double? = null,
    @SerializedName("total_price")
    var totalPrice: String? = null,
    @SerializedName("currency")
    var currency: String? = null,
    @SerializedName("parking_image")
    var parkingImage: String? = null,
    @SerializedName("promo_code")
    var promoCode: String? = null,
    @SerializedName("payment_method_id")
    var paymentMethodId: String? = null,
    @SerializedName("fleet_id")
    var fleetId: String? = null,
    @SerializedName("distance")
    var distance: Double = 0.0,
    @SerializedName("pause_count")
    var pauseCount: Int = 0,
    @SerializedName("last_latitude")
    var lastLatitude: Double? = null,
    @SerializedName("last_longitude")
    var lastLongitude: Double? = null,
    @SerializedName("ride_message")
    var rideMessage: String? = null
) : Serializable
