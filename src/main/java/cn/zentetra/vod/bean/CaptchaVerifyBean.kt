package cn.zentetra.vod.bean

// 验证响应
data class CaptchaVerifyBean(
    val verified: Boolean,
    val user_ip: String
)
