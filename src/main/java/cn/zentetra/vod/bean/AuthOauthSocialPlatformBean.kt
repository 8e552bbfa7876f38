/*
 * One social login platform's name, display name, icon and sort value, all nullable.
 */
package cn.zentetra.vod.bean

data class AuthOauthSocialPlatformBean(
    val platform: String? = null,
    val displayName: String? = null,
    val icon: String? = null,
    val sort: Int? = null,
)
