package com.meldalin.sdk.ui

import com.google.gson.annotations.SerializedName

/**
 * Theme of the side menu; all colours are hex strings, null means the app default.
 */
data class Menu(
    @SerializedName("separator_color")
    var separatorColor: String? = null,
    @SerializedName("logo_background_view")
    var logoBackgroundView: String? = null,
    @SerializedName("menu_option_view_text_color")
    var menuOptionViewTextColor: String? = null,
    @SerializedName("menu_option_view_image_tint_color")
    var menuOptionViewImageTintColor: String? = null
)
