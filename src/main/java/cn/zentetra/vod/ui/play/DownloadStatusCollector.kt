/*
 * Turns each list of download tasks into the two flags of a shared DownloadFlags object for one
 * video. emit hands every list to updateStatusFlags, which takes the first task whose url equals
 * the given url, or whose resolverVodId equals vodId with resolverUrlIndex 0. It then maps that
 * task's state onto the flags. The flags object is written in place, so any holder of the same
 * DownloadFlags reads the latest values.
 */
package cn.zentetra.vod.ui.play

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector
import cn.zentetra.vod.ui.play.DownloadFlags

/**
 * Flow收集类，实现FlowCollector接口
 *
 * 职责：实现Flow的emit()方法，提供具体的数据处理逻辑
 */
class DownloadStatusCollector(
    private val flags: DownloadFlags,
    private val url: String,
    private val vodId: Int
) : FlowCollector<List<DownloadTask>> {

    /**
     * Called once per list the flow emits; each call does the same update as a direct call to
     * updateStatusFlags.
     */
    override suspend fun emit(value: List<DownloadTask>) {
        updateStatusFlags(value)
    }

    /**
     * 更新下载状态标志位
     *
     * 根据当前视频的下载任务状态，更新isDownloading和isCompleted标志位
     * @param tasks 下载任务列表
     */
    suspend fun updateStatusFlags(tasks: List<DownloadTask>) {
        // 在列表中查找当前视频的下载任务（任务存的是所选清晰度的地址，故也按影片与第一集认）
        val currentTask = tasks.find { it.url == url || (it.resolverVodId == vodId && it.resolverUrlIndex == 0) }

        // Only the first matching task counts; when none matches, the flags keep their
        // previous values instead of being reset.
        if (currentTask != null) {
            // Example: a Queued task gives isDownloading true and isCompleted false; Completed
            // gives false and true; any other state gives false and false.
            when (currentTask.state) {
                // 处理正在下载、排队中、准备中的状态
                is DownloadState.Downloading,
                is DownloadState.Queued,
                is DownloadState.Preparing -> {
                    // 更新状态标志位：设置"正在缓存"标志，清除"已缓存"标志
                    flags.isDownloading = true
                    // Each branch writes both flags, so after a matching task they are never both
                    // true.
                    flags.isCompleted = false
                }
                is DownloadState.Completed -> {
                    // 更新状态标志位：清除"正在缓存"标志，设置"已缓存"标志
                    flags.isDownloading = false
                    flags.isCompleted = true
                }
                else -> {
                    // 其他状态：清除所有缓存状态标志
                    flags.isDownloading = false
                    flags.isCompleted = false
                }
            }
        }
    }
}
