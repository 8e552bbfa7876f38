package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 设备系统配置
 */
data class DeviceSysConfigBean(
    @SerializedName("fingerprintEnabled")
    val fingerprintEnabled: Boolean? = true,
    @SerializedName("collectFields")
    val collectFields: List<String>? = null,
)
