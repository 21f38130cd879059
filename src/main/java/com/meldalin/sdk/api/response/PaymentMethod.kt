/*
 * Holds a saved payment method that Gson fills and that can be passed between Android components
 * as a Parcelable. writeToParcel writes the seven fields in declaration order, and the Parcel
 * constructor reads them back in that same order, so the two must always change together.
 */
package com.meldalin.sdk.api.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A saved payment method of the user. Pseudo methods use fixed ids such as "Wallet123",
 * "IdealPayment123", "BanContact123" and "GooglePay"; cards from Checkout carry customerId
 * "Checkout".
 */
data class PaymentMethod(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("customer_id")
    var customerId: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("brand")
    var brand: String? = null,
    @SerializedName("last4")
    var last4: String? = null,
    @SerializedName("exp_month")
    var expMonth: Int? = null,
    @SerializedName("exp_year")
    var expYear: Int? = null
) : Parcelable {

    /**
     * Reads fields in writeToParcel's order. A null id becomes the empty string, and the expiry
     * values come back through readValue, so a null stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(customerId)
        parcel.writeString(type)
        parcel.writeString(brand)
        parcel.writeString(last4)
        // writeValue stores a type tag with the value, so a null month or year reads back as null
        // instead of 0.
        parcel.writeValue(expMonth)
        parcel.writeValue(expYear)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR so that Parcelable finds it as the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<PaymentMethod> {
        override fun createFromParcel(parcel: Parcel): PaymentMethod = PaymentMethod(parcel)

        override fun newArray(size: Int): Array<PaymentMethod?> = arrayOfNulls(size)
    }
}
