/*
 * The required flag has no default, so every construction must supply it.
 */
package cn.zentetra.vod.bean

data class CaptchaCheckRequiredBean(
    val required: Boolean,
    val type: String? = null,
)
