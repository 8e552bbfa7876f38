/*
 * Playback state holding a video, its play URL, and its source and URL positions.
 */
package app.player

import cn.zentetra.vod.bean.VodBean

data class PlayerPlaybackBuffering(
    val vodBean: VodBean,
    val playUrl: String,
    val sourceIndex: Int,
    val urlIndex: Int
) : PlaybackState
