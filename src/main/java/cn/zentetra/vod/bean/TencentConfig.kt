/*
 * Holds captcha settings: an app id, a mode string and an enable flag, all required.
 */
package cn.zentetra.vod.bean

data class TencentConfig(
    val app_id: String,
    val mode: String,
    val enable: Boolean,
)
