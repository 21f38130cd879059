package com.meldalin.ui.main

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.RequestManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.CustomPin
import com.meldalin.sdk.api.response.GeoPoint
import com.meldalin.sdk.api.response.LiveRide
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.Parking
import com.meldalin.sdk.api.response.Profile
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.ServiceArea
import com.meldalin.sdk.api.response.Station
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.api.service.awaitResult
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.ui.Menu
import com.meldalin.sdk.utils.Session
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * The deposit call (also the CVV screen's): with multi-currency on, the fleet id is added and the
 * multi-currency endpoint is used.
 */
suspend fun MeldalinService.userAddDeposit(json: JsonObject, session: Session): Result<BaseResponse<JsonElement>> =
    if (session.config?.isMultiCurrency == 1) {
        json.addProperty("fleetId", App.instance.currencyFleetId.toString())
        userAddDepositMoneyMultiCurrency(json)
    } else {
        userAddDepositMoney(json)
    }

/**
 * View model of the home screen: turns the backend calls MainFragment starts into LiveData, runs
 * the deposit and identity-verification calls, and draws the map layers (vehicles, stations,
 * zones, geofences, proximity circle). Each layer keeps what it drew so that a redraw replaces
 * only that layer.
 */
class MainViewModel(
    application: Application,
    meldalinService: MeldalinService,
    session: Session
) : BaseViewModel<MainNavigator>(application, meldalinService, session) {

    /** Drawer colours from the session's UI data; a colour it leaves out takes the app default. */
    val menu: Menu
        get() {
            val menu = session.uiData?.menu ?: Menu()
            return Menu(
                separatorColor = menu.separatorColor ?: DEFAULT_SEPARATOR_COLOR,
                logoBackgroundView = menu.logoBackgroundView ?: DEFAULT_LOGO_BACKGROUND,
                menuOptionViewTextColor = menu.menuOptionViewTextColor ?: DEFAULT_MENU_TEXT_COLOR,
                menuOptionViewImageTintColor = menu.menuOptionViewImageTintColor ?: DEFAULT_MENU_TINT_COLOR
            )
        }

    /** The profile stored by the last successful profile answer (see onGetUserProfileSuccess). */
    val userProfile = MutableLiveData<Profile>()

    private var lastVehicleMarkerData = MarkerData()
    private var lastZonesMarkerData = MarkerData()
    private var lastGeofenceMarkerData = MarkerData()
    private var lastStationMarkerData = MarkerData()

    private val vehicleMarkers = ArrayList<Marker>()
    private val stationMarkers = ArrayList<Marker>()
    private val zoneMarkers = ArrayList<Marker>()
    private val zonePolygons = ArrayList<Polygon>()
    private val zoneCircles = ArrayList<Circle>()
    private val geofencePolygons = ArrayList<Polygon>()
    private val geofenceCircles = ArrayList<Circle>()
    private var proximityCircle: Circle? = null

    // region Requests

    /**
     * Awaits the call in viewModelScope: Success with the body on a 2xx answer (its own code may
     * be non-200), Failure with the exception on a transport error or a non-2xx answer.
     */
    private fun <T> request(
        call: Deferred<Response<BaseResponse<T>>>,
        showLoading: Boolean = false
    ): LiveData<Result<BaseResponse<T>>> {
        val liveData = MutableLiveData<Result<BaseResponse<T>>>()
        if (showLoading) liveData.value = Result.Loading
        viewModelScope.launch {
            liveData.value = call.awaitResult()
        }
        return liveData
    }

    fun getUserProfile(call: Deferred<Response<BaseResponse<ProfileDetails>>>): LiveData<Result<BaseResponse<ProfileDetails>>> =
        request(call)

    fun onCheckLiveRide(call: Deferred<Response<BaseResponse<LiveRide>>>): LiveData<Result<BaseResponse<LiveRide>>> =
        request(call)

    fun getUserWallet(call: Deferred<Response<BaseResponse<WalletData>>>): LiveData<Result<BaseResponse<WalletData>>> =
        request(call)

    fun onRideReserve(call: Deferred<Response<BaseResponse<JsonElement>>>): LiveData<Result<BaseResponse<JsonElement>>> =
        request(call)

    fun onRideCancelReserve(call: Deferred<Response<BaseResponse<JsonElement>>>): LiveData<Result<BaseResponse<JsonElement>>> =
        request(call)

    fun onRideAlarm(call: Deferred<Response<BaseResponse<JsonElement>>>): LiveData<Result<BaseResponse<JsonElement>>> =
        request(call)

    /** The configuration answer is preceded by Result.Loading (the home screen shows progress). */
    fun getAppConfiguration(call: Deferred<Response<BaseResponse<Config>>>): LiveData<Result<BaseResponse<Config>>> =
        request(call, showLoading = true)

    fun getGeofences(call: Deferred<Response<BaseResponse<MarkerData>>>): LiveData<Result<BaseResponse<MarkerData>>> =
        request(call)

    fun getStations(call: Deferred<Response<BaseResponse<MarkerData>>>): LiveData<Result<BaseResponse<MarkerData>>> =
        request(call)

    fun getVehicles(call: Deferred<Response<BaseResponse<MarkerData>>>): LiveData<Result<BaseResponse<MarkerData>>> =
        request(call)

    fun getZones(call: Deferred<Response<BaseResponse<MarkerData>>>): LiveData<Result<BaseResponse<MarkerData>>> =
        request(call)

    fun addDeposit(call: Deferred<Response<BaseResponse<JsonElement>>>?): LiveData<Result<BaseResponse<JsonElement>>>? =
        call?.let { request(it) }

    /**
     * Pays the deposit with what [json] names (paymentMethodId, checkoutSourceId,
     * isBancontactPayment, paymentToken ...). With multi-currency on, the fleet id is added and the
     * multi-currency endpoint is used. A 200 answer goes to the navigator's onDepositPaidSuccess
     * (isPreAuthPayment = the deposit was asked for a ride), anything else to onErrorHandle.
     */
    fun userAddDepositMoney(
        json: JsonObject,
        isPreAuthPayment: Boolean,
        vehicle: Vehicle? = null,
        qrCode: String? = null,
        action: String? = null,
        token: String? = null
    ) {
        viewModelScope.launch {
            val result = meldalinService.userAddDeposit(json, session)
            if (result is Result.Success) {
                val response = result.data
                if (response.code == 200) {
                    navigator?.onDepositPaidSuccess(
                        response,
                        isPreAuthPayment,
                        vehicle,
                        qrCode,
                        action,
                        token,
                        null
                    )
                } else {
                    navigator?.onErrorHandle(response.message)
                }
            } else if (result is Result.Failure) {
                navigator?.onErrorHandle(result.exception.message ?: result.exception.toString())
            }
        }
    }

    // endregion

    // region Profile and identity verification

    /** Stores the answer's profile in the session; a missing profile keeps the stored one. */
    fun setUserProfile(profileDetails: ProfileDetails) {
        profileDetails.profile?.let { session.profile = it }
    }

    /** Publishes the session's profile to [userProfile] once a profile answer has been handled. */
    fun onGetUserProfileSuccess() {
        session.profile?.let { userProfile.value = it }
    }

    /**
     * Asks the backend for an identity-verification session for [profile]; a 200 answer goes to
     * onCheckVeriffUserSuccess, anything else to onErrorHandle.
     */
    fun checkVeriff(profile: Profile?, config: Config?) {
        val person = JsonObject()
        person.addProperty("firstName", profile?.firstName)
        person.addProperty("lastName", profile?.lastName)
        val verification = JsonObject()
        verification.add("person", person)
        verification.addProperty("vendorData", profile?.id?.toString())
        if (!config?.veriffBaseUrl.isNullOrEmpty()) {
            verification.addProperty("veriffBaseUrl", config?.veriffBaseUrl)
        }
        val body = JsonObject()
        body.add("verification", verification)
        viewModelScope.launch {
            val result = meldalinService.checkVeriffUser(body)
            if (result is Result.Success) {
                if (result.data.code == 200) {
                    navigator?.onCheckVeriffUserSuccess(result.data.data)
                } else {
                    navigator?.onErrorHandle(result.data.message)
                }
            } else if (result is Result.Failure) {
                navigator?.onErrorHandle(result.exception.message ?: result.exception.toString())
            }
        }
    }

    // endregion

    // region Drawer colours

    /** Parses a "#RRGGBB" / "#AARRGGBB" colour; an empty or malformed one gives black. */
    fun getColor(hex: String?): Int {
        if (hex.isNullOrBlank()) return Color.BLACK
        return try {
            val value = hex.trim()
            Color.parseColor(if (value.startsWith("#")) value else "#$value")
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        }
    }

    // endregion

    // region Map layers

    fun setLastVehicleMarkerData(markerData: MarkerData) {
        lastVehicleMarkerData = markerData
    }

    fun setLastZonesMarkerData(markerData: MarkerData) {
        lastZonesMarkerData = markerData
    }

    fun setLastGeofenceMarkerData(markerData: MarkerData) {
        lastGeofenceMarkerData = markerData
    }

    fun setLastStationMarkerData(markerData: MarkerData) {
        lastStationMarkerData = markerData
    }

    /**
     * Draws the last vehicle data. With [clearOld] the layer is emptied first; otherwise only
     * vehicles not on the map yet are added. Nothing is drawn once [owner] is destroyed.
     */
    fun updateVehicleMarkerOnMap(
        map: GoogleMap,
        owner: LifecycleOwner,
        selectedVehicle: Vehicle?,
        clearOld: Boolean
    ) {
        if (owner.lifecycle.currentState == androidx.lifecycle.Lifecycle.State.DESTROYED) return
        if (clearOld) removeMarkers(vehicleMarkers)
        for (vehicle in lastVehicleMarkerData.vehicles) {
            if (!clearOld && vehicleMarkers.any { sameVehicle(it.tag as? Vehicle, vehicle) }) continue
            addVehicle(map, vehicle)
        }
    }

    fun updateZonesOnMap(map: GoogleMap) {
        removeMarkers(zoneMarkers)
        removePolygons(zonePolygons)
        removeCircles(zoneCircles)
        for (parking in lastZonesMarkerData.zones) {
            drawArea(map, parking, parking.points, parking.latitude, parking.longitude, parking.radius,
                COLOR_PARKING_STROKE, COLOR_PARKING_FILL, zonePolygons, zoneCircles)
        }
        for (pin in lastZonesMarkerData.customPins) {
            addCustomPin(map, pin)
        }
    }

    fun updateGeofencesOnMap(map: GoogleMap) {
        removePolygons(geofencePolygons)
        removeCircles(geofenceCircles)
        for (area in lastGeofenceMarkerData.geofences) {
            drawArea(map, area, area.points, area.latitude, area.longitude, area.radius,
                COLOR_SERVICE_AREA_STROKE, COLOR_SERVICE_AREA_FILL, geofencePolygons, geofenceCircles)
        }
    }

    fun updateStationsOnMap(map: GoogleMap) {
        removeMarkers(stationMarkers)
        for (station in lastStationMarkerData.stations) {
            addStation(map, station)
        }
    }

    /**
     * The "into map" forms store the data as the layer's last data and redraw the layer when the
     * map is there. Marker icons are placeholder shapes (default markers with a colour per kind):
     * the data carries no icon URL for [requestManager] to load.
     */
    fun addVehicleIntoMap(requestManager: RequestManager, map: GoogleMap?, markerData: MarkerData) {
        lastVehicleMarkerData = markerData
        if (map == null) return
        removeMarkers(vehicleMarkers)
        for (vehicle in markerData.vehicles) addVehicle(map, vehicle)
    }

    fun addZoneIntoMap(requestManager: RequestManager, map: GoogleMap?, markerData: MarkerData) {
        lastZonesMarkerData = markerData
        if (map != null) updateZonesOnMap(map)
    }

    fun addGeofenceIntoMap(requestManager: RequestManager, map: GoogleMap?, markerData: MarkerData) {
        lastGeofenceMarkerData = markerData
        if (map != null) updateGeofencesOnMap(map)
    }

    fun addStationIntoMap(requestManager: RequestManager, map: GoogleMap?, markerData: MarkerData) {
        lastStationMarkerData = markerData
        if (map != null) updateStationsOnMap(map)
    }

    /**
     * Draws the proximity circle ([radius] in metres, 200 m when not positive) around the camera
     * target, or around the user's location while the camera has no target yet. Replaces the
     * previous circle. It is not clickable and carries no tag.
     */
    fun addCircleToMap(map: GoogleMap, radius: Double) {
        val target = map.cameraPosition?.target
        val center = if (target != null && (target.latitude != 0.0 || target.longitude != 0.0)) {
            target
        } else {
            App.getInstance().latLng ?: return
        }
        proximityCircle?.remove()
        proximityCircle = map.addCircle(
            CircleOptions()
                .center(center)
                .radius(if (radius > 0) radius else DEFAULT_PROXIMITY_METERS)
                .strokeColor(COLOR_PROXIMITY_STROKE)
                .strokeWidth(2f)
                .fillColor(COLOR_PROXIMITY_FILL)
                .clickable(false)
        )
    }

    private fun addVehicle(map: GoogleMap, vehicle: Vehicle) = addTaggedMarker(
        map, vehicle, LatLng(vehicle.latitude, vehicle.longitude), vehicle.name ?: vehicle.qrCode,
        null, HUE_VEHICLE, vehicleMarkers
    )

    private fun addStation(map: GoogleMap, station: Station) = addTaggedMarker(
        map, station, LatLng(station.latitude, station.longitude), station.name,
        station.description, HUE_STATION, stationMarkers
    )

    private fun addCustomPin(map: GoogleMap, pin: CustomPin) = addTaggedMarker(
        map, pin, LatLng(pin.latitude, pin.longitude), pin.name, pin.description,
        HUE_CUSTOM_PIN, zoneMarkers, zIndex = 0f
    )

    /** Adds a marker tagged with [tag] to the map and to its layer's list. */
    private fun addTaggedMarker(
        map: GoogleMap, tag: Any, position: LatLng, title: String?, snippet: String?, hue: Float,
        layer: MutableList<Marker>, zIndex: Float = 1f
    ) {
        val marker = map.addMarker(
            MarkerOptions().position(position).title(title).snippet(snippet)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)).zIndex(zIndex)
        ) ?: return
        marker.tag = tag
        layer.add(marker)
    }

    /**
     * An area is a polygon when it has at least three points, else a circle around its centre
     * with its radius in metres (areas with neither are skipped). The shape is tagged with [tag]
     * (Parking or ServiceArea) and clickable.
     */
    private fun drawArea(
        map: GoogleMap,
        tag: Any,
        points: List<GeoPoint>?,
        latitude: Double?,
        longitude: Double?,
        radius: Double?,
        strokeColor: Int,
        fillColor: Int,
        polygons: MutableList<Polygon>,
        circles: MutableList<Circle>
    ) {
        if (points != null && points.size >= 3) {
            val polygon = map.addPolygon(
                PolygonOptions()
                    .addAll(points.map { LatLng(it.latitude, it.longitude) })
                    .strokeColor(strokeColor)
                    .strokeWidth(3f)
                    .fillColor(fillColor)
                    .clickable(true)
            )
            polygon.tag = tag
            polygons.add(polygon)
        } else if (latitude != null && longitude != null && radius != null && radius > 0) {
            val circle = map.addCircle(
                CircleOptions()
                    .center(LatLng(latitude, longitude))
                    .radius(radius)
                    .strokeColor(strokeColor)
                    .strokeWidth(3f)
                    .fillColor(fillColor)
                    .clickable(true)
            )
            circle.tag = tag
            circles.add(circle)
        }
    }

    private fun sameVehicle(a: Vehicle?, b: Vehicle): Boolean {
        if (a == null) return false
        return if (a.id != null && b.id != null) a.id == b.id else a.qrCode == b.qrCode
    }

    private fun removeMarkers(list: MutableList<Marker>) {
        list.forEach { it.remove() }
        list.clear()
    }

    private fun removePolygons(list: MutableList<Polygon>) {
        list.forEach { it.remove() }
        list.clear()
    }

    private fun removeCircles(list: MutableList<Circle>) {
        list.forEach { it.remove() }
        list.clear()
    }

    // endregion

    companion object {
        private const val DEFAULT_SEPARATOR_COLOR = "#E0E0E0"
        private const val DEFAULT_LOGO_BACKGROUND = "#FFFFFF"
        private const val DEFAULT_MENU_TEXT_COLOR = "#212121"
        private const val DEFAULT_MENU_TINT_COLOR = "#616161"
        private const val HUE_VEHICLE = 120f
        private const val HUE_STATION = 210f
        private const val HUE_CUSTOM_PIN = 30f
        private const val DEFAULT_PROXIMITY_METERS = 200.0
        private val COLOR_PARKING_STROKE = Color.argb(255, 33, 150, 243)
        private val COLOR_PARKING_FILL = Color.argb(60, 33, 150, 243)
        private val COLOR_SERVICE_AREA_STROKE = Color.argb(255, 76, 175, 80)
        private val COLOR_SERVICE_AREA_FILL = Color.argb(40, 76, 175, 80)
        private val COLOR_PROXIMITY_STROKE = Color.argb(255, 255, 152, 0)
        private val COLOR_PROXIMITY_FILL = Color.argb(30, 255, 152, 0)
    }
}
