/*
 * Removes all the given ids, then publishes one list copy of what remains, so each batch produces
 * a single update.
 */
package download.presentation.viewmodel

    /**
     * 从正在移除的任务ID集合中移除多个任务并更新状态
     *
     * @param taskIds 下载任务的唯一标识符列表
     */
    internal fun DownloadViewModel.removeTasksCoroutine(taskIds: List<String>) {
        removingTaskIds.removeAll(taskIds)
        _removingIdsState.value = removingTaskIds.toList()
    }
