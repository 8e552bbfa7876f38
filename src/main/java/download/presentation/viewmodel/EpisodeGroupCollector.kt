/*
 * Turns each emitted task list into episode groups by passing it to
 * EpisodeGrouper.groupTasksByEpisode and emitting the result downstream; EpisodeGroupFlow creates
 * one per collection.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 剧集分组收集器
     *
     * 将下载任务列表转换为剧集分组列表并发射到下游收集器。
     *
     * @param collector 下游收集器
     */
    internal class EpisodeGroupCollector(private val collector: FlowCollector<List<DownloadEpisodeGroup>>) :
        FlowCollector<List<DownloadTask>> {
        override suspend fun emit(value: List<DownloadTask>) {
            collector.emit(EpisodeGrouper.groupTasksByEpisode(value))
        }
    }
