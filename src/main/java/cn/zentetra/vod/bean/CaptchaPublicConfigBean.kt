/*
 * Captcha settings for clients: provider names plus Tencent, Aliyun and Geetest identifiers, with
 * every field nullable and defaulting to null.
 */
package cn.zentetra.vod.bean

data class CaptchaPublicConfigBean(
    val provider: String? = null,
    val providers: List<String>? = null,
    val tencentAppId: String? = null,
    val aliyunSceneId: String? = null,
    val aliyunSceneIdWebview: String? = null,
    val aliyunPrefix: String? = null,
    val geetest4Id: String? = null,
    val geetest4ApiServer: String? = null,
)
