package cn.zentetra.vod.bean

/**
 * 极验 v3 register 返回
 */
data class Geetest3RegisterBean(
    val gt: String? = null,
    val challenge: String? = null,
    val success: Int? = null,
    val new_captcha: Boolean? = null,
    val newCaptcha: Boolean? = null,
)
