package cn.zentetra.vod.download.util

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask

/**
 * Which group of the download lists a task's state belongs to.
 */
object TaskStateMachine {

    /** Being fetched or waiting to be: queued, preparing or downloading. */
    fun isActive(task: DownloadTask): Boolean = when (task.state) {
        is DownloadState.Queued, is DownloadState.Preparing, is DownloadState.Downloading -> true
        else -> false
    }

    /** Finished. */
    fun isComplete(task: DownloadTask): Boolean = task.state is DownloadState.Completed
}
