package cn.zentetra.vod.bean

/**
 * JIGUANG设备信息bean
 */
data class JPushDeviceBean(
    /**
     * 极光设备ID
     */
    var registration_id: String = "",

    /**
     * 设备类型
     */
    var device_type: Int = 2,

    var online_status: Int = 1
)
