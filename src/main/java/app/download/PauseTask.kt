/*
 * Pauses a download task in two independent steps: it marks the task Paused, then calls
 * segmentDao.resetRunning with the current time. Each step catches its own exception, so a failed
 * state update still lets the segment reset run, and no error reaches the caller.
 */
package app.download

import android.util.Log
import cn.zentetra.vod.download.model.DownloadState

// 暂停任务
    suspend fun DownloadRepositoryImpl.pauseTask(taskId: String) {
        try {
            // 更新任务状态为暂停
            Log.d(TAG, "开始更新任务状态为暂停: $taskId")
            val updated = updateTaskState(taskId, DownloadState.Paused)
            if (updated) {
                Log.d(TAG, "成功更新任务状态为暂停: $taskId")
            } else {
                Log.e(TAG, "更新任务状态为暂停失败: $taskId")
                // 重试一次
                val retryUpdated = updateTaskState(taskId, DownloadState.Paused)
                Log.d(TAG, "重试更新任务状态: ${if (retryUpdated) "成功" else "失败"}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新任务状态为暂停异常: $taskId", e)
        }

        try {
            // 重置下载中的分片状态
            val currentTime = System.currentTimeMillis()
            // The current timestamp is passed alongside the task id, so the reset segments record
            // when the pause happened.
            segmentDao.resetRunning(taskId, currentTime)
            Log.d(TAG, "成功重置下载中分片: $taskId")
        } catch (e: Exception) {
            Log.e(TAG, "重置下载中分片异常: $taskId", e)
        }

        Log.d(TAG, "任务暂停操作完成: $taskId")
    }
