/*
 * One-click login settings: an enabled flag, Android and iOS identifiers, fallback and
 * account-handling flags, and a platform list.
 */
package cn.zentetra.vod.bean

/**
 * Each field defaults to null, so a missing flag reads as null rather than false.
 */
data class AuthOneclickPublicBean(
    val enabled: Boolean? = null,
    val androidSchemeId: String? = null,
    val androidSdkSecret: String? = null,
    val iosSchemeId: String? = null,
    val fallback: String? = null,
    val autoRegister: Boolean? = null,
    val bindExisting: Boolean? = null,
    val platforms: List<String>? = null,
)
