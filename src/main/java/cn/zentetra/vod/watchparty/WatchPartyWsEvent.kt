/*
 * Envelope of each server frame; because every field has a default, Gson gets a no-arg
 * constructor, so missing keys keep these defaults.
 */
package cn.zentetra.vod.watchparty

import androidx.annotation.Keep
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

@Keep
data class WatchPartyWsEvent(
    @SerializedName("type") val type: String = "",
    @SerializedName("roomId") val roomId: Long = 0L,
    @SerializedName("data") val data: JsonElement? = null
)
