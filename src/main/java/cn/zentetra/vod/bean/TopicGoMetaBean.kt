package cn.zentetra.vod.bean

import json.JsonField

/**
 * 专题元信息（用于 go 接口 topic）
 */
data class TopicGoMetaBean(
    @JsonField("id") val id: Long = 0L,
    @JsonField("title") val title: String? = null,
    @JsonField("subTitle") val subTitle: String? = null,
    @JsonField("cover") val cover: String? = null,
    @JsonField("description") val description: String? = null,
)
