/*
 * Refreshes notifications from each emitted task list. Downloading, Error and Paused tasks get
 * their notification updated on every emission. A Completed task is notified only if its id is not
 * yet in the view model's notifiedTaskIds, and is recorded there afterwards. Tasks in other
 * states, such as Queued or Preparing, are passed over.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

    /**
     * 下载任务收集器
     *
     * 接收下载任务列表并更新通知。
     *
     * @param viewModel 所属的ViewModel
     */
    internal class DownloadTaskCollector(private val viewModel: DownloadViewModel) :
        FlowCollector<List<DownloadTask>> {
        override suspend fun emit(value: List<DownloadTask>) {
            for (task in value) {
                when {
                    isActiveDownload(task, viewModel) -> {
                        updateActiveDownloadNotification(task, viewModel)
                    }

                    task.state is DownloadState.Completed -> {
                        handleCompletedDownload(task, viewModel)
                    }
                }
            }
        }
    }

    /**
     * 判断任务是否需要更新通知
     *
     * @param task 下载任务
     * @param viewModel DownloadViewModel实例
     * @return 如果任务正在下载、处于错误或暂停状态返回true，否则返回false
     */
    private fun isActiveDownload(task: DownloadTask, viewModel: DownloadViewModel): Boolean {
        return task.state is DownloadState.Downloading ||
               task.state is DownloadState.Error ||
               task.state is DownloadState.Paused
    }

    /**
     * 更新活动下载任务的通知
     *
     * @param task 下载任务
     * @param viewModel DownloadViewModel实例
     */
    private fun updateActiveDownloadNotification(task: DownloadTask, viewModel: DownloadViewModel) {
        // The safe call skips the update when the view model has no notification service.
        viewModel.notificationService?.updateNotification(task, task.state)
    }

    /**
     * 处理已完成的下载任务通知
     *
     * @param task 下载任务
     * @param viewModel DownloadViewModel实例
     */
    private fun handleCompletedDownload(task: DownloadTask, viewModel: DownloadViewModel) {
        // 只有当任务之前没有通知过时才发送完成通知
        if (!viewModel.notifiedTaskIds.contains(task.id)) {
            viewModel.notificationService?.updateNotification(task, task.state)
            // Recording the id makes later emissions, which keep listing the same completed task,
            // skip it: two emissions that both contain completed task A notify once.
            viewModel.notifiedTaskIds.add(task.id)
            // Persistence runs once for each newly recorded id, so one emission with three newly
            // completed tasks triggers three calls.
            viewModel.persistNotifiedTasksStatic()
        }
    }
