/*
 * Two Gson-mapped flags, showUserLocation and showCommentLocation, each defaulting to false when
 * not set.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class GeoLocationPublicConfigBean (
    @SerializedName(value = "showUserLocation")
    val showUserLocation: Boolean = false,
    @SerializedName(value = "showCommentLocation")
    val showCommentLocation: Boolean=false
)
