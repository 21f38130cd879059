package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A vehicle shown on the map. reserved / reservedByMe are 1 or 0.
 */
data class Vehicle(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("qr_code")
    var qrCode: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("vehicle_type")
    var vehicleType: String? = null,
    @SerializedName("latitude")
    var latitude: Double = 0.0,
    @SerializedName("longitude")
    var longitude: Double = 0.0,
    @SerializedName("battery_level")
    var batteryLevel: Int? = null,
    @SerializedName("reserved")
    var reserved: Int = 0,
    @SerializedName("reserved_by_me")
    var reservedByMe: Int = 0,
    @SerializedName("reservation_minutes")
    var reservationMinutes: Int = 0,
    @SerializedName("reserve_start_timestamp")
    var reserveStartTimestamp: Long = 0L,
    @SerializedName("reservation_price")
    var reservationPrice: String? = null,
    @SerializedName("raw_reservation_price")
    var rawReservationPrice: Double? = null
) : Serializable
