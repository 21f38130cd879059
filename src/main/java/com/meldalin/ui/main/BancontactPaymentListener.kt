package com.meldalin.ui.main

import com.google.gson.JsonElement
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Vehicle

/**
 * A Bancontact deposit ends like a card deposit once Stripe reports its outcome.
 */
class BancontactPaymentListener(
    isRide: Boolean,
    fragment: MainFragment,
    data: BaseResponse<JsonElement>,
    qrCode: String?,
    action: String?,
    token: String?,
    vehicle: Vehicle?
) : StripePaymentListener(isRide, fragment, data, qrCode, action, token, vehicle)
