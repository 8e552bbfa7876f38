/*
 * Holds a captcha verification result; every field is nullable and defaults to null.
 */
package cn.zentetra.vod.bean

data class TencentCaptchaVerifyBean(
    val verify_ticket: String? = null,
    val verified: Boolean? = null,
    val user_ip: String? = null,
    val response: Int? = null,
)
