package com.meldalin.ui.register.code

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.response.Auth
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.utils.Session
import kotlinx.coroutines.launch

/**
 * Verification-code step: checks the code sent by SMS and asks for a new one.
 */
class RegisterCodeViewModel(
    application: Application,
    meldalinService: MeldalinService,
    session: Session
) : BaseViewModel<RegisterCodeNavigator>(application, meldalinService, session) {

    fun onNextButtonClick() {
        navigator?.onNextHandle()
    }

    fun onBackButtonClick() {
        navigator?.onBackHandle()
    }

    fun onResendOtpClick() {
        navigator?.onResendOtpHandle()
    }

    /**
     * Sends phone number and code. On success the auth from the answer (or, when the answer has
     * none, the one of [userDetails] from the sign-up step) is stored in the session with its
     * token before onVerifySuccess runs.
     */
    fun userVerify(userDetails: UserDetails?, jsonObject: JsonObject) {
        viewModelScope.launch {
            val result = meldalinService.userVerify(jsonObject)
            if (result is Result.Success) {
                val response = result.data
                if (response.code == 200) {
                    val answered: Auth? = response.data?.auth
                    val auth: Auth? =
                        if (answered != null && !answered.token.isNullOrEmpty()) answered else userDetails?.auth
                    if (auth != null) {
                        session.auth = auth
                        auth.token?.takeIf { it.isNotEmpty() }?.let { session.token = it }
                    }
                    navigator?.onVerifySuccess()
                } else {
                    navigator?.onErrorHandle(response.message)
                }
            } else if (result is Result.Failure) {
                navigator?.onErrorHandle(result.exception.message ?: result.exception.toString())
            }
        }
    }

    /**
     * Asks for a new code; the server's message goes to onResendOtpSuccess.
     */
    fun userResendOtp(jsonObject: JsonObject) {
        viewModelScope.launch {
            val result = meldalinService.userResendOtp(jsonObject)
            if (result is Result.Success) {
                val response = result.data
                if (response.code == 200) {
                    navigator?.onResendOtpSuccess(response.message)
                } else {
                    navigator?.onErrorHandle(response.message)
                }
            } else if (result is Result.Failure) {
                navigator?.onErrorHandle(result.exception.message ?: result.exception.toString())
            }
        }
    }
}
