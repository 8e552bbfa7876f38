/*
 * One sign-in platform: its display name, optional icon and whether the account is bound to it.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class OAuthBindItemBean(
    val platform: String = "",
    @SerializedName("displayName") val displayName: String = "",
    val icon: String? = null,
    val bound: Boolean = false,
)
