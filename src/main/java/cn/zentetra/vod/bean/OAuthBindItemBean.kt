package cn.zentetra.vod.bean

import eb.c_2

/**
 * Every field has a default, so an absent value gives empty, null or false.
 */
data class OAuthBindItemBean(
    val platform: String = "",
    @c_2("displayName") val displayName: String = "",
    val icon: String? = null,
    val bound: Boolean = false,
)
