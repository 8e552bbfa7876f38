/*
 * Filters each emitted task list to the tasks whose state is Completed and forwards that list
 * downstream; CompletedTaskFlow uses it as its per-collection filter.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 过滤已完成任务列表的收集器
     *
     * @param collector 下游收集器
     */
    internal class CompletedTaskFilterCollector(private val collector: FlowCollector<List<DownloadTask>>) :
        FlowCollector<List<DownloadTask>> {
        override suspend fun emit(value: List<DownloadTask>) {
            val completedTasks = mutableListOf<DownloadTask>()
            for (task in value) {
                if (task.state is DownloadState.Completed) {
                    completedTasks.add(task)
                }
            }
            // The list keeps source order and is emitted even when empty.
            collector.emit(completedTasks)
        }
    }
