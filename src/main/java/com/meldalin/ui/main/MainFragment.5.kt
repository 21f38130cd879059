package com.meldalin.ui.main

import android.location.Location
import android.util.Log
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.bugfender.sdk.Bugfender
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.LiveRide
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.RideData
import com.meldalin.sdk.api.response.RidesData
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.VehicleInfo
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.visible
import com.meldalin.utils.RideCacheData

// This file is an excerpt of MainFragment. It holds the wallet, ride reservation,
// alarm, profile, configuration and live-ride handling, plus the map setup.
// Members declared elsewhere in the class that this part uses:
//   val viewModel: MainViewModel
//   private val meldalinApi: MeldalinApi
//   private fun checkForceUpdate()
//   private fun onPolygonClicked(polygon: Polygon)
//   private fun onCircleClicked(circle: Circle)
//   fun onErrorHandle(message: String)
//   fun onUserWalletSuccess()
//   private fun onMarkerClick(marker: Marker)
//   fun onRideReserveSuccess(data: JsonElement, vehicle: Vehicle)
//   fun onRideCancelReserveSuccess(data: JsonElement, vehicle: Vehicle)
//   fun onRideLiveSuccess()
//   fun omRunningRideFail()
//   fun onUserConfigSuccess()
//   fun onUserConfigFail()
//   fun onVerffCheck(data: BaseResponse<JsonElement>)
//   fun onVerffManualVerification(data: BaseResponse<JsonElement>)
class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(),
  MainNavigator, OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {
  private lateinit var binding: FragmentMainBinding

  private val userProfileObserver =
    Observer<Result<BaseResponse<ProfileDetails>>> { onUserProfileResult(it) }
  private val appConfigurationObserver =
    Observer<Result<BaseResponse<Config>>> { onAppConfigurationResult(it) }
  private val checkLiveRideObserver =
    Observer<Result<BaseResponse<LiveRide>>> { onCheckLiveRideResult(it) }
  private val zoneDataObserver =
    Observer<Result<BaseResponse<MarkerData>>> { onGetZonesResult(it) }
  private val vehicleDataObserver =
    Observer<Result<BaseResponse<MarkerData>>> { onGetVehiclesResult(it) }
  private val geofenceDataObserver =
    Observer<Result<BaseResponse<MarkerData>>> { onGetGeofenceResult(it) }
  private val stationDataObserver =
    Observer<Result<BaseResponse<MarkerData>>> { onGetStationResult(it) }
  private var map: GoogleMap? = null

  private var isLocationUpdate = false
  private var isMarkerClick = false

  private fun refreshUserData() {
    getUserWallet(false)
    viewModel.getUserProfile(meldalinApi.userProfileAsync())
      .observe(viewLifecycleOwner, userProfileObserver)
    viewModel.onCheckLiveRide(meldalinApi.getLiveRideAsync())
      .observe(viewLifecycleOwner, checkLiveRideObserver)

  }


  /**
   * isButtonClick only decides whether onUserWalletSuccess runs. A background refresh still stores
   * the wallet and deposit flag in the session.
   */
  private fun getUserWallet(isButtonClick: Boolean) {
    if (isAdded) {
      viewModel.getUserWallet(
        if (viewModel.session.config?.isMultiCurrency == 1) meldalinApi.userWalletMultiCurrencyAsync(
          App.getInstance().currencyFleetId.toString()
        ) else meldalinApi.userWalletAsync()
      ).observe(viewLifecycleOwner) { result ->
        if (result is Result.Success) {
          val response = result.data as BaseResponse<WalletData>
          if (response.code == 200) {
            viewModel.session.walletData = response.data
            viewModel.session.isDepositPaid = response.data.walletDetails.isDepositPaid
            if (isButtonClick) onUserWalletSuccess()
          } else {
            Bugfender.d(
              "",
              "fail to get wallet in home screen"
            )
            onErrorHandle(response.message)

          }
        } else if (result is Result.Failure) {
          Bugfender.d(
            "",
            "fail to get wallet in home screen"
          )
          // A failure without an exception shows no error; it is only logged.
          result.exception?.apply {
            onErrorHandle(this.message!!)
          }
        }
      }
    }
  }


  private fun userRideReserve(jsonObject: JsonObject, vehicle: Vehicle) {
    viewModel.onRideReserve(meldalinApi.userRideReserveAsync(jsonObject))
      .observe(viewLifecycleOwner) { result ->
        if (result is Result.Success) {
          val response = result.data as BaseResponse<JsonElement>
          // Codes 308 and 310 hand the whole response to the verification handlers. No error
          // message is shown, and nothing is logged for them.
          when (response.code) {
            200 -> {
              onRideReserveSuccess(response.data, vehicle)
            }
            308 -> {
              onVerffCheck(response)
              return@observe
            }
            310 -> {
              onVerffManualVerification(response)
              return@observe
            }
            else -> {
              handleError(response.message)
              Bugfender.d(
                "",
                "fail to get reserve bike"
              )
            }
          }
        } else if (result is Result.Failure) {
          result.exception?.apply {
            handleError(this.message!!)
          }
          Bugfender.d(
            "",
            "fail to get reserve bike"
          )
        }
      }
  }


  private fun userRideCancelReserve(jsonObject: JsonObject, vehicle: Vehicle) {
    viewModel.onRideCancelReserve(meldalinApi.userRideCancelReserveAsync(jsonObject))
      .observe(viewLifecycleOwner) { result ->
        if (result is Result.Success) {
          val response = result.data as BaseResponse<JsonElement>
          if (response.code == 200) {
            onRideCancelReserveSuccess(response.data, vehicle)
          } else {
            handleError(response.message)
            Bugfender.d(
              "",
              "fail to release bike"
            )
          }
        } else if (result is Result.Failure) {
          result.exception?.apply {
            handleError(this.message!!)
          }
          Bugfender.d(
            "",
            "fail to release bike"
          )
        }
      }

  }

  private fun userRideAlarm(jsonObject: JsonObject) {
    viewModel.onRideAlarm(meldalinApi.userRideAlarmAsync(jsonObject))
      .observe(viewLifecycleOwner) { result ->
        if (result is Result.Success) {
          val response = result.data as BaseResponse<JsonElement>
          // A successful alarm is silent; only a non-200 code or a failure reaches handleError.
          if (response.code != 200) {
            handleError(response.message)
          }
        } else if (result is Result.Failure) {
          result.exception?.apply {
            handleError(this.message!!)
          }
        }
      }

  }



  private fun onLocationUpdated(location: Location) {
    if (isAdded) {
      val latLng = LatLng(location.latitude, location.longitude)
      // The location is stored app-wide first, because the camera idle listener reads it back as
      // the user position for vehicle and zone searches.
      App.getInstance().setLatLng(latLng)
      var jsonObject = JsonObject()
      jsonObject.addProperty("latitude", latLng.latitude)
      jsonObject.addProperty("longitude", latLng.longitude)
      viewModel.getAppConfiguration(meldalinApi.userConfigurationAsync(jsonObject))
        .observe(viewLifecycleOwner, appConfigurationObserver)

      // A fresh object keeps radiusInKm out of the configuration request body.
      jsonObject = JsonObject()
      jsonObject.addProperty("latitude", latLng.latitude)
      jsonObject.addProperty("longitude", latLng.longitude)
      // The radius comes from the config cached before this update, because the configuration
      // request above has not returned yet. With no config cached, geofences and stations are
      // requested without any radius.
      viewModel.session.config?.let {
        val radius = it.proximityRadius ?: 0
        jsonObject.addProperty(
          "radiusInKm",
          ((if (radius > 0) radius else 200).toFloat() / 1000f).toString()
        )
      }
      viewModel.getGeofences(meldalinApi.getGeofencesAsync(jsonObject))
        .observe(viewLifecycleOwner, geofenceDataObserver)
      viewModel.getStations(meldalinApi.getStationsAsync(jsonObject))
        .observe(viewLifecycleOwner, stationDataObserver)
    }
  }

  private fun onUserProfileResult(result: Result<BaseResponse<ProfileDetails>>?) {
    if (result is Result.Success) {
      val response = result.data
      if (response.code == 200) {
        // A missing profile leaves the previously stored session profile in place.
        response.data.profile?.let {
          viewModel.session.profile = it
        }
      }
    } else if (result is Result.Failure) {
      result.exception?.apply {
        Log.d("mytag", "Meesage:${message!!}")
      }
    }
  }

  private fun onAppConfigurationResult(result: Result<BaseResponse<Config>>?) {
    if (result is Result.Success) {
      val response = result.data
      if (response.code == 200) {
        // The config is stored before onUserConfigSuccess runs. currencyFleetId is updated only
        // afterwards, so that callback still sees the previous fleet id.
        viewModel.session.config = response.data
        onUserConfigSuccess()
        App.getInstance().currencyFleetId = response.data.defaultFleet
      } else {
        this.onUserConfigFail()
      }
    } else if (result is Result.Failure) {
      result.exception?.apply {
        this@MainFragment.onUserConfigFail()
      }
    }
  }

  /**
   * The ride cache is rebuilt from scratch on every successful reply. A non-200 code, a null list
   * or an empty list is treated like a failure: the Gaiyo token and the cache are cleared, and
   * omRunningRideFail runs.
   */
  private fun onCheckLiveRideResult(result: Result<BaseResponse<LiveRide>>?) {
    if (result is Result.Success) {
      RideCacheData.getInstance().clear()
      val response = result.data
      if (response.code == 200 && response.data.liveRides != null && response.data.liveRides!!.isNotEmpty()) {
        for (ride in response.data.liveRides!!) {
          val vehicleInfo = VehicleInfo(
            ride.vehicleDetails.type,
            ride.vehicleDetails.vehicleType,
            ride.vehicleDetails.lockDetails,
            0,
            ride.vehicleDetails.deviceNote,
            ride.vehicleDetails.lockCode,
            ride.vehicleDetails.qrCode
          )
          val rideData = RideData(
            ride.id,
            ride.token,
            ride.sessionKey,
            0L,
            ride.startTimestamp,
            viewModel.session.config?.minRideLocationTrackMeters ?: 0,
            null,
            0,
            0,
            vehicleInfo,
            null,
            null,
            0,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            0.0,
            0,
            null,
            null,
            null
          )
          val rideData2 = RidesData(
            rideData,
            ride.vehicleDetails.qrCode,
            null,
            "",
            ride.startTimestamp,
            vehicleInfo.deviceNote,
            vehicleInfo.lockCode
          )
          rideData2.ridePause = ride.isRidePaused
          // Every live ride is appended to ridesDataList. rideData and isGaiyoRide are overwritten
          // on each pass, so the last ride in the list wins.
          RideCacheData.getInstance().ridesDataList.add(rideData2)
          RideCacheData.getInstance().rideData = rideData
          RideCacheData.getInstance().newRideAdded = false
          RideCacheData.getInstance().isWalletDataAdded = false
          RideCacheData.getInstance().isGaiyoRide = ride.isGaiyoRide
        }
        onRideLiveSuccess()
        return
      }
      viewModel.session.clearGaiyoToken()
      RideCacheData.getInstance().clear()
      omRunningRideFail()
    } else if (result is Result.Failure) {
      Bugfender.d("Main", "fail to get live rides")
      viewModel.session.clearGaiyoToken()
      RideCacheData.getInstance().clear()
      omRunningRideFail()
    }
  }

  private fun onGetVehiclesResult(result: Result<BaseResponse<MarkerData>>?) {
    if (result is Result.Success) {
      val response = result.data
      if (response.code == 200) {
        viewModel.setLastVehicleMarkerData(response.data)
        if (map != null) {
          viewModel.updateVehicleMarkerOnMap(map!!, viewLifecycleOwner, null, true)
        }
      } else {
        // A non-200 reply or a failure stores an empty MarkerData, so the redraw removes stale
        // vehicles instead of keeping old ones. When the map is not ready yet, the data is only
        // stored.
        viewModel.setLastVehicleMarkerData(MarkerData())
        if (map != null) {
          viewModel.updateVehicleMarkerOnMap(map!!, viewLifecycleOwner, null, true)
        }
      }
    } else if (result is Result.Failure) {
      viewModel.setLastVehicleMarkerData(MarkerData())
      if (map != null) {
        viewModel.updateVehicleMarkerOnMap(map!!, viewLifecycleOwner, null, true)
      }
      Bugfender.d("Main", "fail to get available vehicle")
    }
  }

  private fun onGetZonesResult(result: Result<BaseResponse<MarkerData>>?) {
    if (result is Result.Success) {
      val response = result.data
      if (response.code == 200) {
        viewModel.setLastZonesMarkerData(response.data)
        if (map != null) {
          viewModel.updateZonesOnMap(map!!)
        }
      } else {
        // As with vehicles, an error replaces the zones with empty data, so old zones do not
        // linger.
        viewModel.setLastZonesMarkerData(MarkerData())
        if (map != null) {
          viewModel.updateZonesOnMap(map!!)
        }
      }
    } else if (result is Result.Failure) {
      viewModel.setLastZonesMarkerData(MarkerData())
      if (map != null) {
        viewModel.updateZonesOnMap(map!!)
      }
      Bugfender.d("Main", "fail to get parking zones")
    }
  }


  private fun onGetGeofenceResult(result: Result<BaseResponse<MarkerData>>?) {
    if (result is Result.Success) {
      val response = result.data
      if (response.code == 200) {
        viewModel.setLastGeofenceMarkerData(response.data)
        if (map != null) {
          viewModel.updateGeofencesOnMap(map!!)
        }
      } else {
        // An error replaces the geofences with empty data.
        viewModel.setLastGeofenceMarkerData(MarkerData())
        if (map != null) {
          viewModel.updateGeofencesOnMap(map!!)
        }
      }
    } else if (result is Result.Failure) {
      viewModel.setLastGeofenceMarkerData(MarkerData())
      if (map != null) {
        viewModel.updateGeofencesOnMap(map!!)
      }
      Bugfender.d("Main", "fail to get geofences")
    }
  }


  private fun onGetStationResult(result: Result<BaseResponse<MarkerData>>?) {
    if (result is Result.Success) {
      val response = result.data
      if (response.code == 200) {
        viewModel.setLastStationMarkerData(response.data)
        if (map != null) {
          viewModel.updateStationsOnMap(map!!)
        }
      } else {
        // An error replaces the stations with empty data.
        viewModel.setLastStationMarkerData(MarkerData())
        if (map != null) {
          viewModel.updateStationsOnMap(map!!)
        }
      }
    } else if (result is Result.Failure) {
      viewModel.setLastStationMarkerData(MarkerData())
      if (map != null) {
        viewModel.updateStationsOnMap(map!!)
      }
      Bugfender.d("Main", "fail to get geofences")
    }
  }


  override fun onLoginHandle() {
    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToLoginFlowActivity())
  }

  override fun onRegisterHandle() {
    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToRegisterFlowActivity())
  }


  override fun onMapReady(googleMap: GoogleMap) {
    // The map is kept only while the fragment is attached. Otherwise map stays null, and every
    // result handler skips drawing.
    if (isAdded) {
      map = googleMap
      googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
      googleMap.isBuildingsEnabled = true
      googleMap.isIndoorEnabled = true
      googleMap.uiSettings.isMapToolbarEnabled = false
      googleMap.uiSettings.isMyLocationButtonEnabled = false
      val lastLocation = viewModel.session.lastLocation
      if (lastLocation != null) {
        // Zoom 16 is applied only when a last location is known; otherwise the map keeps its
        // default camera.
        googleMap.moveCamera(
          CameraUpdateFactory.newLatLngZoom(
            lastLocation, 16f
          )
        )
      }
      googleMap.setOnCameraIdleListener {
        // Vehicles and zones are fetched only after a location update has been flagged, and not
        // while isMarkerClick is set. The marker tap's own camera movement therefore does not
        // trigger a search.
        if (!isMarkerClick && isLocationUpdate) {
          var cameraPosition = LatLng(
            googleMap.cameraPosition.target.latitude,
            googleMap.cameraPosition.target.longitude
          )

          var userLatLong = App.getInstance().getLatLng()

          // Vehicles are searched around the map center, zones around the user
          val jsonObject = JsonObject()
          // With no stored user location, Gson writes these fields as JSON null rather than
          // leaving them out.
          jsonObject.addProperty("latitude", userLatLong?.latitude)
          jsonObject.addProperty("longitude", userLatLong?.longitude)
          jsonObject.addProperty("mapCenterLatitude", cameraPosition.latitude)
          jsonObject.addProperty("mapCenterLongitude", cameraPosition.longitude)
          jsonObject.addProperty("vehicles", "1")

          val zoneJsonObject = JsonObject()
          zoneJsonObject.addProperty("latitude", userLatLong?.latitude)
          zoneJsonObject.addProperty("longitude", userLatLong?.longitude)
          // Vehicles and zones share one radius. Without a cached config, both requests go out
          // with no radiusInKm.
          viewModel.session.config?.let {
            val radius = it.proximityRadius ?: 0
            val radiusInKm = ((if (radius > 0) radius else 200).toFloat() / 1000f).toString()
            jsonObject.addProperty("radiusInKm", radiusInKm)
            zoneJsonObject.addProperty("radiusInKm", radiusInKm)
          }
          viewModel.getVehicles(meldalinApi.getVehiclesAsync(jsonObject))
            .observe(viewLifecycleOwner, vehicleDataObserver)

          viewModel.getZones(meldalinApi.getZonesAsync(zoneJsonObject))
            .observe(viewLifecycleOwner, zoneDataObserver)
        }
      }
      googleMap.setOnCameraMoveListener {
        // The circle is redrawn on every camera move. A null proximityRadius draws it with radius
        // 0.0. Nothing is drawn when no config is cached or the activity is gone.
        lifecycleActivity?.runOnUiThread {
          this@MainFragment.map?.let { currentMap ->
            viewModel.session.config?.let { config ->
              val proximityRadius = config.proximityRadius
              if (proximityRadius != null) {
                viewModel.addCircleToMap(currentMap, proximityRadius.toDouble())
              } else {
                viewModel.addCircleToMap(currentMap, 0.0)
              }
            }
          }
        }
      }
      googleMap.setOnCameraMoveStartedListener {
        // The current-location button is revealed only for user gestures, not for moves made by
        // the app.
        if (it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
          visible(binding.btnCurrentLocation)
        }
      }
      googleMap.setOnMarkerClickListener { marker ->
        isMarkerClick = true
        viewModel.session.config?.let {
          // When androidForceUpdate is 1, a forced update takes precedence over the marker action.
          // With no cached config, the tap does neither.
          if (it.androidForceUpdate == 1) {
            checkForceUpdate()
          } else {
            onMarkerClick(marker)
          }
        }
        // Returning false lets the map run its default marker handling: centring on the marker and
        // opening its info window.
        return@setOnMarkerClickListener false
      }
      googleMap.setOnPolygonClickListener { polygon: Polygon ->
        onPolygonClicked(polygon)
      }
      googleMap.setOnCircleClickListener { circle: Circle ->
        onCircleClicked(circle)
      }
    }
  }

}
