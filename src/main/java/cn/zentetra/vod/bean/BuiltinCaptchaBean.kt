/*
 * All captcha fields are nullable and default to null when omitted.
 */
package cn.zentetra.vod.bean

data class BuiltinCaptchaBean(
    val captchaId: String? = null,
    val picPath: String? = null,
    val captchaLength: Int? = null,
    val openCaptcha: Boolean? = null,
)
