/*
 * Adapts an untyped collector. Each incoming entity list is mapped to DownloadTask objects by
 * TaskMapper and then handed to the typed downstream collector.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector
import app.download.mapper.TaskMapper
import download.entity.DownloadTaskEntity

// 内部 FlowCollector 实现
    internal class TaskListEmitter(
        private val collector: FlowCollector<List<DownloadTask>>
    ) : FlowCollector<Any> {
        override suspend fun emit(value: Any) {
            // The cast checks only that the value is a List. The element type is erased, so it is
            // not checked here.
            val list = value as List<DownloadTaskEntity>
            val tasks = TaskMapper.toTasks(list)
            collector.emit(tasks)
        }
    }
