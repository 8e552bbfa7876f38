/*
 * Wraps a task-list flow so that its collectors receive only active tasks. Each collect call
 * starts its own collection of the source through a new ActiveTaskFilterCollector, which emits
 * into the caller's collector.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 活动任务流转换器
     *
     * 监听下载任务流，转换为活动下载任务列表（状态为Queued/Preparing/Downloading/Paused的任务）流。
     *
     * @param source 原始下载任务流
     * @param viewModel 所属的ViewModel
     */
    internal class ActiveTaskFlow(
        private val source: Flow<List<DownloadTask>>,
        private val viewModel: DownloadViewModel
    ) :
        Flow<List<DownloadTask>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
            source.collect(ActiveTaskFilterCollector(collector, viewModel))
        }
    }
