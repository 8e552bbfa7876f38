/*
 * Holds one group's device limit configuration parsed from snake_case JSON fields. Computed
 * getters turn its integer codes into a flag and a display label.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class DeviceLimitConfigBean(
    @SerializedName("config_id") val configId: Int,
    @SerializedName("group_id") val groupId: Int,
    @SerializedName("group_name") val groupName: String,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("kick_policy") val kickPolicy: Int, // 1=踢出最早登录 2=踢出最少使用 3=禁止新设备
    @SerializedName("allow_manual_remove") val allowManualRemove: Int,
    @SerializedName("status") val status: Int
) {
    /**
     * Only status 1 counts as active; any other code, including 0, is inactive.
     */
    val isActive: Boolean get() = status == 1
    
    /**
     * Codes outside 1 to 3 fall back to an unknown-policy label rather than failing.
     */
    val kickPolicyDescription: String get() = when (kickPolicy) {
        1 -> "踢出最早登录"
        2 -> "踢出最少使用"
        3 -> "禁止新设备"
        else -> "未知策略"
    }
}
