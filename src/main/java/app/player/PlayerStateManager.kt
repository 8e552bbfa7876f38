/*
 * Holds one shared record of what is being played: video id, source and URL indices, URL, headers,
 * position, duration and the VodBean. Callers overwrite it as a whole through updateState, test it
 * with the match and validity checks, clear it with reset, and take a snapshot with toStateInfo.
 * The single instance is obtained through getOrCreateInstance.
 */
package app.player

import android.util.Log
import cn.zentetra.vod.bean.VodBean

/**
 * 播放状态管理器
 */
class PlayerStateManager private constructor() {
    private val TAG = "PlayerStateManager"
    var playUrl: String = ""
        private set
    var vodId: Int = -1
        private set
    var sourceIndex: Int = -1
        private set
    var urlIndex: Int = -1
        private set
    var headers: Map<String, String>? = null
        private set
    var currentPosition: Long = 0L
    var duration: Long = 0L
    var vodBean: VodBean? = null
        private set

    /**
     * Percentage from 0 to 100 when duration is positive, e.g. 30000 of 120000 gives 25.0; a zero
     * or negative duration gives 0 instead of dividing by zero.
     */
    val progress: Float
        get() = if (duration > 0) (currentPosition.toFloat() / duration.toFloat()) * 100f else 0f

    /**
     * Overwrites every field, so an omitted optional argument clears headers and vodBean to null
     * and position and duration to 0.
     */
    fun updateState(
        vodId: Int,
        sourceIndex: Int,
        urlIndex: Int,
        playUrl: String,
        headers: Map<String, String>? = null,
        currentPosition: Long = 0L,
        duration: Long = 0L,
        vodBean: VodBean? = null
    ) {
        Log.d(TAG, "更新播放状态: vodId=$vodId, sourceIndex=$sourceIndex, urlIndex=$urlIndex, url=$playUrl")
        this.vodId = vodId
        this.sourceIndex = sourceIndex
        this.urlIndex = urlIndex
        this.playUrl = playUrl
        this.headers = headers
        this.currentPosition = currentPosition
        this.duration = duration
        this.vodBean = vodBean
    }

    fun matchesVodId(vodId: Int): Boolean = this.vodId == vodId

    fun matchesSource(vodId: Int, sourceIndex: Int, urlIndex: Int): Boolean {
        return this.vodId == vodId &&
                this.sourceIndex == sourceIndex &&
                this.urlIndex == urlIndex
    }

    /**
     * Requires a positive id, so the -1 set by reset and an id of 0 both count as no playback.
     */
    fun hasValidPlayback(): Boolean {
        return vodId > 0 && playUrl.isNotEmpty()
    }

    fun reset() {
        Log.d(TAG, "重置播放状态")
        playUrl = ""
        vodId = -1
        sourceIndex = -1
        urlIndex = -1
        headers = null
        currentPosition = 0L
        duration = 0L
        vodBean = null
    }

    fun toStateInfo(): StateInfo {
        return StateInfo(
            vodId = vodId,
            sourceIndex = sourceIndex,
            urlIndex = urlIndex,
            playUrl = playUrl,
            currentPosition = currentPosition,
            duration = duration,
            progress = progress,
            vodName = vodBean?.getVodName() ?: ""
        )
    }

    data class StateInfo(
        val vodId: Int,
        val sourceIndex: Int,
        val urlIndex: Int,
        val playUrl: String,
        val currentPosition: Long,
        val duration: Long,
        val progress: Float,
        val vodName: String
    ) {
        override fun toString(): String {
            // Shows progress with one decimal, e.g. 25.0%, formatted in the default locale.
            return "StateInfo(vodId=$vodId, vodName='$vodName', sourceIndex=$sourceIndex, urlIndex=$urlIndex, progress=${String.format("%.1f", progress)}%)"
        }
    }

    companion object {
        @Volatile
        private var instance: PlayerStateManager? = null

        /**
         * The volatile read skips locking once the instance exists; the second check inside
         * synchronized stops two threads from both constructing one.
         */
        fun getOrCreateInstance(): PlayerStateManager {
            return instance ?: synchronized(this) {
                instance ?: PlayerStateManager().also { instance = it }
            }
        }
    }
}
