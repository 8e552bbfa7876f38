/*
 * One favorited topic entry mapped by Gson field names; id defaults to zero, while title,
 * subTitle, cover and the favoritedAt string default to null.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class TopicFavoriteItemBean(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("title") val title: String? = null,
    @SerializedName("subTitle") val subTitle: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("favoritedAt") val favoritedAt: String? = null,
)
