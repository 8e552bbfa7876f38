/*
 * Keeps download tasks and their segments in a database and runs their downloads as coroutines.
 * Public calls add, resume, pause or remove task rows and then call syncTasks, which starts a
 * StartTaskJob for queued tasks up to a concurrency limit and keeps each job in runningJobs under
 * its task id. A job may first fetch a fresh address from the backend parser, then collects the
 * downloader's states into a collector that writes them back. On cancellation it records a pause,
 * and on failure an error or a second attempt. Observers get entity flows mapped to model objects
 * by small Flow wrappers.
 */
package app.download

import android.util.Log
import app.download.mapper.SegmentMapper
import app.download.mapper.TaskMapper
import cn.zentetra.vod.download.model.DownloadSegment
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import download.entity.DownloadSegmentEntity
import download.entity.DownloadTaskEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import android.content.SharedPreferences
import app.download.core.M3U8Downloader
import app.download.pauseTask as pauseTaskState
import cn.zentetra.vod.App
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.jiexi.EnhancedParser
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import download.dao.SegmentDao
import download.dao.TaskDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class DownloadRepositoryImpl : DownloadRepository {

    internal val TAG = "DownloadRepository"

    private val database by lazy { DatabaseProvider() }
    /**
     * Read through the lazy database on every access, so callers always get the provider's current
     * DAO.
     */
    private val taskRows: TaskDao get() = database.getTaskDao()
    internal val segmentDao: SegmentDao get() = database.getSegmentDao()
    private val prefs by lazy { TaskPrefs(TaskPrefsFactory()) }
    private val downloader by lazy { M3U8Downloader(App.get()) }
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failing download from cancelling the others launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Task id -> its download job. syncTasks counts the entries to enforce the concurrency limit,
     * and every stop path removes the entry before cancelling the job.
     */
    private val runningJobs = ConcurrentHashMap<String, Job>()
    /**
     * Serializes syncTasks so two callers cannot both see the same free slots and start the same
     * queued task twice.
     */
    private val syncLock = Mutex()

    /** Bytes and time of the last progress sample of each running task, for its speed. */
    internal val lastSampleBytes = ConcurrentHashMap<String, Pair<Long, Long>>()

    /** The record of started tasks (kept in the "download_tasks" preferences): id -> start time. */
    class TaskPrefs(private val prefs: SharedPreferences) {
        // apply() writes asynchronously, so a contains() right after sees the change in memory but
        // the file may lag.
        fun put(taskId: String) = prefs.edit().putLong(taskId, System.currentTimeMillis()).apply()
        fun remove(taskId: String) = prefs.edit().remove(taskId).apply()
        fun contains(taskId: String) = prefs.contains(taskId)
    }

    internal fun getPrefs(): TaskPrefs = prefs

    /**
     * Adding an already known URL returns the existing task. The id is the MD5 of the URL, so
     * equal URLs also map to the same id.
     */
    override suspend fun addTask(url: String, title: String, posterUrl: String?, groupTitle: String?): DownloadTask {
        taskRows.findByUrl(url)?.let { return TaskMapper.toTask(it) }
        val task = DownloadTask(id = md5Hex(url), url = url, title = title, groupTitle = groupTitle, posterUrl = posterUrl)
        taskRows.insert(TaskMapper.toEntity(task))
        return task
    }

    /**
     * The running job is cancelled and awaited before the rows are replaced, so it cannot write
     * progress over the new segment list. Old segments are deleted rather than merged.
     */
    override suspend fun saveTask(task: DownloadTask, segments: List<DownloadSegment>): DownloadTask {
        runningJobs.remove(task.id)?.cancelAndJoin()
        taskRows.insert(TaskMapper.toEntity(task))
        segmentDao.deleteByTaskId(task.id)
        segmentDao.insertSegments(SegmentMapper.toEntities(segments))
        return task
    }

    override suspend fun updateTask(task: DownloadTask) {
        taskRows.update(TaskMapper.toEntity(task))
    }

    override suspend fun resumeTask(taskId: String) {
        // Unknown ids are ignored. Completed tasks and tasks that already have a job are left as
        // they are.
        val task = taskRows.findById(taskId)?.let { TaskMapper.toTask(it) } ?: return
        if (task.state is DownloadState.Completed || runningJobs.containsKey(taskId)) return
        // Marking the task Queued is what lets syncTasks pick it up; it starts only if a slot is
        // free.
        updateTaskState(taskId, DownloadState.Queued)
        syncTasks()
    }

    override suspend fun pauseTask(taskId: String) {
        // A running job is stopped first; its cancel handler records the pause as well.
        runningJobs.remove(taskId)?.cancelAndJoin()
        pauseTaskState(taskId)
        prefs.remove(taskId)
        // Frees the slot so the next queued task can start.
        syncTasks()
    }

    override suspend fun pauseAll() {
        // The filter compares the stored state strings, so queued rows are paused as well as
        // running ones. No sync follows.
        taskRows.getAll().filter { it.state in ACTIVE_STATES }.forEach { entity ->
            runningJobs.remove(entity.id)?.cancelAndJoin()
            pauseTaskState(entity.id)
            prefs.remove(entity.id)
        }
    }

    override suspend fun cancelTask(taskId: String) {
        runningJobs.remove(taskId)?.cancelAndJoin()
        removeTask(taskId)
    }

    override suspend fun removeTask(taskId: String) {
        runningJobs.remove(taskId)?.cancelAndJoin()
        // The task row and the segment paths are read before the rows are deleted, because the
        // file cleanup below needs them.
        val entity = taskRows.findById(taskId)
        val segments = segmentDao.getSegments(taskId)
        segmentDao.deleteByTaskId(taskId)
        taskRows.deleteById(taskId)
        prefs.remove(taskId)
        lastSampleBytes.remove(taskId)
        segments.forEach { File(it.filePath).delete() }
        entity?.filePath?.let { path ->
            val file = File(path)
            // A local playlist names its segments relative to its folder (shared by the episodes
            // of one show), so only the files it lists go with it.
            if (file.isFile && file.name.endsWith(".m3u8")) {
                // Each non-blank line that is not a # tag names a segment file, resolved against
                // the playlist's folder.
                file.readLines().map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .forEach { File(file.parentFile, it).delete() }
            }
            file.delete()
        }
        syncTasks()
    }

    override suspend fun refreshTaskStatus(taskId: String) {
        val task = taskRows.findById(taskId)?.let { TaskMapper.toTask(it) } ?: return
        // Reconciles the stored state with the disk and the live jobs, for example after a
        // restart.
        when (val state = task.state) {
            is DownloadState.Completed ->
                if (!File(state.filePath).exists()) {
                    // A finished file that was deleted outside the app turns the task into an
                    // error carrying the missing path.
                    updateTaskState(taskId, DownloadState.Error(FileNotFoundException(state.filePath)))
                }
            is DownloadState.Preparing, is DownloadState.Downloading ->
                // Left running by an ended process: nothing fetches it any more.
                if (!runningJobs.containsKey(taskId)) updateTaskState(taskId, DownloadState.Paused)
            else -> Unit
        }
    }

    override suspend fun getTasks(): List<DownloadTask> = TaskMapper.toTasks(taskRows.getAll())

    override suspend fun getDownloadedFile(taskId: String): File? {
        val task = taskRows.findById(taskId)?.let { TaskMapper.toTask(it) } ?: return null
        // Null when the task is unknown, not Completed, or its file no longer exists.
        val state = task.state as? DownloadState.Completed ?: return null
        return File(state.filePath).takeIf { it.exists() }
    }

    override fun getTask(taskId: String): Flow<DownloadTask?> = TaskFlow(taskRows.observeById(taskId))

    override fun getTasksFlow(): Flow<List<DownloadTask>> = app.download.getTasks()

    override fun getAllTasksFlow(): Flow<List<DownloadTask>> = AllTasksFlow(taskRows.observeAll())

    override fun observeTasks(): Flow<List<DownloadTask>> = TaskListFlow(taskRows.observeAll())

    override fun observeAllTasks(): Flow<List<DownloadTask>> = AllTasksFlow(taskRows.observeAll())

    override fun observeActiveTasks(): Flow<List<DownloadTask>> = TaskListFlow(taskRows.observeActive())

    override fun observeCompletedTasks(): Flow<List<DownloadTask>> = CompletedTasksFlow(taskRows.observeCompleted())

    /** The segments of a task, as they change. */
    fun observeSegments(taskId: String): Flow<List<DownloadSegment>> = SegmentListFlow(segmentDao.observeSegments(taskId))

    internal suspend fun getSegmentsByTaskId(taskId: String): List<DownloadSegment> =
        SegmentMapper.toSegments(segmentDao.getSegments(taskId))

    /** Writes [state] to the task; false when the task is gone. */
    internal suspend fun updateTaskState(taskId: String, state: DownloadState): Boolean {
        // The task is reloaded so the copy keeps the fields other writers stored. Returns false
        // when the update touched no row.
        val task = taskRows.findById(taskId)?.let { TaskMapper.toTask(it) } ?: return false
        val updated = when (state) {
            is DownloadState.Completed -> task.copy(
                state = state,
                filePath = state.filePath,
                completedSegments = task.totalSegments,
                downloadedBytes = maxOf(task.downloadedBytes, task.totalBytes),
            )
            is DownloadState.Downloading -> task.copy(
                state = state,
                completedSegments = (state.progress * task.totalSegments).toInt(),
            )
            else -> task.copy(state = state)
        }
        return taskRows.update(TaskMapper.toEntity(updated)) > 0
    }

    /** Stores [current] of [total] bytes and the speed since the last sample. */
    internal suspend fun updateTaskProgress(taskId: String, current: Long, total: Long) {
        // Speed is in bytes per second. For example, 1,000,000 bytes at the last sample and
        // 3,000,000 bytes 2,000 ms later give 2,000,000 × 1000 / 2000 = 1,000,000. A drop in bytes
        // counts as 0. Without a previous sample, or within the same millisecond, the stored speed
        // is kept.
        val entity = taskRows.findById(taskId) ?: return
        val now = System.currentTimeMillis()
        val last = lastSampleBytes.put(taskId, current to now)
        val speed = if (last != null && now > last.second) {
            ((current - last.first).coerceAtLeast(0L) * 1000L) / (now - last.second)
        } else {
            entity.speed
        }
        taskRows.update(entity.copy(downloadedBytes = current, totalBytes = total, speed = speed, updateTime = now))
    }

    /** Starts queued tasks while fewer than the chosen number (download_max_concurrent) run. */
    internal suspend fun syncTasks() {
        syncLock.withLock {
            // Finished or cancelled jobs are dropped first, so they no longer hold a slot.
            runningJobs.entries.removeAll { !it.value.isActive }
            // Values below 1 are raised to 1, so at least one task can run.
            val limit = SPUtils.getInstance().getInt("download_max_concurrent", 1).coerceAtLeast(1)
            val free = limit - runningJobs.size
            if (free <= 0) return
            // The query is bounded by the limit, and tasks already running are skipped. With a
            // limit of 3 and 1 running job, free is 2 and at most two new tasks start.
            taskRows.getQueuedTasks(limit).filter { !runningJobs.containsKey(it.id) }.take(free).forEach { entity ->
                val task = TaskMapper.toTask(entity)
                prefs.put(task.id)
                val job = scope.launch {
                    StartTaskJob(task.id, task).run()
                    // When a job ends, it releases its slot and calls syncTasks again, so the
                    // queue keeps draining without an outside call.
                    runningJobs.remove(task.id)
                    syncTasks()
                }
                runningJobs[task.id] = job
            }
        }
    }

    /** Stores the parsed segments of [task] and downloads it. */
    private suspend fun saveTaskWithSegments(
        task: DownloadTask,
        segments: List<DownloadSegment>,
        createSegments: Boolean,
    ): Flow<DownloadState> {
        // Segments are inserted only when fewer are stored than given. A list that is already
        // complete is not written twice.
        if (createSegments && segmentDao.countSegments(task.id) < segments.size) {
            segmentDao.insertSegments(SegmentMapper.toEntities(segments))
        }
        return observeTaskChanges(task)
    }

    /**
     * The states of the download of [task] (playlist, segments, local playlist); the downloader
     * reports each finished segment as progress.
     */
    private fun observeTaskChanges(task: DownloadTask): Flow<DownloadState> = downloader.downloadM3U8(task)

    /** Asks the backend for a fresh address of the task's source and episode. */
    private suspend fun parseOnBackend(task: DownloadTask): DownloadTask {
        // The task's stored JSON is rebuilt into the parser's input objects. Missing indexes
        // default to 0.
        val vod = gson.fromJson(task.resolverVodJson, VodBean::class.java)
        val playFrom = gson.fromJson(task.resolverPlayFromJson, PlayFromBean::class.java)
        // Suspends until the listener built on the continuation resumes it with the address and
        // its headers.
        val (url, headers) = suspendCancellableCoroutine<Pair<String, Map<String, String>>> { continuation ->
            EnhancedParser.parsePlayUrl(
                vod,
                playFrom,
                task.resolverUrlIndex ?: 0,
                task.resolverSourceIndex ?: 0,
                task.resolverPlaySessionId,
                ParseResultListener(continuation),
            )
        }
        // Parsed headers are added to the stored ones and replace any stored header with the same
        // name. The refreshed task is saved before it is returned.
        val parsed = task.copy(url = url, requestHeaders = task.requestHeaders + headers.orEmpty())
        updateTask(parsed)
        return parsed
    }

    /** True when the failure means the pre-parsed address no longer serves (expired or refused). */
    private fun isPreParseExpired(e: Exception): Boolean {
        // A missing remote file counts as expired. Other errors count only if their message
        // contains one of EXPIRED_CODES, for example "HTTP 403".
        if (e is FileNotFoundException) return true
        val message = e.message.orEmpty()
        return EXPIRED_CODES.any { message.contains(it) }
    }

    private fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("", transform = ByteHexFormatter)

    companion object {
        // Stored state names for tasks that are queued or in progress, as used by pauseAll.
        private val ACTIVE_STATES = setOf("queued", "preparing", "downloading")
        private val EXPIRED_CODES = listOf("403", "404", "410")
    }

    /**
     * The body of one task's download job, launched only by syncTasks.
     */
    inner class StartTaskJob(
            private val taskId: String,
            private val task: DownloadTask,
    ) {
        suspend fun run() {
            // Segments already stored, used to resume without parsing the playlist again.
            var persistedSegments = getSegmentsByTaskId(taskId)

            try {
                updateTaskState(taskId, DownloadState.Preparing)

                var activeTask = task

                if (task.canUseParseResponseSegments()) {
                    Log.d(TAG, "解析站下载任务启动前刷新真实地址: $taskId")
                    activeTask = parseOnBackend(task)
                    // A freshly parsed address can list different segments, so the stored ones are
                    // dropped and the downloader starts from the new playlist.
                    persistedSegments = emptyList()
                }

                val taskChangesFlow =
                    if (persistedSegments.isNotEmpty()) {
                        saveTaskWithSegments(
                                task = activeTask,
                                segments = persistedSegments,
                                createSegments = true
                        )
                    } else {
                        observeTaskChanges(activeTask)
                    }

                // The Ref holds the active task, which the collector receives along with the
                // repository and the task id.
                taskChangesFlow.collect(TaskStateCollector(this@DownloadRepositoryImpl, taskId, Ref.ObjectRef<DownloadTask>().apply { element = activeTask }))
            } catch (e: CancellationException) {
                Log.d(TAG, "\u6d93\u5b2d\u6d47\u6d60\u8bf2\u59df\u741a\ue0a3\u6b8f\u934b? $taskId")
                // Runs the pause under NonCancellable because this coroutine is already cancelled,
                // and a suspending write would otherwise fail at once.
                withContext(NonCancellable) { PauseTaskAction(this@DownloadRepositoryImpl, taskId)() }
            } catch (e: Exception) {
                handleFailure(e)
            }
        }

        private suspend fun handleFailure(e: Exception) {
            // Only tasks with pre-parsed data whose address seems to have expired get one more try
            // through the backend. Other failures become an error straight away.
            if (task.hasPreParseData() && isPreParseExpired(e)) {
                Log.w(TAG, "预解析分片已过期，回退为重新走后端解析下载: $taskId")

                try {
                    val parsedTask = parseOnBackend(task)

                    // The second attempt reports through TaskProgressCollector. A failure here is
                    // final and is stored as an error.
                    observeTaskChanges(parsedTask)
                        .collect(TaskProgressCollector(this@DownloadRepositoryImpl, taskId, parsedTask))
                } catch (fallbackError: Exception) {
                    Log.e(TAG, "回退为重新走后端解析下载失败: $taskId", fallbackError)
                    withContext(NonCancellable) { TaskErrorAction(this@DownloadRepositoryImpl, taskId, fallbackError).execute() }
                }
            } else {
                Log.e(TAG, "\u6d93\u5b2d\u6d47\u6d60\u8bf2\u59df\u5bee\u509a\u7236: $taskId", e)
                // The error is written under NonCancellable, so a cancellation racing with the
                // failure cannot skip the write.
                withContext(NonCancellable) { ErrorStateUpdater(taskId, e).run() }
            }
        }

        inner class ErrorStateUpdater(
                private val taskId: String,
                private val error: Exception,
        ) {
            suspend fun run() {
                try {
                    val success = updateTaskState(taskId, DownloadState.Error(error))
                    if (success) {
                        Log.d(TAG, "\u93b4\u612c\u59db\u93c7\u5b58\u67ca\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f77\u8d1f\u95bf\u6b12\ue1e4: $taskId")
                    } else {
                        Log.e(TAG, "\u93c7\u5b58\u67ca\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f77\u8d1f\u95bf\u6b12\ue1e4\u6fb6\u8fab\u89e6: $taskId")
                    }

                    // The speed sample is cleared whether or not the task row still existed, so a
                    // restart measures speed afresh.
                    lastSampleBytes.remove(taskId)
                } catch (e: Exception) {
                    Log.e(TAG, "\u93c7\u5b58\u67ca\u95bf\u6b12\ue1e4\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f78\u7d13\u752f? $taskId", e)
                }
            }
        }
    }

    /**
     * Maps each emitted list of task entities to model tasks and keeps the source's emission
     * timing.
     */
    class TaskListFlow(
            private val source: Flow<List<DownloadTaskEntity>>,
    ) : Flow<List<DownloadTask>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
            source.collect(TaskListCollector(collector))
        }

        class TaskListCollector(
                private val downstream: FlowCollector<List<DownloadTask>>,
        ) : FlowCollector<List<DownloadTaskEntity>> {
            override suspend fun emit(value: List<DownloadTaskEntity>) {
                downstream.emit(TaskMapper.toTasks(value))
            }
        }
    }

    /**
     * Maps each emitted segment list of one task to model segments.
     */
    class SegmentListFlow(
            private val source: Flow<List<DownloadSegmentEntity>>,
    ) : Flow<List<DownloadSegment>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadSegment>>) {
            source.collect(SegmentListCollector(collector))
        }

        class SegmentListCollector(
                private val downstream: FlowCollector<List<DownloadSegment>>,
        ) : FlowCollector<List<DownloadSegmentEntity>> {
            override suspend fun emit(value: List<DownloadSegmentEntity>) {
                downstream.emit(SegmentMapper.toSegments(value))
            }
        }
    }

    /**
     * Maps a single observed task row. A null row, such as a deleted task, stays null downstream.
     */
    class TaskFlow(
            private val source: Flow<DownloadTaskEntity?>,
    ) : Flow<DownloadTask?> {
        override suspend fun collect(collector: FlowCollector<DownloadTask?>) {
            source.collect(TaskCollector(collector))
        }

        class TaskCollector(
                private val downstream: FlowCollector<DownloadTask?>,
        ) : FlowCollector<DownloadTaskEntity?> {
            override suspend fun emit(value: DownloadTaskEntity?) {
                downstream.emit(value?.let { TaskMapper.toTask(it) })
            }
        }
    }

    /**
     * Maps a single task row for an existing collector, passing null rows through as null.
     */
    class TaskByIdCollector(
            private val downstream: FlowCollector<DownloadTask?>,
    ) : FlowCollector<DownloadTaskEntity?> {
        override suspend fun emit(value: DownloadTaskEntity?) {
            downstream.emit(value?.let { TaskMapper.toTask(it) })
        }
    }
}
