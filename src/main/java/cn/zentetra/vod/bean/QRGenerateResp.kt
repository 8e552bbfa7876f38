package cn.zentetra.vod.bean

/** 生成二维码 */
data class QRGenerateResp(
    val qrcode_id: String,
    val qrcode_url: String,
    val login_url: String,
    val expire_time: Long,
    val poll_interval: Int?,
    val qrcode_size: Int?
)
