/*
 * Passes pause, resume, cancel and remove requests for download tasks straight to
 * DownloadRepository. Refreshing status is the only method with logic of its own: it walks a
 * single snapshot of all tasks.
 */
package app.download.usecase

import app.download.DownloadRepository
import kotlinx.coroutines.flow.first

/**
 * 控制下载任务用例
 * 包含暂停全部、恢复单个、刷新状态、取消、删除等操作
 */
class ControlDownloadTaskUseCase(private val repository: DownloadRepository) {
    
    /**
     * 暂停所有任务
     */
    suspend fun pauseAllTasks() {
        repository.pauseAll()
    }
    
    /**
     * 暂停单个任务
     */
    suspend fun pauseTask(taskId: String) {
        repository.pauseTask(taskId)
    }

    /**
     * 恢复单个任务
     */
    suspend fun resumeTask(taskId: String) {
        repository.resumeTask(taskId)
    }
    
    /**
     * 刷新所有任务状态
     */
    suspend fun refreshTasksStatus() {
        // first() takes one snapshot of the task list and stops collecting, so tasks added during
        // the refresh are not visited.
        val tasks = repository.getTasksFlow().first()
        tasks.forEach { task ->
            try {
                // Each failure is swallowed so that one bad task doesn't stop the remaining
                // refreshes.
                repository.refreshTaskStatus(task.id)
            } catch (e: Exception) {
                // 忽略单个任务刷新失败
            }
        }
    }
    
    /**
     * 取消任务
     */
    suspend fun cancelTask(taskId: String) {
        repository.cancelTask(taskId)
    }
    
    /**
     * 删除任务
     */
    suspend fun removeTask(taskId: String) {
        repository.removeTask(taskId)
    }
}
