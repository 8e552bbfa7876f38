package cn.zentetra.vod.bean

/** 扫码结果 */
data class QRScanResp(
    val qrcode_id: String,
    val user_info: SimpleUserInfo?,
    val device_info: DeviceInfo?,
    val qrcode_type: Int? = null
)
