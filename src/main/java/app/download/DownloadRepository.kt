package app.download

import cn.zentetra.vod.download.model.DownloadSegment
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * The store and engine of the downloads: tasks and their segments are kept in the Room database,
 * a started task is fetched in the background (m3u8 playlist and segments, or a direct file) and
 * its state and progress are written back, so every observer sees them change.
 */
interface DownloadRepository {

    /** Adds a task for [url] (or returns the one already stored for it); it does not start it. */
    suspend fun addTask(url: String, title: String, posterUrl: String?, groupTitle: String?): DownloadTask

    /**
     * Stores a task built by the caller (headers, resolver data), with the playlist segments it
     * already parsed, without starting it.
     */
    suspend fun saveTask(task: DownloadTask, segments: List<DownloadSegment>): DownloadTask

    /** Writes back a changed task. */
    suspend fun updateTask(task: DownloadTask)

    /** Starts (or restarts) the download of a stored task. */
    suspend fun resumeTask(taskId: String)

    /** Stops a running task and keeps what it fetched, so it can be resumed. */
    suspend fun pauseTask(taskId: String)

    /** Pauses every running task. */
    suspend fun pauseAll()

    /** Stops a task and drops it with its files. */
    suspend fun cancelTask(taskId: String)

    /** Drops a task, its segments and its files. */
    suspend fun removeTask(taskId: String)

    /** Checks a task against its files and fixes its stored state. */
    suspend fun refreshTaskStatus(taskId: String)

    /** All tasks, newest first. */
    suspend fun getTasks(): List<DownloadTask>

    /** The finished file of a task (the local playlist of an m3u8 task), or null. */
    suspend fun getDownloadedFile(taskId: String): File?

    /** One task, as it changes; null while it is absent. */
    fun getTask(taskId: String): Flow<DownloadTask?>

    /** All tasks, as they change. */
    fun getTasksFlow(): Flow<List<DownloadTask>>

    /** Same as [getTasksFlow]. */
    fun getAllTasksFlow(): Flow<List<DownloadTask>>

    /** Same as [getTasksFlow]. */
    fun observeTasks(): Flow<List<DownloadTask>>

    /** Same as [getTasksFlow]. */
    fun observeAllTasks(): Flow<List<DownloadTask>>

    /** Tasks queued, preparing or downloading. */
    fun observeActiveTasks(): Flow<List<DownloadTask>>

    /** Finished tasks. */
    fun observeCompletedTasks(): Flow<List<DownloadTask>>
}
