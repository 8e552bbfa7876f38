/*
 * Exposes download tasks from DownloadTaskQueryUseCase as StateFlows and LiveData, and passes
 * pause, resume, cancel, refresh and add actions on to the control and add use cases. Every
 * derived list (TV/movie groups, completed, active) is built from the single shared allTasks flow,
 * so all views see the same snapshot. Completion notifications work only after
 * initNotificationService has run: it creates the service, opens preferences, reloads the IDs
 * already notified and then collects allTasks with DownloadTaskCollector. Removals first publish
 * the affected IDs through removingIds, run the cancel on the IO dispatcher, and then return to
 * the main thread. Most actions catch and log their own exceptions; the two refresh methods and
 * addTaskWithoutStarting rethrow them.
 */
package download.presentation.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.download.usecase.AddDownloadTaskUseCase
import app.download.usecase.ControlDownloadTaskUseCase
import app.download.usecase.DownloadTaskQueryUseCase
import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.download.service.DownloadNotificationService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载管理ViewModel
 * 负责下载任务的UI状态管理和业务逻辑协调
 */
class DownloadViewModel(
    private val addDownloadTaskUseCase: AddDownloadTaskUseCase,
    private val controlDownloadTaskUseCase: ControlDownloadTaskUseCase,
    private val getDownloadTasksUseCase: DownloadTaskQueryUseCase
) : ViewModel() {

    /**
     * The notified task IDs are stored as one comma-joined string under NOTIFIED_KEY in a private
     * preferences file named PREFS_NAME.
     */
    companion object {
        private const val PREFS_NAME = "download_notifications"
        private const val NOTIFIED_KEY = "notified_completed_tasks"
    }

    internal val TAG = "DownloadViewModel"
    /**
     * Stays null until initNotificationService runs, so dismissNotifications does nothing before
     * that.
     */
    internal var notificationService: DownloadNotificationService? = null
    /**
     * Stays null until initNotificationService runs; until then the safe calls skip all
     * persistence, and only the in-memory notifiedTaskIds changes.
     */
    private var prefs: SharedPreferences? = null

    /**
     * 已发送完成通知的任务ID集合
     */
    internal val notifiedTaskIds = mutableSetOf<String>()

    /**
     * 所有下载任务
     */
    val allTasks: StateFlow<List<DownloadTask>> = getDownloadTasksUseCase.observeAllTasks()
        .catch { e ->
            Log.e(TAG, "获取下载任务失败", e)
            // After an upstream failure the StateFlow holds an empty list and the source is not
            // retried. It restarts only when sharing restarts, which needs all subscribers to be
            // gone for more than 5 s.
            emit(emptyList())
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * 按电视剧分组的任务
     * 分组规则：根据任务标题解析电视剧名、集数
     */
    val episodeGroups: StateFlow<List<DownloadEpisodeGroup>> = allTasks
        .map { tasks ->
            val parsed = tasks.map { t ->
                t to cn.zentetra.vod.parser.TitleEpisodeParser.parse(t.title)
            }

            // Each movie becomes its own group, keyed by the raw task id, with that task as the
            // only episode.
            val movies = parsed
                .filter { (_, p) -> p.isMovie }
                .map { (t, p) ->
                    DownloadEpisodeGroup(
                        groupKey = t.id,
                        isMovie = true,
                        showTitle = t.title,
                        groupTitle = "影片",
                        coverUrl = t.coverUrl,
                        episodes = listOf(t)
                    )
                }

            // Only TV-series titles with a non-blank show name are grouped. A task that parses as
            // neither movie nor series, or as a series with a blank show name, appears in no
            // group. Grouping uses the trimmed name, so "Foo " and "Foo" share one group. Episodes
            // sort by parsed number, with a missing number treated as 1, and ties fall back to
            // rawTitle. For example, numbers 3, null and 1 order as the two "1"s (by rawTitle) and
            // then 3. The title is parsed again on every comparison.
            val tv = parsed
                .filter { (_, p) -> p.isTvSeries && p.showTitle.isNotBlank() }
                .groupBy { (_, p) -> p.showTitle.trim() }
                .map { (showTitle, group) ->
                    val eps = group.map { it.first }.sortedWith(
                        compareBy<DownloadTask> { cn.zentetra.vod.parser.TitleEpisodeParser.parse(it.title).episode ?: 1 }
                            .thenBy { cn.zentetra.vod.parser.TitleEpisodeParser.parse(it.title).rawTitle }
                    )
                    // The "tv_" prefix sets these keys apart from movie groups, which use bare
                    // task ids. The cover comes from the first episode after sorting. The result
                    // lists TV groups sorted by show title, followed by movies in allTasks order.
                    DownloadEpisodeGroup(
                        groupKey = "tv_$showTitle",
                        isMovie = false,
                        showTitle = showTitle,
                        groupTitle = "选集",
                        coverUrl = eps.firstOrNull()?.coverUrl,
                        episodes = eps
                    )
                }
                .sortedBy { it.showTitle }

            (tv + movies)
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * 已完成的任务
     */
    val completedTasks: StateFlow<List<DownloadTask>> = allTasks
        .map { tasks -> tasks.filter { it.isComplete } }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * 活跃的下载任务（排队、准备、下载中或已暂停）
     */
    val downloadingFlow: StateFlow<List<DownloadTask>> = ActiveTaskFlow(allTasks, this)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * LiveData版本
     */
    val completedTasksLive = completedTasks.asLiveData()
    /**
     * asLiveData collects the StateFlow only while the LiveData has active observers.
     */
    val downloadingLive = downloadingFlow.asLiveData()
    // 与 downloadingFlow 等价的别名
    val downloadingTasksFlow: StateFlow<List<DownloadTask>> = downloadingFlow
    /**
     * Observes the same StateFlow instance as downloadingLive, so both LiveData objects carry
     * identical values.
     */
    val downloadingTasksLive = downloadingTasksFlow.asLiveData()

    /**
     * UI 移除中的任务ID集合
     */
    internal val removingTaskIds = mutableSetOf<String>()
    /**
     * Receives a fresh List copy of removingTaskIds on each change. Writes go through value, which
     * must be set on the main thread, so the removal methods must be called from the main thread.
     */
    internal val _removingIdsState = MutableLiveData<List<String>>(emptyList())
    val removingIds: LiveData<List<String>> = _removingIdsState

    /**
     * 根据任务ID获取单个任务流
     */
    fun getTask(taskId: String): StateFlow<DownloadTask?> {
        // Each call builds a new StateFlow in viewModelScope and nothing is cached, so callers
        // should keep the returned flow rather than call this again. Its initial value is null.
        return getDownloadTasksUseCase.observeTask(taskId)
            .catch { e ->
                Log.e(TAG, "获取单个任务失败: $taskId", e)
                // A failure also yields null, so null can mean "not loaded yet", "not found" or
                // "failed".
                emit(null)
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = null
            )
    }

    /**
     * 初始化通知服务并开始监听任务变化
     */
    fun initNotificationService(context: Context) {
        // Calling this again replaces the service and starts an additional collector on allTasks;
        // the restored IDs merge into the existing set.
        notificationService = DownloadNotificationService(context)
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 恢复已通知任务记录
        restoreNotifiedTasks()

        // 开始监听任务变化并发送通知
        viewModelScope.launch {
            // This collector keeps allTasks subscribed for as long as viewModelScope lives, so the
            // 5 s WhileSubscribed timeout never stops the upstream once this has started.
            // Downloading, paused and failed tasks refresh their notification; a completed one
            // notifies once.
            allTasks.collect(DownloadTaskCollector(this@DownloadViewModel))
        }
    }

    /**
     * 恢复已通知的任务记录
     */
    private fun restoreNotifiedTasks() {
        try {
            // The string is the comma-joined form written by persistNotifiedTasksStatic. Empty
            // pieces are dropped, so "a,,b" restores as {a, b}.
            val savedTasks = prefs?.getString(NOTIFIED_KEY, "") ?: ""
            if (savedTasks.isNotEmpty()) {
                val taskIds = savedTasks.split(",").filter { it.isNotEmpty() }
                notifiedTaskIds.addAll(taskIds)
                Log.d(TAG, "加载已通知任务记录: ${taskIds.size}个任务")
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载已通知任务记录失败", e)
        }
    }

    /**
     * 暂停下载任务
     * @param taskId 任务ID
     */
    fun pauseTask(taskId: String) {
        // Fire-and-forget: the call returns at once, and a failure is only logged.
        viewModelScope.launch {
            try {
                Log.d(TAG, "暂停下载任务: $taskId")
                controlDownloadTaskUseCase.pauseTask(taskId)
            } catch (e: Exception) {
                Log.e(TAG, "暂停下载任务失败: $taskId", e)
            }
        }
    }

    /**
     * 刷新已下载任务列表
     */
    suspend fun refreshDownloadedTasks() {
        // The use case refresh runs, and the caller resumes 300 ms after it returns. Any
        // exception, including cancellation, is logged and rethrown to the caller.
        try {
            Log.d(TAG, "刷新已下载任务列表")
            controlDownloadTaskUseCase.refreshTasksStatus()
            delay(300)
        } catch (e: Exception) {
            Log.e(TAG, "刷新已下载任务列表失败", e)
            throw e
        }
    }

    /**
     * 刷新下载中任务列表
     */
    suspend fun refreshDownloadingTasks() {
        // Same steps as refreshDownloadedTasks: the same use-case call followed by the same 300 ms
        // wait.
        try {
            Log.d(TAG, "刷新下载中任务列表")
            controlDownloadTaskUseCase.refreshTasksStatus()
            delay(300)
        } catch (e: Exception) {
            Log.e(TAG, "刷新下载中任务列表失败", e)
            throw e
        }
    }

    /**
     * 删除下载任务
     * @param taskId 任务ID
     */
    fun removeTask(taskId: String) {
        // Unlike removeTaskWithUIUpdate, this leaves removingIds untouched.
        viewModelScope.launch {
            try {
                Log.d(TAG, "删除下载任务: $taskId")
                controlDownloadTaskUseCase.cancelTask(taskId)
            } catch (e: Exception) {
                Log.e(TAG, "删除下载任务失败: $taskId", e)
            }
        }
    }

    /**
     * 删除下载任务并更新UI
     * 先将 taskId 标记为 removing，随后执行实际删除，结束后清除标记
     * @param taskId 任务ID
     */
    fun removeTaskWithUIUpdate(taskId: String) {
        // 立即标记为移除中
        removingTaskIds.add(taskId)
        // Publishes a copy of the set so observers receive a new list instance rather than the
        // mutable set.
        _removingIdsState.value = removingTaskIds.toList()

        // Runs on IO. The finally block runs after success, failure or cancellation, so the ID is
        // always handed to removeTaskCoroutine on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始执行实际删除操作: $taskId")
                controlDownloadTaskUseCase.cancelTask(taskId)
                Log.d(TAG, "删除下载任务成功: $taskId")
            } catch (e: Exception) {
                Log.e(TAG, "删除下载任务失败: $taskId", e)
            } finally {
                // 回到主线程清除移除中标记
                withContext(Dispatchers.Main) { removeTaskCoroutine(taskId) }
            }
        }
    }

    /**
     * 批量删除下载任务
     * 将一组 taskIds 标记为移除中，随后逐个取消下载，结束后清除标记
     */
    fun removeTasksWithUIUpdate(taskIds: List<String>) {
        // An empty list returns early: no state change and no coroutine.
        if (taskIds.isEmpty()) return
        removingTaskIds.addAll(taskIds)
        _removingIdsState.value = removingTaskIds.toList()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始执行批量删除操作，共 ${taskIds.size} 个任务")
                // Each cancel has its own try, so one failing ID does not stop the rest from being
                // cancelled.
                taskIds.forEach { tid ->
                    try {
                        controlDownloadTaskUseCase.cancelTask(tid)
                        Log.d(TAG, "删除下载任务成功: $tid")
                    } catch (e: Exception) {
                        Log.e(TAG, "删除下载任务失败: $tid", e)
                    }
                }
            } finally {
                // Passes the whole original list, including IDs whose cancel failed.
                withContext(Dispatchers.Main) { removeTasksCoroutine(taskIds) }
            }
        }
    }

    /**
     * 持久化已通知任务记录
     */
    internal fun persistNotifiedTasksStatic() {
        try {
            // Joined with commas to match the split in restoreNotifiedTasks. apply() writes
            // asynchronously.
            val taskIds = notifiedTaskIds.joinToString(",")
            prefs?.edit()?.putString(NOTIFIED_KEY, taskIds)?.apply()
            Log.d(TAG, "保存已通知任务记录: ${notifiedTaskIds.size}个任务")
        } catch (e: Exception) {
            Log.e(TAG, "保存已通知任务记录失败", e)
        }
    }

    /**
     * 启动下载任务
     * @param taskId 任务ID
     */
    fun startTask(taskId: String) {
        // Starting a task reuses the resume path of the control use case.
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始下载任务: $taskId")
                controlDownloadTaskUseCase.resumeTask(taskId)
            } catch (e: Exception) {
                Log.e(TAG, "开始下载任务失败: $taskId", e)
            }
        }
    }

    /**
     * 添加新的下载任务并立即启动
     * @param url 下载链接
     * @param title 任务标题
     * @param coverUrl 封面URL（可选）
     * @param refererUrl Referer URL（可选）
     * @param autoStart 是否自动开始下载
     */
    fun addAndStartTask(
        url: String,
        title: String,
        coverUrl: String? = null,
        refererUrl: String? = null,
        autoStart: Boolean = true
    ) {
        viewModelScope.launch {
            try {
                Log.d(TAG, "添加并开始下载任务: $url")
                val task = addDownloadTaskUseCase.addTask(url, title, coverUrl, refererUrl, autoStart)
                // resumeTask is called whatever autoStart was, so the task is resumed even when
                // autoStart is false.
                controlDownloadTaskUseCase.resumeTask(task.id)
            } catch (e: Exception) {
                Log.e(TAG, "添加并开始下载任务失败: $url", e)
            }
        }
    }

    /**
     * 添加新的下载任务（异步）
     * @param url 下载链接
     * @param title 任务标题
     * @param coverUrl 封面URL（可选）
     * @param refererUrl Referer URL（可选）
     * @param autoStart 是否自动开始下载
     * @return 任务ID，添加失败时为 null
     */
    suspend fun addTask(
        url: String,
        title: String,
        coverUrl: String? = null,
        refererUrl: String? = null,
        autoStart: Boolean = true
    ): String? {
        // Stays null if adding fails, which is the only failure signal for the caller; the
        // exception is not rethrown.
        var taskId: String? = null
        try {
            val task = addDownloadTaskUseCase.addTask(url, title, coverUrl, refererUrl, autoStart)
            taskId = task.id
            Log.d(TAG, "添加下载任务成功: $taskId")
        } catch (e: Exception) {
            Log.e(TAG, "添加下载任务失败", e)
        }
        return taskId
    }

    /**
     * 添加任务时保持暂停状态
     * @param url 下载链接
     * @param title 任务标题
     * @param coverUrl 封面URL（可选）
     * @param autoStart 是否自动开始下载
     * @return 任务ID
     */
    suspend fun addTaskWithoutStarting(
        url: String,
        title: String,
        coverUrl: String? = null,
        autoStart: Boolean = true
    ): String {
        return try {
            Log.d(TAG, "添加暂停状态下载任务: $url")
            // No referer is passed. After the add, pauseTask runs whatever autoStart was, so the
            // task ends up paused. A failure in either the add or the pause is logged and
            // rethrown.
            val task = addDownloadTaskUseCase.addTask(url, title, coverUrl, null, autoStart)
            
            // 确保任务保持暂停状态
            controlDownloadTaskUseCase.pauseTask(task.id)
            Log.d(TAG, "已添加暂停状态下载任务: ${task.id}")
            task.id
        } catch (e: Exception) {
            Log.e(TAG, "添加暂停状态下载任务失败", e)
            throw e
        }
    }

    /**
     * 清除所有通知
     */
    fun dismissNotifications() {
        // Safe call: this is a no-op before initNotificationService.
        notificationService?.cancelAll()
    }

    /**
     * 清空所有下载任务
     */
    fun clearAllTasks() {
        viewModelScope.launch {
            try {
                Log.d(TAG, "清空所有下载任务")
                controlDownloadTaskUseCase.pauseAllTasks()
            } catch (e: Exception) {
                Log.e(TAG, "清空所有下载任务失败", e)
            }
        }
    }

    /**
     * 清理已通知任务记录
     */
    fun clearNotifiedRecords() {
        // The set is emptied even when prefs is null; in that case nothing is removed from
        // storage.
        notifiedTaskIds.clear()
        prefs?.edit()?.remove(NOTIFIED_KEY)?.apply()
        Log.d(TAG, "清理已通知任务记录")
    }

    /**
     * 获取当前任务列表（同步）
     */
    suspend fun getAllTasksSync(): List<DownloadTask> {
        // A failure returns an empty list, which looks the same to the caller as having no tasks.
        return try {
            getDownloadTasksUseCase.getTasks()
        } catch (e: Exception) {
            Log.e(TAG, "获取任务列表失败", e)
            emptyList()
        }
    }

    /**
     * 获取下载的文件
     * @param taskId 任务ID
     * @return 下载的文件，如果不存在则返回null
     */
    suspend fun getDownloadFile(taskId: String): File? {
        // Returns null both when the use case finds no file and when it throws.
        return try {
            getDownloadTasksUseCase.getDownloadedFile(taskId)
        } catch (e: Exception) {
            Log.e(TAG, "获取下载文件失败: $taskId", e)
            null
        }
    }
}
