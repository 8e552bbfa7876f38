/*
 * Drops one id from removingTaskIds, then publishes a new list copy of the rest; an absent id
 * republishes unchanged contents.
 */
package download.presentation.viewmodel

    /**
     * 从正在移除的任务ID集合中移除任务并更新状态
     *
     * @param taskId 下载任务的唯一标识符
     */
    internal fun DownloadViewModel.removeTaskCoroutine(taskId: String) {
        removingTaskIds.remove(taskId)
        _removingIdsState.value = removingTaskIds.toList()
    }
