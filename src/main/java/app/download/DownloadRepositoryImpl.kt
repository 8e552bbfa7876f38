package app.download

import android.util.Log
import app.download.mapper.SegmentMapper
import app.download.mapper.TaskMapper
import cn.zentetra.vod.download.model.DownloadSegment
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import download.entity.DownloadSegmentEntity
import download.entity.DownloadTaskEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class DownloadRepositoryImpl {

    inner class StartTaskJob(
            private val taskId: String,
            private val task: DownloadTask,
    ) {
        suspend fun run() {
            // Saved segments are read before the state changes to Preparing. A non-empty list
            // means the task resumes with the segments it already has.
            var persistedSegments = getSegmentsByTaskId(taskId)

            try {
                updateTaskState(taskId, DownloadState.Preparing)

                var activeTask = task

                // A parse-response task gets a fresh address from the backend before starting.
                // Clearing the saved segments forces the observeTaskChanges branch, so segments
                // built for the old address are not reused.
                if (task.canUseParseResponseSegments()) {
                    Log.d(TAG, "解析站下载任务启动前刷新真实地址: $taskId")
                    activeTask = parseOnBackend(task)
                    persistedSegments = emptyList()
                }

                val taskChangesFlow =
                    if (persistedSegments.isNotEmpty()) {
                        taskDao.saveTaskWithSegments(
                                task = activeTask,
                                segments = persistedSegments,
                                createSegments = true
                        )
                    } else {
                        taskDao.observeTaskChanges(activeTask)
                    }

                taskChangesFlow.collect(TaskStateCollector(taskId, activeTask))
            } catch (e: CancellationException) {
                Log.d(TAG, "\u6d93\u5b2d\u6d47\u6d60\u8bf2\u59df\u741a\ue0a3\u6b8f\u934b? $taskId")
                // NonCancellable is needed because this coroutine is already cancelled, so a
                // suspending call here would otherwise throw at once and the pause state would not
                // be saved. The cancellation is handled here and not rethrown.
                withContext(NonCancellable) { PauseTaskAction(taskId).run() }
            } catch (e: Exception) {
                handleFailure(e)
            }
        }

        private suspend fun handleFailure(e: Exception) {
            // The backend fallback runs only for an expired pre-parse on a task with pre-parse
            // data. All other failures go straight to the error state.
            if (task.hasPreParseData() && isPreParseExpired(e)) {
                Log.w(TAG, "预解析分片已过期，回退为重新走后端解析下载: $taskId")

                try {
                    val parsedTask = parseOnBackend(task)

                    taskDao.observeTaskChanges(parsedTask)
                        .collect(TaskProgressCollector(taskId, parsedTask))
                } catch (fallbackError: Exception) {
                    Log.e(TAG, "回退为重新走后端解析下载失败: $taskId", fallbackError)
                    withContext(NonCancellable) { TaskErrorAction(taskId, fallbackError).run() }
                }
            } else {
                Log.e(TAG, "\u6d93\u5b2d\u6d47\u6d60\u8bf2\u59df\u5bee\u509a\u7236: $taskId", e)
                withContext(NonCancellable) { ErrorStateUpdater(taskId, e).run() }
            }
        }

        inner class ErrorStateUpdater(
                private val taskId: String,
                private val error: Exception,
        ) {
            suspend fun run() {
                try {
                    val success = updateTaskState(taskId, DownloadState.Error(error))
                    if (success) {
                        Log.d(TAG, "\u93b4\u612c\u59db\u93c7\u5b58\u67ca\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f77\u8d1f\u95bf\u6b12\ue1e4: $taskId")
                    } else {
                        Log.e(TAG, "\u93c7\u5b58\u67ca\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f77\u8d1f\u95bf\u6b12\ue1e4\u6fb6\u8fab\u89e6: $taskId")
                    }

                    // The sample bytes are cleared whether or not the state update succeeded. They
                    // stay if updateTaskState throws.
                    lastSampleBytes.remove(taskId)
                } catch (e: Exception) {
                    Log.e(TAG, "\u93c7\u5b58\u67ca\u95bf\u6b12\ue1e4\u6d60\u8bf2\u59df\u9418\u8235\u20ac\u4f78\u7d13\u752f? $taskId", e)
                }
            }
        }
    }

    /**
     * Maps each list of entities the source emits into domain tasks, keeping the source's emission
     * order.
     */
    class TaskListFlow(
            private val source: Flow<List<DownloadTaskEntity>>,
    ) : Flow<List<DownloadTask>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
            source.collect(TaskListCollector(collector))
        }

        class TaskListCollector(
                private val downstream: FlowCollector<List<DownloadTask>>,
        ) : FlowCollector<List<DownloadTaskEntity>> {
            override suspend fun emit(value: List<DownloadTaskEntity>) {
                downstream.emit(TaskMapper.toTasks(value))
            }
        }
    }

    class SegmentListFlow(
            private val source: Flow<List<DownloadSegmentEntity>>,
    ) : Flow<List<DownloadSegment>> {
        override suspend fun collect(collector: FlowCollector<List<DownloadSegment>>) {
            source.collect(SegmentListCollector(collector))
        }

        class SegmentListCollector(
                private val downstream: FlowCollector<List<DownloadSegment>>,
        ) : FlowCollector<List<DownloadSegmentEntity>> {
            override suspend fun emit(value: List<DownloadSegmentEntity>) {
                downstream.emit(SegmentMapper.toSegments(value))
            }
        }
    }

    class TaskFlow(
            private val source: Flow<DownloadTaskEntity?>,
    ) : Flow<DownloadTask?> {
        override suspend fun collect(collector: FlowCollector<DownloadTask?>) {
            source.collect(TaskCollector(collector))
        }

        class TaskCollector(
                private val downstream: FlowCollector<DownloadTask?>,
        ) : FlowCollector<DownloadTaskEntity?> {
            /**
             * A null entity means the task is absent, so null is passed downstream unchanged.
             */
            override suspend fun emit(value: DownloadTaskEntity?) {
                downstream.emit(value?.let { TaskMapper.toTask(it) })
            }
        }
    }

    /**
     * Does the same mapping as TaskFlow.TaskCollector, for use outside a TaskFlow.
     */
    class TaskByIdCollector(
            private val downstream: FlowCollector<DownloadTask?>,
    ) : FlowCollector<DownloadTaskEntity?> {
        override suspend fun emit(value: DownloadTaskEntity?) {
            downstream.emit(value?.let { TaskMapper.toTask(it) })
        }
    }
}
