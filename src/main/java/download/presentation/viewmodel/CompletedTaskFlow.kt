/*
 * Exposes a flow of completed tasks built on a source task-list flow. Every collect call collects
 * the source anew through a CompletedTaskFilterCollector wrapped around the caller's collector.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 完成任务流转换器
     *
     * 监听下载任务流，转换为已完成任务列表（状态为Completed的任务）流。
     *
     * @param source 原始下载任务流
     */
    internal class CompletedTaskFlow(private val source: Flow<List<DownloadTask>>) :
        Flow<List<DownloadTask>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
            source.collect(CompletedTaskFilterCollector(collector))
        }
    }
