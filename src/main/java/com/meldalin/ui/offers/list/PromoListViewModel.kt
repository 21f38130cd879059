/*
 * Sends a promo purchase request and reports the outcome through callBackPurchasePromo as a
 * StateData. userPurchasePromo picks one of two service calls by the session's multi-currency
 * flag, then maps the Result to success or error. Observers read the LiveData, and onDestroy
 * cancels the coroutine scope the request runs in.
 */
package com.meldalin.ui.offers.list

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.ui.Offer
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.StateData
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PromoListViewModel(
    application: Application,
    meldalinService: MeldalinService,
    session: Session
) : BaseViewModel<PromoListNavigator>(application, meldalinService, session) {

    /**
     * Falls back to a fresh Offer when the session holds no UI data or no offer, so it is never
     * null.
     */
    var offer: Offer = session.uiData?.offer ?: Offer()

    val callBackPurchasePromo: MutableLiveData<StateData<BaseResponse<JsonElement?>>> =
        MutableLiveData()

    fun userPurchasePromo(jsonObject: JsonObject) {
        viewModelScope.launch {
            val result: Result<BaseResponse<JsonElement?>> =
                if (session.config?.isMultiCurrency == 1) {
                    // Adds fleetId to the caller's own JsonObject, so the passed object is changed
                    // and keeps the field after the call.
                    jsonObject.addProperty(
                        "fleetId", App.instance.currencyFleetId.toString()
                    )
                    meldalinService.userPurchasePromoMultiCurrency(jsonObject)
                } else {
                    meldalinService.userPurchasePromo(jsonObject)
                }
            when (result) {
                is Result.Success -> {
                    // A Success result still carries a server code: only 200 counts as success,
                    // and any other code posts its message as an error.
                    if (result.data.code == 200) {
                        callBackPurchasePromo.postValue(
                            StateData<BaseResponse<JsonElement?>>().success(result.data)
                        )
                    } else {
                        callBackPurchasePromo.postValue(
                            StateData<BaseResponse<JsonElement?>>().error(result.data.message)
                        )
                    }
                }
                is Result.Failure -> {
                    val exception = result.exception
                    // A Failure with a null exception posts nothing, so observers see no state
                    // change.
                    if (exception != null) {
                        callBackPurchasePromo.postValue(
                            StateData<BaseResponse<JsonElement?>>().error(exception.message ?: exception.toString())
                        )
                    }
                }
            }
        }
    }

    fun onDestroy() {
        viewModelScope.cancel()
    }

}
