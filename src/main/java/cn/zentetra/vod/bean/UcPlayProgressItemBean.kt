package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 观看历史项
 */
data class UcPlayProgressItemBean(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("contentId") val contentId: Long = 0,
    @SerializedName("episodeId") val episodeId: Long? = null,
    @SerializedName("episodeDisplay") val episodeDisplay: String? = null,
    @SerializedName("progressSeconds") val progressSeconds: Long = 0,
    @SerializedName("durationSeconds") val durationSeconds: Long = 0,
    @SerializedName("platform") val platform: String? = null,
    @SerializedName("lastPlayAt") val lastPlayAt: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("subTitle") val subTitle: String? = null,
    @SerializedName("contentType") val contentType: String? = null,
)
