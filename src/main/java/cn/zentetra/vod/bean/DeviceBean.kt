/*
 * Holds one device's login record as mapped from JSON by Gson, and turns its raw fields into
 * display strings. The location falls back in a fixed order: the ready-made text, then the parsed
 * province and city, then the full parsed address, then the raw location string, then a fixed
 * placeholder. isCurrent is the only mutable field and defaults to false.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 设备信息Bean
 */
data class DeviceBean(
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("device_type") val deviceType: Int,
    @SerializedName("device_type_name") val deviceTypeName: String,
    @SerializedName("device_brand") val deviceBrand: String?,
    @SerializedName("device_model") val deviceModel: String?,
    @SerializedName("os_version") val osVersion: String?,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("is_trusted") val isTrusted: Int,
    @SerializedName("trust_time") val trustTime: Long?,
    @SerializedName("first_login_time") val firstLoginTime: Long?,
    @SerializedName("last_login_time") val lastLoginTime: Long,
    @SerializedName("last_login_ip") val lastLoginIp: String?,
    @SerializedName("last_location") val lastLocation: String?,
    @SerializedName("last_location_parsed") val lastLocationParsed: LocationParsed?,
    @SerializedName("last_location_text") val lastLocationText: String?,
    @SerializedName("login_count") val loginCount: Int,
    @SerializedName("status") val status: Int,
    @SerializedName("is_current") var isCurrent: Boolean = false,
    @SerializedName("device_fingerprint") val deviceFingerprint: String? = null
) {
    
    /**
     * 获取设备类型显示文本
     */
    fun getDeviceTypeLabel(): String {
        // Only codes 1 to 5 have labels, so any other code, including 0 or a negative one, gets
        // the unknown label.
        return when (deviceType) {
            1 -> "iOS"
            2 -> "Android"
            3 -> "鸿蒙"
            4 -> "浏览器"
            5 -> "电视"
            else -> "未知"
        }
    }
    
    /**
     * 获取设备显示名称
     */
    fun getDeviceDisplayName(): String {
        // Both parts must be non-empty; if the brand is set but the model is null, the stored
        // device name is shown.
        return if (!deviceBrand.isNullOrEmpty() && !deviceModel.isNullOrEmpty()) {
            "$deviceBrand $deviceModel"
        } else {
            deviceName
        }
    }
    
    /**
     * 获取地址显示文本
     */
    fun getLocationDisplay(): String {
        // 优先使用 last_location_text
        if (!lastLocationText.isNullOrBlank()) {
            return lastLocationText
        }
        
        // 如果有解析后的地址，尝试展示
        if (lastLocationParsed != null) {
            // Trimming makes a name made only of spaces count as empty in the checks below.
            val province = lastLocationParsed.province?.trim() ?: ""
            val city = lastLocationParsed.city?.trim() ?: ""
            
            // When the province and city are the same string, this branch is skipped and the city
            // branch returns that name once, so it is not shown twice.
            if (province.isNotEmpty() && city.isNotEmpty() && province != city) {
                return "$province·$city" // 省·市
            } else if (city.isNotEmpty()) {
                return city
            } else if (province.isNotEmpty()) {
                return province
            }
            
            // 如果都为空，尝试展示完整地址
            if (!lastLocationParsed.locationFull.isNullOrBlank()) {
                // This is reached only when both trimmed names are empty.
                return lastLocationParsed.locationFull
            }
        }
        
        // 最后使用原始位置字符串
        if (!lastLocation.isNullOrBlank()) {
            return lastLocation
        }
        
        return "未知位置"
    }
}
