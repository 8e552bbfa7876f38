/*
 * Gson data holder for a device limit; its defaults apply when the constructor is called without
 * those arguments.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class DeviceLimitBean(
    @SerializedName("maxDevices") val maxDevices: Int = 3,
    @SerializedName("currentDevices") val currentDevices: Int = 0,
    @SerializedName("kickPolicy") val kickPolicy: String = "",
    @SerializedName("allowManualRemove") val allowManualRemove: Boolean = true
)
