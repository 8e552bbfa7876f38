package cn.zentetra.vod.bean

import json.JsonField

/**
 * total is separate from list and may differ from its size; defaults 0L.
 */
data class TopicDetailGoData(
    @JsonField("topic") val topic: TopicGoMetaBean? = null,
    @JsonField("list") val list: List<VodBean>? = null,
    @JsonField("total") val total: Long = 0L,
)
