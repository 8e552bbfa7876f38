/*
 * Holds one page of a user's devices with the group limit, and derives a summary text and limit
 * flags from the totals.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class DeviceListBean(
    @SerializedName("devices") val devices: List<DeviceBean>,
    @SerializedName("total") val total: Int,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("group_name") val groupName: String,
    @SerializedName("allow_manual_remove") val allowManualRemove: Int
) {
    // maxDevices <= 0 means no limit
    val deviceSummary: String get() = if (maxDevices > 0) "${total}/${maxDevices} 台设备" else "$total 台设备（不限制）"
    /**
     * With maxDevices 3, a total of 3 or more is reached; a maxDevices of 0 never reaches the
     * limit.
     */
    val isLimitReached: Boolean get() = maxDevices > 0 && total >= maxDevices
    /**
     * Any value other than 1, including 0, disallows manual removal.
     */
    val isManualRemoveAllowed: Boolean get() = allowManualRemove == 1
}
