package cn.zentetra.vod.bean

/** 腾讯验证码初始化参数 */
data class TencentCaptchaInitBean(
    val app_id: String,
    val mode: String,
    val scene: String
)
