/*
 * A singleton that pushes each PlaybackState onto an attached player and records it in the shared
 * PlayerStateManager store. syncState picks a handler by state subtype: playing, paused, prepared
 * and buffering states load their URL into the player and write the store, error and idle states
 * stop the player and reset the store, and loading does nothing. Until setPlayer is called, the
 * player steps are skipped and only the store changes. validateStateConsistency compares the store
 * with the player, and syncForcibly re-applies the state held by VideoPlaybackManager.
 */
package app.player.sync

import android.util.Log
import app.player.IdleState
import app.player.LoadingState
import app.player.PlayerPlaybackPaused
import app.player.PlayerPlaybackPlaying
import app.player.PlayerPlaybackPrepared
import app.player.PlaybackState
import app.player.PlayerPlaybackBuffering
import app.player.PlayerPlaybackError
import app.player.PlayerStateManager
import app.player.VideoPlaybackManager
import app.session.PlaybackValidator

/**
 * Player state synchronization manager
 * Responsible for synchronizing state between video player and state manager
 */
class PlayerStateSyncManager private constructor() {
    private val TAG = "PlayerStateSyncManager"
    
    // References to relevant components
    private var player: PlayerInterface? = null
    /**
     * Both references are fetched once, when the singleton is built, and kept for its whole
     * lifetime.
     */
    private val stateStore = PlayerStateManager.getOrCreateInstance()
    private val stateHolder = VideoPlaybackManager.instance
    
    companion object {
        /**
         * Volatile makes the assignment visible to other threads, so the lock-free first read in
         * getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: PlayerStateSyncManager? = null
        
        fun getInstance(): PlayerStateSyncManager {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                instance ?: PlayerStateSyncManager().also { instance = it }
            }
        }
    }

    /**
     * In validateStateConsistency, null results from these getters fall back to an empty URL or
     * 0L.
     */
    interface PlayerInterface {
        fun getCurrentPlayUrl(): String?
        fun getCurrentPosition(): Long?
        fun getDuration(): Long?
        fun isPlaying(): Boolean
        
        // Methods needed for state synchronization
        fun setDataSource(url: String, headers: Map<String, String>?)
        fun prepare()
        fun play()
        fun pause()
        fun stop()
        fun setPlaybackSpeed(speed: Long)
        fun seekTo(time: Long)
    }

    /**
     * Replaces any earlier player; there is no way to detach one.
     */
    fun setPlayer(interface_: PlayerInterface) {
        this.player = interface_
        Log.d(TAG, "播放器接口已设置")
    }

    fun syncState(state: PlaybackState) {
        Log.d(TAG, "同步播放状态: $state")
        
        // Checks run top to bottom and the first matching type wins; an unrecognised subtype is
        // only logged and leaves both the player and the store unchanged.
        when (state) {
            is PlayerPlaybackPlaying -> syncPlaying(state)
            is PlayerPlaybackPaused -> syncPaused(state)
            is PlayerPlaybackPrepared -> syncPreparing(state)
            is PlayerPlaybackBuffering -> syncBuffering(state)
            is PlayerPlaybackError -> syncError(state)
            is IdleState -> syncIdle()
            is LoadingState -> syncLoading()
            else -> {
                Log.w(TAG, "未知播放状态: $state")
            }
        }
    }

    private fun syncPlaying(state: PlayerPlaybackPlaying) {
        Log.d(TAG, "同步播放中状态: ${state.vodBean.getVodName()}")

        // Validate the state before syncing
        val validationResult = PlaybackValidator.validateVideoPlayback(
            bean = state.vodBean,
            playUrl = state.playUrl,
            sourceIndex = state.sourceIndex,
            urlIndex = state.urlIndex
        )

        // Returning here skips both the player calls and the store update, so a rejected state
        // leaves no trace except the log line.
        if (!validationResult.isValid) {
            Log.w(TAG, "播放状态验证失败: ${validationResult.message}")
            return // Don't sync invalid state
        }

        // Sync to player when validation passes
        player?.let { player ->
            player.setDataSource(state.playUrl, state.headers)
            // The seek follows setDataSource and comes before play, so the stored position is
            // requested on the newly set source.
            player.seekTo(state.currentPosition)
            player.play()
        }

        // Update state manager
        stateStore.updateState(
            vodId = state.vodBean.getVodId(),
            sourceIndex = state.sourceIndex,
            urlIndex = state.urlIndex,
            playUrl = state.playUrl,
            headers = state.headers,
            currentPosition = state.currentPosition,
            duration = state.duration,
            vodBean = state.vodBean
        )
    }
    
    /**
     * Unlike syncPlaying, this path runs no validation before touching the player and the store.
     */
    private fun syncPaused(state: PlayerPlaybackPaused) {
        Log.d(TAG, "同步暂停状态: ${state.vodBean.getVodName()}")
        
        // Sync to player
        player?.let { player ->
            player.setDataSource(state.playUrl, state.headers)
            player.seekTo(state.currentPosition)
            player.pause()
        }
        
        // Update state manager
        stateStore.updateState(
            vodId = state.vodBean.getVodId(),
            sourceIndex = state.sourceIndex,
            urlIndex = state.urlIndex,
            playUrl = state.playUrl,
            headers = state.headers,
            currentPosition = state.currentPosition,
            duration = state.duration,
            vodBean = state.vodBean
        )
    }
    
    private fun syncPreparing(state: PlayerPlaybackPrepared) {
        Log.d(TAG, "同步准备状态: ${state.vodBean.getVodName()}")
        
        // Sync to player
        player?.let { player ->
            player.setDataSource(state.playUrl, state.headers)
            // The player is only prepared; there is no seek and no play or pause call.
            player.prepare()
        }
        
        // Update state manager; position and duration keep their defaults
        stateStore.updateState(
            vodId = state.vodBean.getVodId(),
            sourceIndex = state.sourceIndex,
            urlIndex = state.urlIndex,
            playUrl = state.playUrl,
            headers = state.headers,
            vodBean = state.vodBean
        )
    }
    
    private fun syncBuffering(state: PlayerPlaybackBuffering) {
        Log.d(TAG, "同步缓冲状态: ${state.vodBean.getVodName()}")

        // Here null is passed for the header map, whereas syncPreparing forwards state.headers.
        player?.let { player ->
            player.setDataSource(state.playUrl, null)
            player.prepare()
        }

        // Update state manager; header map, position and duration keep their defaults
        stateStore.updateState(
            vodId = state.vodBean.getVodId(),
            sourceIndex = state.sourceIndex,
            urlIndex = state.urlIndex,
            playUrl = state.playUrl,
            vodBean = state.vodBean
        )
    }
    
    /**
     * Error and idle have the same effect: the player is stopped and every stored field is reset.
     */
    private fun syncError(state: PlayerPlaybackError) {
        Log.d(TAG, "同步错误状态: ${state.message}")
        
        // Stop the player
        player?.stop()
        
        // Reset state manager to avoid inconsistency
        stateStore.reset()
    }
    
    private fun syncIdle() {
        Log.d(TAG, "同步空闲状态")
        
        // Reset player
        player?.stop()
        
        // Reset state manager
        stateStore.reset()
    }
    
    /**
     * Neither the player nor the store is touched, so the previous stored values remain.
     */
    private fun syncLoading() {
        Log.d(TAG, "同步加载状态")

        // Loading state needs no player call
    }

    /**
     * Validate state consistency between player and state manager
     */
    fun validateStateConsistency(): StateConsistencyResult {
        val storeState = stateStore.toStateInfo()
        val playerState = stateHolder.playbackState
        val issues = mutableListOf<String>()
        
        // Check URL consistency
        val playerUrl = player?.getCurrentPlayUrl() ?: ""
        // The URL is checked only when the store holds one. A store URL of "" never raises an
        // issue. With no player attached, the player URL is "", so any non-empty store URL is
        // reported.
        if (storeState.playUrl.isNotEmpty() && playerUrl != storeState.playUrl) {
            issues.add("播放URL不一致: 状态管理器=${storeState.playUrl}, 播放器=$playerUrl")
        }
        
        // Check position consistency
        if (player?.isPlaying() == true) {
            val playerPosition = player?.getCurrentPosition() ?: 0L
            if (storeState.currentPosition != playerPosition) {
                issues.add("播放位置不一致: 状态管理器=${storeState.currentPosition}, 播放器=$playerPosition")
            }
        }
        
        // Check duration consistency
        val playerDuration = player?.getDuration() ?: 0L
        // Duration is always compared, with a missing value counted as 0L. For example, a store
        // duration of 120000 with no player gives a mismatch, while a store duration of 0 matches.
        if (storeState.duration != playerDuration) {
            issues.add("播放时长不一致: 状态管理器=${storeState.duration}, 播放器=$playerDuration")
        }
        
        // isConsistent is true exactly when no issue was added; currentState is passed along for
        // the caller but is never compared.
        return StateConsistencyResult(
            isConsistent = issues.isEmpty(),
            issues = issues,
            stateInfo = storeState,
            currentState = playerState
        )
    }
    
    /**
     * Force sync player state to ensure consistency
     * Skips forcing the playing state while the player is paused
     */
    fun syncForcibly() {
        Log.d(TAG, "强制同步播放器状态")

        // The state to re-apply comes from VideoPlaybackManager, not from the store.
        val playerState = stateHolder.playbackState

        // Don't push a playing state onto a paused player
        if (playerState != null && player?.isPlaying() == false) {
            // The early return happens only for a Playing state on an attached player that reports
            // not playing. With no player, isPlaying() == false evaluates to false, so the sync
            // proceeds.
            if (playerState is PlayerPlaybackPlaying) {
                Log.d(TAG, "播放器处于暂停状态，不强制同步播放状态")
                return
            }
        }

        // A null state means nothing is synced.
        if (playerState != null) {
            syncState(playerState)
        }
    }
    
    /**
     * Get current state info
     */
    fun getStateInfo(): PlayerStateManager.StateInfo {
        return stateStore.toStateInfo()
    }
    
    /**
     * State consistency check result
     */
    data class StateConsistencyResult(
        val isConsistent: Boolean,
        val issues: List<String>,
        val stateInfo: PlayerStateManager.StateInfo,
        val currentState: PlaybackState?
    ) {
        /**
         * The tag is written out here because the nested data class cannot read the outer
         * instance's TAG.
         */
        fun log() {
            if (isConsistent) {
                Log.d("PlayerStateSyncManager", "播放器状态一致性检查通过")
            } else {
                Log.w("PlayerStateSyncManager", "播放器状态一致性检查失败:")
                issues.forEach { issue ->
                    Log.w("PlayerStateSyncManager", "  - $issue")
                }
            }
        }
    }
    
    /**
     * Update current playback position
     */
    fun updatePosition(position: Long) {
        // This writes the store field directly, bypassing updateState and the player;
        // validateStateConsistency later compares the player against this value.
        stateStore.currentPosition = position
        Log.d(TAG, "更新播放位置: $position")
    }
    
    /**
     * Update playback duration
     */
    fun updateDuration(duration: Long) {
        // Like updatePosition, this writes the store only. The player is not informed.
        stateStore.duration = duration
        Log.d(TAG, "更新播放时长: $duration")
    }
}
