/*
 * Drives the password step of registration. The screen's navigation clicks go to an attached
 * navigator, and two requests run in viewModelScope. Either request sends its JSON body through
 * MeldalinService, and both post their outcome to the one callBackRegister LiveData. On a response
 * code of 200, the returned auth token is saved to the session before success is posted.
 */
package com.meldalin.ui.register.password

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.ui.CreatePassword
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.StateData
import kotlinx.coroutines.launch

class RegisterPasswordViewModel(
    application: Application,
    meldalinService: MeldalinService,
    session: Session
) : BaseViewModel<RegisterPasswordNavigator>(application, meldalinService, session) {
    /**
     * Falls back to a fresh CreatePassword when the session, its uiData or that field is null.
     */
    var createPassword = session.uiData?.createPassword ?: CreatePassword()
    /**
     * Both requests post here, so an observer cannot tell which call produced a given state.
     */
    val callBackRegister = MutableLiveData<StateData<UserDetails>>()

    fun onBackButtonClick() {
        // With no navigator attached, the safe call makes this a no-op.
        navigator?.onBackHandle()
    }

    fun onNextButtonClick() {
        navigator?.onNextHandle()
    }

    fun userRegister(jsonObject: JsonObject) {
        viewModelScope.launch {
            when (val result = meldalinService.userRegister(jsonObject)) {
                is Result.Success -> {
                    // A successful call can still carry a non-200 code, and then the server's
                    // message is posted as an error.
                    if (result.data.code == 200) {
                        // The token is set before posting, so an observer reacting to success
                        // already sees it in the session.
                        session!!.token = result.data.data.auth.token
                        callBackRegister.postValue(
                            StateData<UserDetails>().success(result.data.data)
                        )
                    } else {
                        callBackRegister.postValue(
                            StateData<UserDetails>().error(result.data.message)
                        )
                    }
                }
                is Result.Failure -> {
                    val exception = result.exception
                    // A failure with a null exception posts nothing, and observers get no update.
                    if (exception != null) {
                        callBackRegister.postValue(
                            StateData<UserDetails>().error(exception.message ?: exception.toString())
                        )
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as userRegister but calls the create-password endpoint.
     */
    fun userCreatePassword(jsonObject: JsonObject) {
        viewModelScope.launch {
            when (val result = meldalinService.userCreatePassword(jsonObject)) {
                is Result.Success -> {
                    if (result.data.code == 200) {

                        session!!.token = result.data.data.auth.token
                        callBackRegister.postValue(
                            StateData<UserDetails>().success(result.data.data)
                        )
                    } else {
                        callBackRegister.postValue(
                            StateData<UserDetails>().error(result.data.message)
                        )
                    }
                }
                is Result.Failure -> {
                    val exception = result.exception
                    if (exception != null) {
                        callBackRegister.postValue(StateData<UserDetails>().error(exception.message ?: exception.toString()))
                    }
                }
            }
        }
    }
}
