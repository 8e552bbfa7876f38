/*
 * Gson writes this device-registration body under the annotated keys; only registrationId is
 * required, and the others default to JPush, Android and online status 1.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class PushRegisterDeviceBody(
    @SerializedName("registrationId") val registrationId: String,
    @SerializedName("provider") val provider: String = "jpush",
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("deviceType") val deviceType: String = "2",
    @SerializedName("deviceId") val deviceId: String? = null,
    @SerializedName("onlineStatus") val onlineStatus: Int = 1
)
