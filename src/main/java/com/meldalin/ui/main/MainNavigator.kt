/*
 * Declares the callbacks the home screen implements; MainViewModel calls them through its
 * navigator once backend answers arrive.
 */
package com.meldalin.ui.main

import com.google.gson.JsonElement
import com.meldalin.base.BaseNavigator
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.RideData
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.api.response.VeriffRes

/**
 * What MainViewModel (and the home screen's buttons) ask of MainFragment.
 */
interface MainNavigator : BaseNavigator {

    fun onLoginHandle()

    fun onRegisterHandle()

    fun onUnlockHandle()

    /**
     * Receives the backend's message for a non-200 answer, or the exception's message (falling
     * back to its toString) for a failed call.
     */
    fun onErrorHandle(message: String)

    fun onCurrentLocationHandle()

    fun onLogoutHandle()

    fun onUserWalletSuccess()

    fun onMenuHandle()

    fun onMarkerSuccess(markerData: MarkerData)

    fun onRideRequestSuccess(data: RideData, qrCode: String)

    fun onRideReserveSuccess(data: JsonElement, vehicle: Vehicle)

    fun onRideCancelReserveSuccess(data: JsonElement, vehicle: Vehicle)

    fun onRideLiveSuccess()

    fun onRunningRideFail()

    fun onReserve(vehicle: Vehicle)

    /**
     * Called after a 200 deposit answer. isRide carries isPreAuthPayment, and the deposit call in
     * MainViewModel passes selectedBank as null.
     */
    fun onDepositPaidSuccess(
        data: BaseResponse<JsonElement>,
        isRide: Boolean,
        vehicle: Vehicle?,
        qrCode: String?,
        action: String?,
        token: String?,
        selectedBank: BankName?
    )

    fun onUserConfigSuccess()

    fun onUserConfigFail()

    fun onVeriffCheck(data: BaseResponse<JsonElement>)

    fun onVeriffManualVerification(data: BaseResponse<JsonElement>)

    /**
     * Receives the data of a 200 identity-verification answer.
     */
    fun onCheckVeriffUserSuccess(it: VeriffRes)
}
