package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

/**
 * Payload of the vehicle, zone, geofence and station requests; each answer fills its own list.
 */
data class MarkerData(
    @SerializedName("vehicles")
    var vehicles: List<Vehicle> = listOf(),
    @SerializedName("zones")
    var zones: List<Parking> = listOf(),
    @SerializedName("geofences")
    var geofences: List<ServiceArea> = listOf(),
    @SerializedName("stations")
    var stations: List<Station> = listOf(),
    @SerializedName("custom_pins")
    var customPins: List<CustomPin> = listOf()
)
