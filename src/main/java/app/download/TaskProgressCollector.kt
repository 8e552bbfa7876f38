/*
 * Applies each emitted download state to the repository: stores the state, derives byte progress
 * while downloading, and on completion or error clears the prefs entry and resyncs.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow<DownloadState>.collect { ... } 的 FlowCollector 实现
 */
class TaskProgressCollector(
    private val repository: DownloadRepositoryImpl,
    private val taskId: String,
    private val task: DownloadTask
) : FlowCollector<DownloadState> {
    override suspend fun emit(value: DownloadState) {
        handleProgress(value)
    }

    private suspend fun handleProgress(state: DownloadState) {
        repository.updateTaskState(taskId, state)

        // 更新进度
        if (state is DownloadState.Downloading) {
            // totalBytes comes from the task captured at construction, so later size changes are
            // not seen.
            val total = task.totalBytes
            // E.g. total 2000 and progress 0.25 give 500; total 0 gives 0.
            val current = if (total > 0) (total * state.progress).toLong() else 0L
            repository.updateTaskProgress(taskId, current = current, total = total)
        }

        if (state is DownloadState.Completed || state is DownloadState.Error) {
            repository.getPrefs().remove(taskId)
            repository.syncTasks()
        }
    }
}
