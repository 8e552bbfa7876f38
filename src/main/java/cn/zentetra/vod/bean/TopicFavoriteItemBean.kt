package cn.zentetra.vod.bean

import json.JsonField

/**
 * favoritedAt stays a raw string; id defaults to 0L, other fields null.
 */
data class TopicFavoriteItemBean(
    @JsonField("id") val id: Long = 0L,
    @JsonField("title") val title: String? = null,
    @JsonField("subTitle") val subTitle: String? = null,
    @JsonField("cover") val cover: String? = null,
    @JsonField("favoritedAt") val favoritedAt: String? = null,
)
