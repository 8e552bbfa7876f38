/*
 * Wraps optional push settings with a status code and message.
 */
package cn.zentetra.vod.bean

data class PushSettingsBean(
    val code: Int = 0,
    val msg: String = "",
    val data: PushSettingsData? = null,
)
