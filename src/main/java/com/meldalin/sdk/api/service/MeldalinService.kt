/*
 * Turns MeldalinApi's Deferred calls into suspend functions that return Result. Each wrapper
 * starts one call and passes its Deferred to awaitResult, which suspends until the call ends and
 * sorts the outcome. When the outcome is not usable, errorMessage builds the failure text from the
 * error body or the HTTP status. A Success still carries the whole BaseResponse, so callers check
 * its code themselves.
 */
package com.meldalin.sdk.api.service

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.api.response.VeriffRes
import com.meldalin.sdk.extensions.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import retrofit2.Response

/**
 * Suspend wrappers around MeldalinApi. A 2xx answer is a Success carrying the body (whose own
 * code may still be non-200); a non-2xx answer or a transport error is a Failure.
 */
class MeldalinService(private val api: MeldalinApi) {

    /**
     * The wrappers pass the JsonObject through unchanged and do no other work; the api call starts
     * the request.
     */
    suspend fun userLogin(jsonObject: JsonObject): Result<BaseResponse<UserDetails>> =
        api.userLoginAsync(jsonObject).awaitResult()

    suspend fun userRegister(jsonObject: JsonObject): Result<BaseResponse<UserDetails>> =
        api.userRegisterAsync(jsonObject).awaitResult()

    suspend fun userCreatePassword(jsonObject: JsonObject): Result<BaseResponse<UserDetails>> =
        api.userCreatePasswordAsync(jsonObject).awaitResult()

    suspend fun userVerify(jsonObject: JsonObject): Result<BaseResponse<UserDetails>> =
        api.userVerifyAsync(jsonObject).awaitResult()

    suspend fun userResendOtp(jsonObject: JsonObject): Result<BaseResponse<JsonElement>> =
        api.userResendOtpAsync(jsonObject).awaitResult()

    suspend fun userPurchasePromo(jsonObject: JsonObject): Result<BaseResponse<JsonElement?>> =
        api.userPurchasePromoAsync(jsonObject).awaitResult()

    suspend fun userPurchasePromoMultiCurrency(jsonObject: JsonObject): Result<BaseResponse<JsonElement?>> =
        api.userPurchasePromoMultiCurrencyAsync(jsonObject).awaitResult()

    suspend fun userPaymentMethods(): Result<BaseResponse<ArrayList<PaymentMethod>>> =
        api.userPaymentMethodsAsync().awaitResult()

    suspend fun checkVeriffUser(jsonObject: JsonObject): Result<BaseResponse<VeriffRes>> =
        api.checkVeriffUserAsync(jsonObject).awaitResult()

    suspend fun userAddDepositMoney(jsonObject: JsonObject): Result<BaseResponse<JsonElement>> =
        api.userAddDepositMoneyAsync(jsonObject).awaitResult()

    suspend fun userAddDepositMoneyMultiCurrency(jsonObject: JsonObject): Result<BaseResponse<JsonElement>> =
        api.userAddDepositMoneyMultiCurrencyAsync(jsonObject).awaitResult()
}

/**
 * Awaits a Retrofit call: 2xx with a body -> Result.Success(body); a non-2xx answer ->
 * Result.Failure with the error body's message (or the HTTP status); a transport or parse error
 * -> Result.Failure with that exception. Coroutine cancellation is passed on.
 */
suspend fun <T> Deferred<Response<T>>.awaitResult(): Result<T> {
    // await suspends until the Deferred completes, and rethrows whatever made the call fail for
    // the catch blocks below.
    return try {
        val response = await()
        val body = response.body()
        // A 2xx answer with a null body is also a Failure; errorMessage's isSuccessful branch
        // supplies its text.
        if (response.isSuccessful && body != null) {
            Result.Success(body)
        } else {
            Result.Failure(Exception(errorMessage(response)))
        }
    } catch (e: CancellationException) {
        // Cancellation must be rethrown first, because CancellationException is an Exception and
        // the next catch would otherwise turn it into a Failure.
        throw e
    } catch (e: Exception) {
        // Network errors and Gson parse errors end up here as a Failure that carries the original
        // exception.
        Result.Failure(e)
    }
}

private fun errorMessage(response: Response<*>): String {
    // For example, code 404 with message "Not Found" gives "HTTP 404 Not Found"; with an empty
    // status message, trim leaves "HTTP 404".
    val fallback = "HTTP ${response.code()} ${response.message()}".trim()
    // Only awaitResult's null-body case gets here with a 2xx status, since an error body is read
    // only for non-2xx answers.
    if (response.isSuccessful) return "Empty response (HTTP ${response.code()})"
    return try {
        // string() consumes the error body stream, so it is read only once.
        val text = response.errorBody()?.string()
        // The text is used only when the JSON has a primitive "message". For example,
        // {"message":"Invalid OTP"} gives "Invalid OTP", while an object-valued message or no such
        // key falls back to the status text.
        val message = if (text.isNullOrEmpty()) null
        else Gson().fromJson(text, JsonObject::class.java)?.get("message")
            ?.takeIf { it.isJsonPrimitive }?.asString
        if (message.isNullOrEmpty()) fallback else message
    } catch (e: Exception) {
        // Malformed JSON or a failed body read falls back to the status text, so building the
        // message never throws.
        fallback
    }
}
