/*
 * Maps each task update to its state alone. It emits once per upstream task, so repeated equal
 * states are not merged.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// 只获取状态
fun Flow<DownloadTask>.toStateFlow(): Flow<DownloadState> =
    flow {
        this@toStateFlow.collect { task ->
            emit(task.state)
        }
    }
