/*
 * Keeps a video's DownloadFlags in step with the view model's task list by feeding allTasks into a
 * DownloadStatusCollector.
 */
package cn.zentetra.vod.ui.play

import cn.zentetra.vod.ui.play.DownloadFlags
import download.presentation.viewmodel.DownloadViewModel

/**
 * 观察下载状态变化（协程任务）
 *
 * 功能：监听下载任务状态变化，更新状态标志位
 *
 * 说明：
 * 持续收集下载任务流，当任务状态发生变化时，通过collect方法
 * 交由DownloadStatusCollector处理，实现持续监听效果
 */
class ObserveDownloadStatus(
    private val viewModel: DownloadViewModel,
    private val flags: DownloadFlags,
    private val url: String,
    private val vodId: Int
) {
    suspend fun run() {
        // collect suspends while the flow runs, so run returns only when allTasks completes or the
        // calling coroutine is cancelled.
        viewModel.allTasks.collect(
            DownloadStatusCollector(flags, url, vodId)
        )
    }
}
