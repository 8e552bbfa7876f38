/*
 * Holds one inbox entry that Gson fills from JSON keys named in each annotation; keys left out
 * keep the constructor defaults.
 */
package cn.zentetra.vod.bean

import com.google.gson.JsonElement

import com.google.gson.annotations.SerializedName

/**
 * A missing read key means the entry counts as read, and payload is kept as an unparsed
 * JsonElement.
 */
data class UcInboxItemBean(
    @SerializedName("itemId") val itemId: String = "",
    @SerializedName("category") val category: String = "",
    @SerializedName("subType") val subType: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("payload") val payload: JsonElement? = null,
    @SerializedName("read") val read: Boolean = true,
    @SerializedName("createdAt") val createdAt: String? = null,
) {
}
