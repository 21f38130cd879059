/*
 * Gson-mapped banner whose fields are all nullable. BannerAdapter shows its title, hides an empty
 * description, and may colour the title only when info_link is non-empty.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BannerDetail(
    @SerializedName("banner_id")
    var bannerId: Int? = null,
    @SerializedName("timestamp")
    var timestamp: Long? = null,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("image")
    var image: String? = null,
    @SerializedName("info_link")
    var infoLink: String? = null
) : Serializable
