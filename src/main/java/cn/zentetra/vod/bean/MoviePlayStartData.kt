/*
 * Holds the playLogId value read by Gson, defaulting to zero when none is given.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class MoviePlayStartData(
    @SerializedName("playLogId") val playLogId: Long = 0,
)
