package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 设备详情Bean（包含登录日志）
 */
data class DeviceDetailBean(
    @SerializedName("device") val device: DeviceBean,
    @SerializedName("recent_logins") val recentLogins: List<DeviceLoginLogBean>
)
