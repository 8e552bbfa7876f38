/*
 * Shared coordinator for switching and stopping video playback: it publishes PlaybackState through
 * LiveData, copies source, URL and position into PlayerStateManager, and keeps per-video version
 * entries in CacheVersionManager. switchVod drives the main path: it stops playback (cancelling
 * the tracked parse task, resetting the controller, emitting IdleState and syncing the player),
 * optionally drops the video's caches, records its version, seeds the controller, emits
 * LoadingState and submits a new parse task whose id is kept in parseTaskId. Because stateData is
 * written with setValue, onStateChanged, stopPlayback, switchVod and onSwitchError must run on the
 * main thread.
 */
package app.player

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cn.zentetra.vod.bean.VodBean
import java.util.concurrent.atomic.AtomicBoolean

class VideoPlaybackManager  {
    companion object {
        /**
         * Created once, on first access, under a lock.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            VideoPlaybackManager()
        }
    }

    private val tag = "VideoPlaybackManager"
    /**
     * Both collaborators are fetched once, when the manager is constructed.
     */
    private val playbackController = PlayerStateManager.getOrCreateInstance()
    private val cache = CacheVersionManager.getInstance()
    private var currentVod: VodBean? = null

    /**
     * Starts as IdleState, so a new observer gets a value at once.
     */
    private val stateData = MutableLiveData<PlaybackState>(IdleState)
    val stateLiveData: LiveData<PlaybackState> = stateData

    val playbackState: PlaybackState?
        get() = stateData.value

    val controllerSettings: PlayerStateManager.StateInfo
        get() = playbackController.toStateInfo()

    val cacheStats: app.player.CacheVersionManager.CacheStats
        get() = cache.getStats()

    // 解析器管理相关字段
    var parseTaskId: String = ""
        /**
         * An empty id means no parse task is tracked; stopPlayback and cancelParse set it back to
         * empty.
         */
        private set
    /**
     * Set only for the duration of switchVod, so nested or repeated switch calls in that window
     * are dropped.
     */
    private val switching = AtomicBoolean(false)

    /**
     * 更新播放状态
     * @param state 播放状态
     */
    fun onStateChanged(state: PlaybackState) {
        Log.d(tag, "更新播放状态: $state")
        stateData.value = state

        // Playing and Paused copy the position and duration into the controller; Prepared passes
        // neither, and all other states leave the controller as it is.
        when (state) {
            is PlayerPlaybackPlaying -> {
                playbackController.updateState(
                    vodId = state.vodBean.vodId,
                    sourceIndex = state.sourceIndex,
                    urlIndex = state.urlIndex,
                    playUrl = state.playUrl,
                    headers = state.headers,
                    currentPosition = state.currentPosition,
                    duration = state.duration,
                    vodBean = state.vodBean
                )
            }
            is PlayerPlaybackPaused -> {
                playbackController.updateState(
                    vodId = state.vodBean.vodId,
                    sourceIndex = state.sourceIndex,
                    urlIndex = state.urlIndex,
                    playUrl = state.playUrl,
                    headers = state.headers,
                    currentPosition = state.currentPosition,
                    duration = state.duration,
                    vodBean = state.vodBean
                )
            }
            is PlayerPlaybackPrepared -> {
                playbackController.updateState(
                    vodId = state.vodBean.vodId,
                    sourceIndex = state.sourceIndex,
                    urlIndex = state.urlIndex,
                    playUrl = state.playUrl,
                    headers = state.headers,
                    vodBean = state.vodBean
                )
            }
            // 其他状态类型：不更新
            else -> {}
        }
    }

    /**
     * 取消解析
     */
    fun cancelParse() {
        // Cancels every task in the manager, not only the one in parseTaskId.
        parseTaskManager.cancelAll()
        parseTaskId = ""
    }

    /**
     * 清理所有缓存
     */
    fun clearAllCache() {
        Log.d(tag, "清理所有缓存")
        cache.clearAll()
    }

    /**
     * 获取缓存大小
     */
    fun getCacheSize(maxAge: Long = 3_600_000): Int {
        // Counts the entries not older than maxAge; nothing is removed.
        return cache.snapshot().values.count { !it.isExpired(maxAge) }
    }

    /**
     * 清理特定视频的缓存
     * @param vodId 视频ID
     */
    fun clearVodCache(vodId: Int) {
        Log.d(tag, "清理视频 $vodId 的缓存")
        // The version entry is removed first, so a failure in the parse-result cleanup below is
        // only logged and does not undo it.
        cache.removeVersion(vodId)
        // 同时清理该视频的解析结果缓存
        try {
            val vodCacheMgr = app.session.VodCacheManager.getInstance()
            vodCacheMgr.removeVodEntries(vodId)
            Log.d(tag, "已清理视频 $vodId 的解析结果缓存")
        } catch (e: Exception) {
            Log.e(tag, "清理解析结果缓存失败", e)
        }
    }

    /**
     * 当前视频
     */
    val currentVodState: VodBean?
        get() = currentVod

    /**
     * 解析器状态
     */
    val parseStatus: Int
        get() = parseTaskManager.getActiveTaskCount()

    /**
     * 检查是否正在切换
     */
    val isSwitching: Boolean
        get() = switching.get()

    /**
     * 处理错误
     */
    fun onSwitchError(e: Exception, vod: VodBean) {
        Log.e(tag, "视频切换失败: ${e.message}", e)
        // A null exception message becomes a fixed fallback text in the error state.
        stateData.value = PlayerPlaybackError(e.message ?: "未知错误", vod)
    }

    /**
     * 检查是否可播放
     * @param vodId 视频ID
     * @param sourceIndex 源索引
     * @param urlIndex URL索引
     */
    fun isPlayable(vodId: Int, sourceIndex: Int, urlIndex: Int): Boolean {
        return playbackController.matchesSource(vodId, sourceIndex, urlIndex)
    }

    /**
     * 重置播放状态
     */
    fun resetPlayback() {
        Log.d(tag, "重置播放状态")
        // Clears only the current video; the controller and the published state stay as they are.
        currentVod = null
    }

    /**
     * 启动视频解析任务
     */
    fun startParse(vod: VodBean, sourceIdx: Int, urlIdx: Int, playUrl: String? = null) {
        Log.d(tag, "开始解析视频: ${vod.vodName}")
        val listener = cacheStore.createListener()
        // The id is kept so that stopPlayback can cancel this task alone.
        parseTaskId = parseTaskManager.submitTask(vod, sourceIdx, urlIdx, playUrl, listener)
        Log.d(tag, "视频解析任务已启动: $parseTaskId")
    }

    /**
     * 停止当前播放
     */
    fun stopPlayback() {
        Log.d(tag, "停止当前播放")

        // Only the tracked task is cancelled, unlike cancelParse, which cancels all tasks.
        if (parseTaskId.isNotEmpty()) {
            parseTaskManager.cancelTask(parseTaskId)
            parseTaskId = ""
        }

        playbackController.reset()
        // IdleState is published before the player is synced, so observers see it even if the sync
        // below throws.
        stateData.value = IdleState

        // 同时通知播放器停止
        try {
            val stateSync = app.player.sync.PlayerStateSyncManager.getInstance()
            stateSync.syncState(IdleState)
        } catch (e: Exception) {
            Log.e(tag, "通知播放器停止失败", e)
        }
    }

    /**
     * 切换视频（从详情页或推荐页）
     * @param vod 视频信息
     * @param sourceIdx 播放源索引
     * @param urlIdx 播放URL索引
     * @param playUrl 播放URL
     * @param clearAllCache 是否清除所有缓存
     */
    fun switchVod(vod: VodBean, sourceIdx: Int = 0, urlIdx: Int = 0, playUrl: String? = null, clearAllCache: Boolean = false) {
        // A call made while a switch is running returns at once, without changing any state.
        if (switching.get()) {
            Log.w(tag, "正在切换视频中，忽略新的切换请求")
            return
        }

        try {
            // The flag is set inside try so that finally always clears it, even when a step
            // throws.
            switching.set(true)
            Log.d(tag, "开始切换视频: ${vod.vodName} (ID: ${vod.vodId})")

            // 1. 停止当前播放（includes 通知播放器）
            stopPlayback()

            // 2. 清除旧缓存（包括 app.session.VodCacheManager 中的解析结果）
            if (clearAllCache) {
                // The flag clears only this video's version and parse-result entries, through
                // clearVodCache, not the whole cache.
                clearVodCache(vod.vodId)
            }

            // 3. 缓存新视频信息
            cacheVodInfo(vod)

            // 4. 重置播放状态
            resetPlayback()

            // 5. 更新当前视频信息
            currentVod = vod

            // 6. 更新播放控制器状态
            playbackController.updateState(
                vodId = vod.vodId,
                sourceIndex = sourceIdx,
                urlIndex = urlIdx,
                playUrl = "",
                headers = null,
                currentPosition = 0,
                duration = 0,
                vodBean = vod
            )

            // 7. 通知加载状态
            stateData.value = LoadingState

            // 8. 启动解析任务
            startParse(vod, sourceIdx, urlIdx, playUrl)

        } catch (e: Exception) {
            // An exception from any step publishes PlayerPlaybackError instead of LoadingState;
            // steps already done are not undone.
            Log.e(tag, "切换视频失败", e)
            onSwitchError(e, vod)
        } finally {
            switching.set(false)
        }
    }

    /**
     * 缓存视频信息
     */
    fun cacheVodInfo(vod: VodBean) {
        // 确保缓存版本被初始化
        cache.updateVersion(vod.vodId, vod.vodName)
    }

    /**
     * Resolved on first use; startParse creates a new listener from it for each task.
     */
    val cacheStore by lazy {
        app.parse.ParseListener.getInstance()
    }

    /**
     * Also resolved by cancelParse or parseStatus if they are called before any parse.
     */
    val parseTaskManager by lazy {
        app.parse.ParseTaskManager.getInstance()
    }
}
