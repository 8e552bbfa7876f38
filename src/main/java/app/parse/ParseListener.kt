/*
 * Turns the outcomes of parse tasks into player state changes. A lazily created singleton hands
 * out ParseCallback objects. The base listener checks each result with PlaybackValidator and
 * against the source PlayerStateManager reports as current. It then pushes a prepared, error or
 * idle state to VideoPlaybackManager and caches successful results through VodCacheManager. The
 * retry and timeout listeners build a fresh base listener for each callback and delegate to it,
 * the retry one first resubmitting retryable errors to ParseTaskManager after a delay.
 */
package app.parse

import android.util.Log
import app.parse.ParseTaskManager.ParseCallback
import app.player.IdleState
import app.player.LoadingState
import app.player.PlayerPlaybackPrepared
import app.player.PlayerPlaybackError
import app.player.PlayerStateManager
import app.player.VideoPlaybackManager
import app.session.PlaybackValidator
import app.session.VodCacheManager
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.jiexi.EnhancedParser
import java.util.HashMap

class ParseListener {
    /**
     * Resolved lazily on the first callback, and used only to ask whether an outcome's vodId,
     * sourceIndex and urlIndex still match the current source, so late results for a video the
     * user has left can be dropped.
     */
    private val stateStore: PlayerStateManager by lazy { PlayerStateManager.getOrCreateInstance() }
    /**
     * Every state transition in this class is sent here, and onTaskCancelled also reads the
     * current playback state from it.
     */
    private val resultCache: VideoPlaybackManager by lazy { VideoPlaybackManager.instance }
    private val TAG = "EnhancedParseListener"

    companion object {
        @Volatile
        private var instance: ParseListener? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two racing threads from each creating one.
         */
        fun getInstance(): ParseListener {
            return instance ?: synchronized(this) {
                instance ?: ParseListener().also { instance = it }
            }
        }
    }

    /**
     * 缓存解析结果
     */
    private fun cacheParseResult(
        vodBean: VodBean,
        sourceIndex: Int,
        urlIndex: Int,
        playUrl: String,
        headers: Map<String, String>?,
        playType: String
    ) {
        // Any exception from caching is logged and swallowed, so a cache failure cannot undo or
        // interrupt a success already delivered to the player.
        try {
            val cacheManager = VodCacheManager.getInstance()
            // Headers are copied into a new HashMap, and a null headers map becomes an empty map
            // rather than null.
            val headersHashMap = HashMap<String, String>()
            // 复制原有的请求头
            headers?.let { headersHashMap.putAll(it) }
            cacheManager.cacheParseResultWithType(
                vodBean.vodId,
                sourceIndex,
                urlIndex,
                playUrl,
                headersHashMap,
                playType
            )
            Log.d(TAG, "已缓存解析结果: ${vodBean.vodName}")
        } catch (e: Exception) {
            Log.e(TAG, "缓存解析结果失败", e)
        }
    }

    /**
     * 创建基础的解析回调监听器
     */
    fun createListener(): ParseCallback {
        // The returned object holds no state of its own and shares the singleton's state store and
        // result cache, so the wrappers below can safely create a new one for every callback.
        return object : ParseCallback {
            override fun onParseSuccess(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int,
                playUrl: String,
                headers: Map<String, String>?,
                playType: String
            ) {
                Log.d(TAG, "解析成功: $taskId, 视频: ${vodBean.vodName}, URL: $playUrl")

                // 验证解析结果
                val validation = PlaybackValidator.validateVideoPlayback(
                    vodBean, playUrl, sourceIndex, urlIndex
                )
                // An invalid result is routed through this same listener's onParseError, so it
                // still passes the current-video check before any error state is shown.
                if (!validation.isValid) {
                    Log.w(TAG, "解析结果验证失败: ${validation.message}")
                    onParseError(taskId, vodBean, sourceIndex, urlIndex,
                        validation.message)
                    return
                }

                // 验证是否仍然是当前视频
                val isCurrentVideo = stateStore.matchesSource(
                    vodBean.vodId, sourceIndex, urlIndex)
                // A stale success is handed to onTaskCancelled, which repeats the same check and
                // returns without touching state; for example, a result for urlIndex 2 arriving
                // after the user switched to urlIndex 3 is ignored.
                if (!isCurrentVideo) {
                    Log.w(TAG, "解析结果不是当前视频，忽略: $taskId")
                    onTaskCancelled(taskId, vodBean, sourceIndex, urlIndex)
                    return
                }

                val prepared = PlayerPlaybackPrepared(
                    vodBean = vodBean,
                    playUrl = playUrl,
                    sourceIndex = sourceIndex,
                    urlIndex = urlIndex,
                    headers = headers,
                    playType = playType
                )
                // State is published before caching, so the player does not wait on cache work.
                resultCache.onStateChanged(prepared)

                // 缓存解析结果
                cacheParseResult(
                    vodBean = vodBean,
                    sourceIndex = sourceIndex,
                    urlIndex = urlIndex,
                    playUrl = playUrl,
                    headers = headers,
                    playType = playType
                )

                Log.d(TAG, "解析成功处理完成: $taskId")
            }

            override fun onParseError(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int,
                errorMessage: String
            ) {
                Log.e(TAG, "解析失败: $taskId, 错误: $errorMessage")

                // 验证是否仍然是当前视频
                val isCurrentVideo = stateStore.matchesSource(
                    vodBean.vodId, sourceIndex, urlIndex)
                // Errors for a superseded source are dropped so they cannot overwrite the state of
                // the video now loading.
                if (!isCurrentVideo) {
                    Log.w(TAG, "解析错误不是当前视频，忽略: $taskId")
                    return
                }

                val error = PlayerPlaybackError(errorMessage, vodBean)
                resultCache.onStateChanged(error)
                Log.d(TAG, "解析错误处理完成: $taskId")
            }

            override fun onTaskCancelled(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int
            ) {
                Log.d(TAG, "解析任务被取消: $taskId")

                // 验证是否仍然是当前视频
                val isCurrentVideo = stateStore.matchesSource(
                    vodBean.vodId, sourceIndex, urlIndex)
                if (!isCurrentVideo) {
                    Log.w(TAG, "解析取消不是当前视频，忽略: $taskId")
                    return
                }

                val currentState = resultCache.playbackState
                // Only a Loading state is reset to Idle; if playback has already reached a
                // prepared or error state, the cancellation leaves it unchanged.
                if (currentState is LoadingState) {
                    // 如果仍然是加载状态，恢复到空闲状态
                    resultCache.onStateChanged(IdleState)
                }
                Log.d(TAG, "解析取消处理完成: $taskId")
            }
        }
    }

    /**
     * 创建带重试的解析回调监听器
     */
    fun createRetryListener(
        maxRetries: Int = 4,
        delayMs: Long = 1000
    ): ParseCallback {
        return object : ParseCallback {
            /**
             * The counter belongs to this one callback object, which is resubmitted as its own
             * parseCallback on each retry, so it counts across attempts; success, cancellation and
             * final failure reset it to 0.
             */
            private var retryCount = 0

            override fun onParseSuccess(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int,
                playUrl: String,
                headers: Map<String, String>?,
                playType: String
            ) {
                Log.d(TAG, "解析成功(重试模式): $taskId, 重试次数: $retryCount")
                retryCount = 0 // 重置重试计数
                // Delegating to a fresh base listener keeps validation, the current-video check
                // and caching identical to the non-retry path.
                createListener().onParseSuccess(
                    taskId, vodBean, sourceIndex, urlIndex, playUrl, headers, playType)
            }

            override fun onParseError(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int,
                errorMessage: String
            ) {
                Log.w(TAG, "解析失败(重试模式): $taskId, 重试次数: $retryCount, 错误: $errorMessage")

                // 验证是否仍然是当前视频
                val isCurrentVideo = stateStore.matchesSource(
                    vodBean.vodId, sourceIndex, urlIndex)
                // A stale error neither retries nor reaches the base listener, and the counter is
                // left unchanged.
                if (!isCurrentVideo) {
                    Log.w(TAG, "解析错误不是当前视频，忽略重试: $taskId")
                    return
                }

                // With the default maxRetries of 4, errors one to four raise retryCount from 0 to
                // 4 and each schedules a retry, so a fifth error falls through to final failure. A
                // message that EnhancedParser does not class as retryable goes straight to final
                // failure.
                if (retryCount < maxRetries && EnhancedParser.isRetryableResolveError(errorMessage)) {
                    retryCount++
                    Log.d(TAG, "准备重试解析: $taskId, 第 $retryCount 次重试")

                    // 创建重试任务
                    val retryThread = Thread {
                        try {
                            // After sleeping, the current-video check runs again because the user
                            // may have switched source during the delay.
                            Thread.sleep(delayMs)

                            // 再次验证是否仍然是当前视频
                            val stillCurrentVideo = stateStore.matchesSource(
                                vodBean.vodId, sourceIndex, urlIndex)
                            if (stillCurrentVideo) {
                                // 重试解析
                                ParseTaskManager.getInstance().submitTask(
                                    vodBean = vodBean,
                                    sourceIndex = sourceIndex,
                                    urlIndex = urlIndex,
                                    parseCallback = this
                                )
                            } else {
                                Log.w(TAG, "重试时视频已切换，取消重试: $taskId")
                            }
                        } catch (e: InterruptedException) {
                            Log.w(TAG, "重试延迟被中断: $taskId")
                            // The interrupt flag is restored after catching, and this retry is
                            // abandoned without submitting a task.
                            Thread.currentThread().interrupt()
                        }
                    }
                    retryThread.start()
                } else {
                    Log.e(TAG, "解析失败，已达到最大重试次数: $taskId")
                    // The counter is reset before delegating so a later round of this callback
                    // starts again from zero.
                    retryCount = 0
                    createListener().onParseError(
                        taskId, vodBean, sourceIndex, urlIndex, errorMessage)
                }
            }

            override fun onTaskCancelled(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int
            ) {
                Log.d(TAG, "解析任务被取消(重试模式): $taskId")
                retryCount = 0
                // Cancellation does not retry; the counter is cleared and the base listener
                // decides whether to return to Idle.
                createListener().onTaskCancelled(taskId, vodBean, sourceIndex, urlIndex)
            }
        }
    }

    /**
     * 创建带超时的解析回调监听器
     */
    fun createTimeoutListener(timeoutMs: Long = 30000): ParseCallback {
        return object : ParseCallback {
            /**
             * The start time is fixed when the listener is created, not when the task begins, so
             * measured durations include any time before the task is submitted.
             */
            private val startTime = System.currentTimeMillis()

            override fun onParseSuccess(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int,
                playUrl: String,
                headers: Map<String, String>?,
                playType: String
            ) {
                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "解析成功(超时检查): $taskId, 耗时: ${duration}ms")

                // Exceeding timeoutMs only logs a warning: a success after 31000 ms with the
                // default of 30000 is still delivered to the player normally.
                if (duration > timeoutMs) {
                    Log.w(TAG, "解析成功但已超时: $taskId, 耗时: ${duration}ms")
                }

                createListener().onParseSuccess(
                    taskId, vodBean, sourceIndex, urlIndex, playUrl, headers, playType)
            }

            override fun onParseError(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int,
                errorMessage: String
            ) {
                val duration = System.currentTimeMillis() - startTime
                Log.e(TAG, "解析失败(超时检查): $taskId, 耗时: ${duration}ms, 错误: $errorMessage")

                if (duration > timeoutMs) {
                    Log.w(TAG, "解析失败且已超时: $taskId")
                }
                // Error handling is left entirely to the base listener, including its
                // current-video check.
                createListener().onParseError(
                    taskId, vodBean, sourceIndex, urlIndex, errorMessage)
            }

            override fun onTaskCancelled(
                taskId: String,
                vodBean: VodBean,
                sourceIndex: Int,
                urlIndex: Int
            ) {
                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "解析取消(超时检查): $taskId, 耗时: ${duration}ms")
                // Cancellation is only timed and logged here before being passed through
                // unchanged.
                createListener().onTaskCancelled(taskId, vodBean, sourceIndex, urlIndex)
            }
        }
    }
}
