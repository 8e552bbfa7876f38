/*
 * Holds one login record parsed from JSON. Getters map the integer codes for login type, risk and
 * result to labels or flags, and unknown codes fall back to a default label.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class DeviceLoginLogBean(
    @SerializedName("log_id") val logId: Int,
    @SerializedName("device_type") val deviceType: Int,
    @SerializedName("device_type_name") val deviceTypeName: String,
    @SerializedName("login_type") val loginType: Int, // 1=密码 2=短信 3=扫码 4=第三方
    @SerializedName("login_type_name") val loginTypeName: String,
    @SerializedName("login_ip") val loginIp: String,
    @SerializedName("login_location_parsed") val loginLocationParsed: LocationParsed?,
    @SerializedName("login_result") val loginResult: Int, // 1=成功
    @SerializedName("login_result_name") val loginResultName: String?,
    @SerializedName("risk_level") val riskLevel: Int, // 0=正常 1=低 2=中 3=高
    @SerializedName("is_new_device") val isNewDevice: Int,
    @SerializedName("create_time") val createTime: Long,
    @SerializedName("login_time_formatted") val loginTimeFormatted: String
) {
    /**
     * The label is derived locally from loginType, not taken from loginTypeName, so the two can
     * differ if the server sends other text.
     */
    val loginTypeDescription: String get() = when (loginType) {
        1 -> "密码登录"
        2 -> "短信登录"
        3 -> "扫码登录"
        4 -> "第三方登录"
        else -> "未知方式"
    }
    
    /**
     * A riskLevel of 2 gives the medium-risk label; negative values or values above 3 give the
     * unknown label.
     */
    val riskLevelName: String get() = when (riskLevel) {
        0 -> "正常"
        1 -> "低风险"
        2 -> "中风险"
        3 -> "高风险"
        else -> "未知"
    }

    /**
     * Only result code 1 is success, so any other value, including 0, reads as failed.
     */
    val isLoginSuccessful: Boolean get() = loginResult == 1
}
