/*
 * Passes on only the upstream tasks whose id equals taskId, keeping their order and dropping every
 * other task.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// 可指定 taskId 监听
fun Flow<DownloadTask>.filterByTaskId(taskId: String): Flow<DownloadTask> =
    flow {
        this@filterByTaskId.collect { task -> if (task.id == taskId) emit(task) }
    }
