/*
 * Runs play-address parse requests on a cached thread pool and reports each outcome through the
 * caller's ParseCallback. submitTask first cancels any active task with the same video id, source
 * index and episode index, then records a ParseTaskInfo in activeTasks and queues runTask. runTask
 * hands off to executeTask, which calls EnhancedParser.parsePlayUrl and forwards the listener's
 * results to the callback. activeTasks is shared by caller threads and worker threads: cancelTask
 * removes entries right away, and runTask removes its own entry when it finishes.
 */
package app.parse

import android.util.Log
import app.session.TaskIdFactory
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.jiexi.EnhancedParser
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 解析任务管理器，统一管理播放解析请求
 */
class ParseTaskManager private constructor() {

    private val tag = "ParseTaskManager"

    // 线程池
    private val executor = Executors.newCachedThreadPool()

    // 活动任务Map：taskId -> ParseTaskInfo
    private val activeTasks = ConcurrentHashMap<String, ParseTaskInfo>()

    // 任务状态标记
    private val isShutdown = AtomicBoolean(false)

    /**
     * 解析任务信息
     */
    data class ParseTaskInfo(
        val taskId: String,
        val vodBean: VodBean,
        val sourceIndex: Int,
        val urlIndex: Int,
        val playSessionId: String? = null,
        val startTime: Long,
        val callback: ParseCallback,
        var future: Future<*>? = null,
        val isCancelled: AtomicBoolean = AtomicBoolean(false)
    ) {
        // Measured from the submit time, so time spent waiting in the pool queue counts too.
        val elapsedTime: Long get() = System.currentTimeMillis() - startTime

        // 检查是否超时（超过30秒）
        fun isTimedOut(): Boolean {
            // Example: startTime 1000 and now 31001 gives 30001 ms, which is more than 30000, so
            // this returns true.
            return elapsedTime > 30000
        }
    }

    /**
     * 解析回调接口
     */
    interface ParseCallback {
        /**
         * Reached through the EnhancedParser listener in executeTask; playType is "auto" when the
         * parser uses the two-argument onSuccess.
         */
        fun onParseSuccess(
            taskId: String,
            vodBean: VodBean,
            sourceIndex: Int,
            urlIndex: Int,
            url: String,
            headers: Map<String, String>?,
            playType: String
        )

        /**
         * errorMsg is either the parser's own message, or an exception's message with a fixed
         * fallback text when that message is null.
         */
        fun onParseError(
            taskId: String,
            vodBean: VodBean,
            sourceIndex: Int,
            urlIndex: Int,
            errorMsg: String
        )

        /**
         * cancelTask does not call this itself. It is called only when the worker sees an
         * interrupt, a CancellationException or a set isCancelled flag while handling a failure.
         */
        fun onTaskCancelled(
            taskId: String,
            vodBean: VodBean,
            sourceIndex: Int,
            urlIndex: Int
        )
    }

    companion object {
        /**
         * Volatile, so the double-checked read in getInstance sees a fully built instance without
         * taking the lock.
         */
        @Volatile
        private var instance: ParseTaskManager? = null

        fun getInstance(): ParseTaskManager {
            return instance ?: synchronized(this) {
                instance ?: ParseTaskManager().also {
                    instance = it
                }
            }
        }
    }

    /**
     * 提交播放解析任务
     */
    fun submitTask(
        vodBean: VodBean,
        sourceIndex: Int,
        urlIndex: Int,
        playSessionId: String? = null,
        parseCallback: ParseCallback
    ): String {
        // After shutdown the result is an empty id rather than a real one, and the callback is
        // never invoked.
        if (isShutdown.get()) {
            Log.w(tag, "解析任务管理器已关闭，无法提交新任务")
            return ""
        }

        // Only a task matching this exact vodId, sourceIndex and urlIndex is cancelled next, so
        // other episodes of the same video keep running.
        val taskId =
            TaskIdFactory.newParseTaskId(vodBean.vodId, sourceIndex, urlIndex)

        // 取消该视频其他解析任务
        cancelVideoTasks(vodBean.vodId, sourceIndex, urlIndex)

        val taskInfo = ParseTaskInfo(
            taskId = taskId,
            vodBean = vodBean,
            sourceIndex = sourceIndex,
            urlIndex = urlIndex,
            playSessionId = playSessionId,
            startTime = System.currentTimeMillis(),
            callback = parseCallback
        )

        // 提交任务到线程池
        val future = executor.submit {
            runTask(taskId, taskInfo)
        }

        // The future is stored so that cancelTask can interrupt the worker with cancel(true).
        taskInfo.future = future
        activeTasks[taskId] = taskInfo

        Log.d(tag, "已提交解析任务: $taskId, 当前活跃任务数: ${activeTasks.size}")
        return taskId
    }

    /**
     * 取消指定任务
     */
    fun cancelTask(taskId: String): Boolean {
        // Returns false for an unknown id or for a task whose worker has already removed it.
        val taskInfo = activeTasks[taskId] ?: return false

        // The flag is set before the interrupt, so executeTask and handleTaskError read it as a
        // cancellation rather than a failure.
        taskInfo.isCancelled.set(true)
        taskInfo.future?.cancel(true)
        // runTask's finally block removes the same key again; removing a missing key does nothing.
        activeTasks.remove(taskId)

        Log.d(tag, "已取消解析任务: $taskId")
        return true
    }

    /**
     * 取消指定视频的所有解析任务
     */
    fun cancelVideoTasks(videoId: Int, sourceNumber: Int, urlNumber: Int) {
        // The matches are copied into a list before any are cancelled, so cancelTask's removals do
        // not change the set being looped over.
        val tasksToCancel = activeTasks.values.filter {
            it.vodBean.vodId == videoId && it.sourceIndex == sourceNumber && it.urlIndex == urlNumber
        }

        tasksToCancel.forEach { task ->
            cancelTask(task.taskId)
        }

        Log.d(tag, "已取消视频 $videoId 的 ${tasksToCancel.size} 个解析任务")
    }

    /**
     * 取消所有解析任务
     */
    fun cancelAll() {
        // The current keys are snapshotted; tasks submitted during the loop are not cancelled.
        val taskIds = activeTasks.keys.toList()
        taskIds.forEach { taskId ->
            cancelTask(taskId)
        }
        Log.d(tag, "已取消所有解析任务，共 ${taskIds.size} 个")
    }

    /**
     * 关闭管理器，释放资源
     */
    fun shutdown() {
        // compareAndSet lets only the first call do the shutdown; later calls do nothing.
        if (isShutdown.compareAndSet(false, true)) {
            Log.d(tag, "正在关闭解析任务管理器")
            cancelAll()
            executor.shutdown()
            try {
                // Running workers get up to 5 seconds to finish, then shutdownNow interrupts them.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                executor.shutdownNow()
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown.
                Thread.currentThread().interrupt()
            }
            Log.d(tag, "解析任务管理器已关闭")
        }
    }

    /**
     * 获取活跃任务数量
     */
    fun getActiveTaskCount(): Int = activeTasks.size

    /**
     * 检查任务是否存在
     */
    fun hasTask(taskId: String): Boolean = activeTasks.containsKey(taskId)

    /**
     * 获取指定视频的所有任务
     */
    fun getTasksForVideo(videoId: Int): List<ParseTaskInfo> {
        // Unlike cancelVideoTasks, this matches on vodId alone, across all sources and episodes.
        return activeTasks.values.filter {
            it.vodBean.vodId == videoId
        }
    }

    /**
     * 运行解析任务
     */
    private fun runTask(taskId: String, taskInfo: ParseTaskInfo) {
        try {
            Log.d(tag, "开始执行解析任务: $taskId")
            executeTask(taskInfo)
        } catch (e: CancellationException) {
            Log.d(tag, "解析任务已取消: $taskId")
            notifyCancelled(taskInfo)
        } catch (e: InterruptedException) {
            Log.d(tag, "解析任务已中断: $taskId")
            Thread.currentThread().interrupt()
            notifyCancelled(taskInfo)
        } catch (e: Exception) {
            Log.e(tag, "解析任务执行异常: $taskId", e)
            handleTaskError(taskInfo, e)
        } finally {
            // Runs on success, failure and cancellation alike, so a task that has finished here no
            // longer counts in getActiveTaskCount or hasTask.
            activeTasks.remove(taskId)
        }
    }

    /**
     * 执行解析任务，通过 EnhancedParser 解析播放地址
     */
    private fun executeTask(taskInfo: ParseTaskInfo) {
        val vodBean = taskInfo.vodBean
        val sourceIndex = taskInfo.sourceIndex
        val urlIndex = taskInfo.urlIndex

        Log.d(tag, "执行解析任务: ${taskInfo.taskId}, 视频: ${vodBean.vodName}")

        // A task cancelled before it starts returns here with no callback at all.
        if (taskInfo.isCancelled.get()) {
            Log.d(tag, "解析任务已被取消: ${taskInfo.taskId}")
            return
        }

        try {
            // An out-of-range sourceIndex throws IndexOutOfBoundsException, which the catch below
            // turns into onParseError unless the task was cancelled.
            val playFrom: PlayFromBean = vodBean.playFromList[sourceIndex]
            val listener = object : EnhancedParser.ParseListener {
                override fun onSuccess(url: String, headers: Map<String, String>?) {
                    // Forwards to the three-argument overload with "auto" as the play type.
                    onSuccess(url, headers, "auto")
                }

                override fun onSuccess(url: String, headers: Map<String, String>?, playType: String) {
                    Log.d(tag, "解析成功: $url")
                    taskInfo.callback.onParseSuccess(
                        taskInfo.taskId,
                        vodBean,
                        taskInfo.sourceIndex,
                        taskInfo.urlIndex,
                        url,
                        headers,
                        playType
                    )
                }

                override fun onError(errorMsg: String) {
                    Log.e(tag, "解析错误: $errorMsg")
                    taskInfo.callback.onParseError(
                        taskInfo.taskId,
                        vodBean,
                        taskInfo.sourceIndex,
                        taskInfo.urlIndex,
                        errorMsg
                    )
                }

                // State changes are only logged and are not passed to the callback.
                override fun onStateChanged(state: Int, message: String) {
                    Log.d(tag, "解析状态变更: $state - $message")
                }
            }

            // 注意参数顺序：先剧集索引，再播放源索引
            EnhancedParser.parsePlayUrl(vodBean, playFrom, urlIndex, sourceIndex, taskInfo.playSessionId, listener)
        } catch (e: Exception) {
            // An exception thrown after a cancel or an interrupt is reported as a cancellation
            // rather than an error.
            if (e !is InterruptedException && !taskInfo.isCancelled.get() && !Thread.currentThread().isInterrupted) {
                Log.e(tag, "解析任务执行失败: ${taskInfo.taskId}", e)
                handleTaskError(taskInfo, e)
            } else {
                Log.d(tag, "解析任务被取消或中断: ${taskInfo.taskId}")
                notifyCancelled(taskInfo)
            }
        }
    }

    /**
     * 通知任务取消
     */
    private fun notifyCancelled(taskInfo: ParseTaskInfo) {
        taskInfo.callback.onTaskCancelled(
            taskInfo.taskId,
            taskInfo.vodBean,
            taskInfo.sourceIndex,
            taskInfo.urlIndex
        )
    }

    /**
     * 处理任务错误
     */
    private fun handleTaskError(taskInfo: ParseTaskInfo, e: Exception) {
        // The flags are checked again here because runTask can also call this directly; a
        // cancelled or interrupted task gets onTaskCancelled instead.
        if (!taskInfo.isCancelled.get() && !Thread.currentThread().isInterrupted) {
            Log.e(tag, "解析任务失败: ${taskInfo.taskId}", e)
            taskInfo.callback.onParseError(
                taskInfo.taskId,
                taskInfo.vodBean,
                taskInfo.sourceIndex,
                taskInfo.urlIndex,
                e.message ?: "解析失败"
            )
        } else {
            notifyCancelled(taskInfo)
        }
    }

    /**
     * 模拟解析过程
     */
    private fun simulateParse(taskInfo: ParseTaskInfo) {
        // Sleeps one second, then reports success with an .m3u8 address built from the ids and the
        // play type "m3u8"; for example, vodId 12, source 0 and episode 3 give a name ending in
        // video_12_0_3.m3u8.
        val vodBean = taskInfo.vodBean

        // 模拟网络延迟
        Thread.sleep(1000)

        // A flag set during the sleep ends the task with no callback; an interrupt from
        // cancel(true) makes sleep throw InterruptedException instead.
        if (taskInfo.isCancelled.get()) {
            Log.d(tag, "解析任务在模拟执行中被取消: ${taskInfo.taskId}")
            return
        }

        // 模拟解析成功
        val mockUrl = "http://example.com/video_${vodBean.vodId}_${taskInfo.sourceIndex}_${taskInfo.urlIndex}.m3u8"
        val mockHeaders = mapOf("User-Agent" to "Mozilla/5.0")

        taskInfo.callback.onParseSuccess(
            taskInfo.taskId,
            vodBean,
            taskInfo.sourceIndex,
            taskInfo.urlIndex,
            mockUrl,
            mockHeaders,
            "m3u8"
        )
    }
}
