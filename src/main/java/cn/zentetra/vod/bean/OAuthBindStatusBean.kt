package cn.zentetra.vod.bean

import eb.c_2

/**
 * When fields are absent, unbinding stays off and the list stays empty.
 */
data class OAuthBindStatusBean(
    val enabled: Boolean = false,
    val items: List<OAuthBindItemBean> = emptyList(),
    @c_2("canUnbind") val canUnbind: Boolean = false,
    @c_2("unbindRequireHint") val unbindRequireHint: String = ""
)
