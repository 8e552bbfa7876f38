package cn.zentetra.vod.bean

import eb.c_2

/**
 * Kotlin defaults apply: three devices, none in use, manual removal allowed.
 */
data class DeviceLimitBean(
    @c_2("maxDevices") val maxDevices: Int = 3,
    @c_2("currentDevices") val currentDevices: Int = 0,
    @c_2("kickPolicy") val kickPolicy: String = "",
    @c_2("allowManualRemove") val allowManualRemove: Boolean = true
)
