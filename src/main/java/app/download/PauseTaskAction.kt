/*
 * Pauses one task: records the Paused state, logs whether the update succeeded, then removes the
 * task's prefs entry.
 */
package app.download

import android.util.Log
import cn.zentetra.vod.download.model.DownloadState

/**
 * 暂停任务的回调
 */
class PauseTaskAction(
    private val repository: DownloadRepositoryImpl,
    private val taskId: String
) {
    /**
     * The result is the try's last expression, the prefs removal, or the catch's Log.e result.
     */
    suspend operator fun invoke(): Any? {
        return try {
            val success = repository.updateTaskState(taskId, DownloadState.Paused)
            if (success) {
                Log.d("DownloadRepository", "\u93b4\u612c\u59db\u93c7\u5b58\u67ca\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f77\u8d1f\u93c6\u509a\u4ee0: $taskId")
            } else {
                Log.e("DownloadRepository", "\u93c7\u5b58\u67ca\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f77\u8d1f\u93c6\u509a\u4ee0\u6fb6\u8fab\u89e6: $taskId")
            }
            // Runs even when the state update reports failure.
            repository.getPrefs().remove(taskId)
        } catch (e: Exception) {
            // Errors are logged, not rethrown.
            Log.e("DownloadRepository", "\u93c7\u5b58\u67ca\u93c6\u509a\u4ee0\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f78\u7d13\u752f? $taskId", e)
        }
    }
}
