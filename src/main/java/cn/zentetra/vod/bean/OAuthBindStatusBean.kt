/*
 * Whether account binding is enabled, the per-platform OAuthBindItemBean list, whether unbinding
 * is allowed, and a hint shown about unbinding.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class OAuthBindStatusBean(
    val enabled: Boolean = false,
    val items: List<OAuthBindItemBean> = emptyList(),
    @SerializedName("canUnbind") val canUnbind: Boolean = false,
    @SerializedName("unbindRequireHint") val unbindRequireHint: String = ""
)
