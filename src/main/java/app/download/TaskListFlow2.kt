/*
 * Exposes all download tasks as a cold flow. getTasks wraps the task DAO's observeAll stream in
 * TaskListFlow, which sends every emitted list through TaskListEmitter for mapping.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 获取全部任务列表
    fun getTasks(): Flow<List<DownloadTask>> =
        TaskListFlow(DownloadDbHelper.taskDao.observeAll())

    // 统一 DB Flow 转换
    private class TaskListFlow(
        private val upstream: Flow<List<Any>>
    ) : Flow<List<DownloadTask>> {
        // Every collect call opens its own upstream subscription. Nothing is cached or shared
        // between collectors.
        override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
            upstream.collect(TaskListEmitter(collector))
        }
    }
