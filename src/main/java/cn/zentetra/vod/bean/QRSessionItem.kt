package cn.zentetra.vod.bean

/** 会话列表项 */
data class QRSessionItem(
    val session_id: String,
    val session_type: Int?,
    val device_type: Int?,
    val device_name: String?,
    val ip_address: String?,
    val login_time: Long?,
    val last_active_time: Long?,
    val expire_time: Long?
)
