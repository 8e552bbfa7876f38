/*
 * Carries the scene, ticket and randstr values for a captcha verification request, all required.
 */
package cn.zentetra.vod.bean

data class TencentCaptchaVerifyRequest(
    val scene: String,
    val ticket: String,
    val randstr: String,
)
