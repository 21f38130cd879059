package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A service area (geofence). Drawn as a polygon when points are given, else as a circle around
 * latitude/longitude with radius (meters).
 */
data class ServiceArea(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("points")
    var points: List<GeoPoint>? = null,
    @SerializedName("latitude")
    var latitude: Double? = null,
    @SerializedName("longitude")
    var longitude: Double? = null,
    @SerializedName("radius")
    var radius: Double? = null
) : Serializable
