/*
 * A Gson request body that writes the given item IDs under the itemIds key.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class MarkMessagesReadBody(
    @SerializedName("itemIds") val itemIds: List<String>,
)
