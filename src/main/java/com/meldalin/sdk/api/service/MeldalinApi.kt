/*
 * Retrofit description of the backend calls. Each method returns a Deferred of the raw Retrofit
 * Response, so the caller awaits it and inspects both the HTTP status and the body;
 * MeldalinService does this through awaitResult. Request bodies are free-form JsonObjects built by
 * the caller. The type argument inside BaseResponse tells Gson which model to build from the data
 * field, and JsonElement leaves that payload untyped for the caller to read.
 */
package com.meldalin.sdk.api.service

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.LiveRide
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.api.response.VeriffRes
import com.meldalin.sdk.api.response.WalletData
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend's REST endpoints. Every answer is a BaseResponse (code, message, data); the
 * signed-in user is taken from the "Authorization: Bearer" header added in ApiConfig.
 */
interface MeldalinApi {

    // Configuration and map data

    @POST("user/configuration")
    fun userConfigurationAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<Config>>>

    /**
     * Geofences, stations, vehicles and zones all come back as MarkerData, so callers read the
     * list that matches the endpoint they called.
     */
    @POST("map/geofences")
    fun getGeofencesAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/stations")
    fun getStationsAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/vehicles")
    fun getVehiclesAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/zones")
    fun getZonesAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<MarkerData>>>

    // User

    @POST("user/login")
    fun userLoginAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<UserDetails>>>

    /**
     * Registration, verification and password creation answer with the same UserDetails as login.
     */
    @POST("user/register")
    fun userRegisterAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<UserDetails>>>

    @POST("user/verify")
    fun userVerifyAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<UserDetails>>>

    /**
     * The OTP resend payload is left as a raw JsonElement.
     */
    @POST("user/otp/resend")
    fun userResendOtpAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/password/create")
    fun userCreatePasswordAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<UserDetails>>>

    /**
     * Takes no parameters at all.
     */
    @GET("user/profile")
    fun userProfileAsync(): Deferred<Response<BaseResponse<ProfileDetails>>>

    @POST("user/veriff")
    fun checkVeriffUserAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<VeriffRes>>>

    // Wallet, deposit, payment methods, promos

    @GET("user/wallet")
    fun userWalletAsync(): Deferred<Response<BaseResponse<WalletData>>>

    /**
     * fleetId goes into the query string, e.g. fleetId "7" requests
     * user/wallet/multi-currency?fleetId=7.
     */
    @GET("user/wallet/multi-currency")
    fun userWalletMultiCurrencyAsync(@Query("fleetId") fleetId: String): Deferred<Response<BaseResponse<WalletData>>>

    @POST("user/wallet/deposit")
    fun userAddDepositMoneyAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * The multi-currency variant differs from the plain deposit call only in its path and body
     * contents; its answer type is the same.
     */
    @POST("user/wallet/deposit/multi-currency")
    fun userAddDepositMoneyMultiCurrencyAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * data is a JSON array, read into an ArrayList of PaymentMethod.
     */
    @GET("user/payment-methods")
    fun userPaymentMethodsAsync(): Deferred<Response<BaseResponse<ArrayList<PaymentMethod>>>>

    /**
     * The data type is nullable here, so callers must expect a missing payload from both promo
     * purchase calls.
     */
    @POST("user/promo/purchase")
    fun userPurchasePromoAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement?>>>

    @POST("user/promo/purchase/multi-currency")
    fun userPurchasePromoMultiCurrencyAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement?>>>

    // Rides

    @GET("user/ride/live")
    fun getLiveRideAsync(): Deferred<Response<BaseResponse<LiveRide>>>

    /**
     * Reservation, cancellation and alarm all return untyped data.
     */
    @POST("user/ride/reserve")
    fun userRideReserveAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/ride/reserve/cancel")
    fun userRideCancelReserveAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/ride/alarm")
    fun userRideAlarmAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>
}
