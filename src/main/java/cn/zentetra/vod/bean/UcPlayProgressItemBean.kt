package cn.zentetra.vod.bean

import serialization.JsonKey

/**
 * 观看历史项
 */
data class UcPlayProgressItemBean(
    @JsonKey("id") val id: Long = 0,
    @JsonKey("contentId") val contentId: Long = 0,
    @JsonKey("episodeId") val episodeId: Long? = null,
    @JsonKey("episodeDisplay") val episodeDisplay: String? = null,
    @JsonKey("progressSeconds") val progressSeconds: Long = 0,
    @JsonKey("durationSeconds") val durationSeconds: Long = 0,
    @JsonKey("platform") val platform: String? = null,
    @JsonKey("lastPlayAt") val lastPlayAt: String? = null,
    @JsonKey("title") val title: String? = null,
    @JsonKey("cover") val cover: String? = null,
    @JsonKey("subTitle") val subTitle: String? = null,
    @JsonKey("contentType") val contentType: String? = null,
)
