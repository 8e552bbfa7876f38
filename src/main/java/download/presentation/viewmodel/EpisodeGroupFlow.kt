/*
 * Adapts a task-list flow into a flow of episode groups. Each collect call collects the source
 * anew, and an EpisodeGroupCollector forwards the grouped lists to the caller's collector.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 剧集分组流转换器
     *
     * 将下载任务流转换为剧集分组流。
     *
     * @param source 下载任务流
     */
    internal class EpisodeGroupFlow(private val source: Flow<List<DownloadTask>>) :
        Flow<List<DownloadEpisodeGroup>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadEpisodeGroup>>) {
            source.collect(EpisodeGroupCollector(collector))
        }
    }
