/*
 * Holds a single Gson-mapped avatarUrl string, which is null unless a value is supplied.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class UcAvatarUploadBean(
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
)
