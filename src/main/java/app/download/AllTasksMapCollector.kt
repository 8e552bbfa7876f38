/*
 * Casts each upstream value to a list and emits TaskMapper.toTasks of it downstream.
 */
package app.download

import app.download.mapper.TaskMapper
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow<Any?>.map { ... } 的 FlowCollector 实现
 */
class AllTasksMapCollector<T>(
    private val downstream: FlowCollector<List<DownloadTask>>
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Null or non-list values throw here; element types go unchecked.
        downstream.emit(TaskMapper.toTasks(value as List<Nothing>))
    }
}
