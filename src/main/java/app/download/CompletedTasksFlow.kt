/*
 * Same adapter as AllTasksFlow but through CompletedTasksMapCollector; it applies no state filter
 * itself, converting whatever the upstream emits.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow<List<DownloadTask>> 的包装类
 */
class CompletedTasksFlow(
    private val upstream: Flow<Any?>
) : Flow<List<DownloadTask>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
        upstream.collect(CompletedTasksMapCollector(collector))
    }
}
