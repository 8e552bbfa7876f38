package app.player

import cn.zentetra.vod.bean.VodBean

/**
 * 播放暂停状态
 */
data class PlayerPlaybackPaused(
    val vodBean: VodBean,
    val playUrl: String,
    val sourceIndex: Int,
    val urlIndex: Int,
    val headers: Map<String, String>? = null,
    val currentPosition: Long = 0L,
    val duration: Long = 0L
) : PlaybackState
