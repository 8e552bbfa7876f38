/*
 * Filters each emitted list of download tasks down to those whose state is Queued, Preparing,
 * Downloading or Paused, and passes the shorter list downstream. It logs every task's verdict
 * under the view model's tag. ActiveTaskFlow creates one of these for each collection of its
 * source.
 */
package download.presentation.viewmodel

import android.util.Log
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 过滤活动下载任务列表的收集器
     *
     * @param collector 下游收集器
     * @param viewModel 所属的ViewModel
     */
    internal class ActiveTaskFilterCollector(
        private val collector: FlowCollector<List<DownloadTask>>,
        private val viewModel: DownloadViewModel
    ) : FlowCollector<List<DownloadTask>> {
        override suspend fun emit(value: List<DownloadTask>) {
            Log.d(viewModel.TAG, "过滤下载中任务，总任务数: ${value.size}")
            val activeTasks = mutableListOf<DownloadTask>()
            for (task in value) {
                // Source order is kept: tasks in the states Downloading, Completed and Paused
                // yield a list with the first and third tasks.
                val isActive = task.state is DownloadState.Queued ||
                              task.state is DownloadState.Preparing ||
                              task.state is DownloadState.Downloading ||
                              task.state is DownloadState.Paused
                if (isActive) {
                    Log.d(viewModel.TAG, "下载中任务: ID=${task.id}, 状态=${task.state}, 标题=${task.title}")
                } else {
                    Log.d(viewModel.TAG, "非下载中任务: ID=${task.id}, 状态=${task.state}, 标题=${task.title}")
                }
                if (isActive) activeTasks.add(task)
            }
            Log.d(viewModel.TAG, "下载中任务数量: ${activeTasks.size}")
            // An empty result is still emitted, so downstream sees the list become empty.
            collector.emit(activeTasks)
        }
    }
