package app.player

import cn.zentetra.vod.bean.VodBean

/**
 * 播放准备状态
 */
data class PlayerPlaybackPrepared(
    val vodBean: VodBean,
    val playUrl: String,
    val sourceIndex: Int,
    val urlIndex: Int,
    val headers: Map<String, String>? = null,
    val playType: String = "auto"
) : PlaybackState
