/*
 * Nullable gate result; every field defaults to null when absent.
 */
package cn.zentetra.vod.bean

data class BindGateCheckBean(
    val allowed: Boolean? = null,
    val requireEmail: Boolean? = null,
    val requireMobile: Boolean? = null,
    val message: String? = null,
)
