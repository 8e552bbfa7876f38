package cn.zentetra.vod.bean

import eb.c_2

/**
 * Every property has a default, so it can be built with no arguments; only lastLoginAt defaults to
 * null, not empty.
 */
data class UserDeviceItemBean(
    @c_2("deviceId") val deviceId: String = "",
    @c_2("deviceName") val deviceName: String = "",
    @c_2("deviceType") val deviceType: String = "",
    @c_2("brand") val brand: String = "",
    @c_2("model") val model: String = "",
    @c_2("appVersion") val appVersion: String = "",
    @c_2("lastLoginAt") val lastLoginAt: String? = null,
    @c_2("lastLoginIp") val lastLoginIp: String = "",
    @c_2("locationText") val locationText: String = "",
    @c_2("onlineStatus") val onlineStatus: Boolean = false,
    @c_2("isTrusted") val isTrusted: Boolean = false,
    @c_2("isCurrent") val isCurrent: Boolean = false
) {
}
