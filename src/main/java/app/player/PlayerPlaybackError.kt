/*
 * Playback state carrying an error message and, when known, the affected video.
 */
package app.player

import cn.zentetra.vod.bean.VodBean

data class PlayerPlaybackError(
    val message: String,
    val vodBean: VodBean? = null
) : PlaybackState
