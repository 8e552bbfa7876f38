package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * 专题元信息（用于 go 接口 topic）
 */
data class TopicGoMetaBean(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("title") val title: String? = null,
    @SerializedName("subTitle") val subTitle: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("description") val description: String? = null,
)
