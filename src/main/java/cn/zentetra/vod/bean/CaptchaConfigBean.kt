/*
 * Captcha settings: an enabled flag, a type name, and optional Tencent or Geetest configs, which
 * default to null.
 */
package cn.zentetra.vod.bean

data class CaptchaConfigBean(
    val enabled: Boolean,
    val type: String,
    val tencent: TencentConfig? = null,
    val geetest: GeetestConfig? = null
)
