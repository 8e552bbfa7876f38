package cn.zentetra.vod.bean

import eb.c_2

data class DeviceListBean(
    @c_2("devices") val devices: List<DeviceBean>,
    @c_2("total") val total: Int,
    @c_2("max_devices") val maxDevices: Int,
    @c_2("group_name") val groupName: String,
    @c_2("allow_manual_remove") val allowManualRemove: Int
) {
    // maxDevices <= 0 means no limit
    val deviceSummary: String get() = if (maxDevices > 0) "${total}/${maxDevices} 台设备" else "$total 台设备（不限制）"
    /**
     * Reached once total meets the cap, e.g. 3 of 3; never reached when uncapped.
     */
    val isLimitReached: Boolean get() = maxDevices > 0 && total >= maxDevices
    /**
     * Only the value 1 allows removal.
     */
    val isManualRemoveAllowed: Boolean get() = allowManualRemove == 1
}
