package cn.zentetra.vod.bean

import com.google.gson.JsonElement

import serialization.JsonKey

/**
 * read defaults to true, so an item built without it counts as read; payload stays raw JSON.
 */
data class UcInboxItemBean(
    @JsonKey("itemId") val itemId: String = "",
    @JsonKey("category") val category: String = "",
    @JsonKey("subType") val subType: String? = null,
    @JsonKey("title") val title: String? = null,
    @JsonKey("summary") val summary: String? = null,
    @JsonKey("content") val content: String? = null,
    @JsonKey("payload") val payload: JsonElement? = null,
    @JsonKey("read") val read: Boolean = true,
    @JsonKey("createdAt") val createdAt: String? = null,
) {
}
