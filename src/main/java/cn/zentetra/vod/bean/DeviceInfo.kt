package cn.zentetra.vod.bean

/**
 * 设备信息
 */
data class DeviceInfo(
    val device_name: String?,
    val os: String?,
    val ip_address: String?
)
