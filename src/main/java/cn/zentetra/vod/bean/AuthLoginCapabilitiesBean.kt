/*
 * Lists the offered login methods, the fallback methods and the one-click login settings.
 */
package cn.zentetra.vod.bean

data class AuthLoginCapabilitiesBean(
    val availableLoginMethods: List<String>? = null,
    val oneclick: AuthOneclickPublicBean? = null,
    val fallbackMethods: List<String>? = null,
)
