/*
 * Topic detail data mapped by Gson names: optional topic metadata, an optional VodBean list, and a
 * total that defaults to zero.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class TopicDetailGoData(
    @SerializedName("topic") val topic: TopicGoMetaBean? = null,
    @SerializedName("list") val list: List<VodBean>? = null,
    @SerializedName("total") val total: Long = 0L,
)
