package cn.zentetra.vod.bean

import eb.c_2

data class DeviceLimitConfigBean(
    @c_2("config_id") val configId: Int,
    @c_2("group_id") val groupId: Int,
    @c_2("group_name") val groupName: String,
    @c_2("max_devices") val maxDevices: Int,
    @c_2("kick_policy") val kickPolicy: Int, // 1=踢出最早登录 2=踢出最少使用 3=禁止新设备
    @c_2("allow_manual_remove") val allowManualRemove: Int,
    @c_2("status") val status: Int
) {
    /**
     * Only status 1 counts as active.
     */
    val isActive: Boolean get() = status == 1
    
    /**
     * Maps the three policy codes to labels; any other code reads as unknown.
     */
    val kickPolicyDescription: String get() = when (kickPolicy) {
        1 -> "踢出最早登录"
        2 -> "踢出最少使用"
        3 -> "禁止新设备"
        else -> "未知策略"
    }
}
