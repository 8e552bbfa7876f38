/*
 * Exposes read-only access to download tasks as one-shot suspend calls or as Flows, each
 * delegating directly to DownloadRepository with no filtering or mapping of its own.
 */
package app.download.usecase

import app.download.DownloadRepository
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * 下载任务查询用例
 * 包含获取任务列表、查询单个任务等查询操作
 */
class DownloadTaskQueryUseCase(private val repository: DownloadRepository) {
    
    /**
     * 获取所有任务
     */
    suspend fun getTasks(): List<DownloadTask> {
        return repository.getTasks()
    }
    
    /**
     * 获取任务Flow
     */
    fun observeTasks(): Flow<List<DownloadTask>> {
        return repository.observeTasks()
    }
    
    /**
     * 获取已下载文件
     */
    suspend fun getDownloadedFile(taskId: String): File? {
        return repository.getDownloadedFile(taskId)
    }

    /**
     * 观察活动下载任务
     */
    fun observeActiveTasks(): Flow<List<DownloadTask>> {
        return repository.observeActiveTasks()
    }
    
    /**
     * 获取单个任务流
     */
    fun observeTask(taskId: String): Flow<DownloadTask?> {
        // This delegates to getTask, whose Flow carries a nullable task, so collectors must handle
        // null elements.
        return repository.getTask(taskId)
    }
    
    /**
     * 观察所有任务
     */
    fun observeAllTasks(): Flow<List<DownloadTask>> {
        return repository.observeAllTasks()
    }
}
