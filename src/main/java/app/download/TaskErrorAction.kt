/*
 * Marks a task Error with the given exception, drops its prefs entry, then resyncs tasks, each
 * step awaited in order.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadState

/**
 * 错误处理回调
 */
class TaskErrorAction(
    private val repository: DownloadRepositoryImpl,
    private val taskId: String,
    private val error: Exception
) {
    suspend fun execute() {
        repository.updateTaskState(taskId, DownloadState.Error(error))
        repository.getPrefs().remove(taskId)
        repository.syncTasks()
    }
}
