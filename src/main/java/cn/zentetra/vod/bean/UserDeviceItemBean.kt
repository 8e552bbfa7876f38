/*
 * Describes one device linked to a user account, read from JSON by Gson using keys that match the
 * property names.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; lastLoginAt alone
 * is nullable and defaults to null, not empty.
 */
data class UserDeviceItemBean(
    @SerializedName("deviceId") val deviceId: String = "",
    @SerializedName("deviceName") val deviceName: String = "",
    @SerializedName("deviceType") val deviceType: String = "",
    @SerializedName("brand") val brand: String = "",
    @SerializedName("model") val model: String = "",
    @SerializedName("appVersion") val appVersion: String = "",
    @SerializedName("lastLoginAt") val lastLoginAt: String? = null,
    @SerializedName("lastLoginIp") val lastLoginIp: String = "",
    @SerializedName("locationText") val locationText: String = "",
    @SerializedName("onlineStatus") val onlineStatus: Boolean = false,
    @SerializedName("isTrusted") val isTrusted: Boolean = false,
    @SerializedName("isCurrent") val isCurrent: Boolean = false
) {
}
