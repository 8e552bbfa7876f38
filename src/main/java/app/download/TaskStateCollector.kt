/*
 * Same state handling as TaskProgressCollector, but the task is read through a mutable reference,
 * so each emission sees its current value.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Flow<DownloadState>.collect { ... } 的 FlowCollector 实现
 */
class TaskStateCollector(
    private val repository: DownloadRepositoryImpl,
    private val taskId: String,
    private val task: Ref.ObjectRef<DownloadTask>
) : FlowCollector<DownloadState> {
    override suspend fun emit(value: DownloadState) {
        handleState(value)
    }

    private suspend fun handleState(state: DownloadState) {
        repository.updateTaskState(taskId, state)

        if (state is DownloadState.Downloading) {
            // Read per emission, picking up a task replaced in the ref.
            val total = task.element.totalBytes
            // Fraction truncates: total 1000, progress 0.3337 gives 333.
            val current = if (total > 0) (total * state.progress).toLong() else 0L
            repository.updateTaskProgress(taskId, current = current, total = total)
        }

        // Other states such as Paused keep the prefs entry and skip the resync.
        if (state is DownloadState.Completed || state is DownloadState.Error) {
            repository.getPrefs().remove(taskId)
            repository.syncTasks()
        }
    }
}
