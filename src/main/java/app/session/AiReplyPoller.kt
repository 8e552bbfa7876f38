/*
 * Polls the status of an AI reply task on the main thread and reports readable progress through a
 * callback. Polling stops when the task completes, goes to review, leaves the queued/running
 * states, runs out of attempts, or hits too many network errors in a row. startPolling cancels any
 * earlier run and then calls pollStatus. pollStatus checks the status and schedules fetchStatus on
 * the main-looper handler, and each fetched result or error feeds back into pollStatus with a
 * higher attempt number. A generation counter lets cancel invalidate every pending step, and a
 * shared Ref.IntRef counts consecutive fetch failures.
 */
package app.session

import android.os.Handler
import android.os.Looper
import api.VodApi
import cn.zentetra.vod.bean.AiTaskBean
import cn.zentetra.vod.bean.BaseResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

/**
 * AI 回复轮询器 — 管理任务状态轮询。
 */
class AiReplyPoller {

    /**
     * With these values a task stuck in queued/running is polled for attempts 0 through 69, about
     * 1000 + 69 × 1200 = 83,800 ms of scheduled delay plus request time, before the give-up
     * message at attempt 70.
     */
    companion object {
        private const val MAX_ATTEMPTS = 70
        private const val POLL_INTERVAL_MS = 1200L
        private const val FIRST_POLL_DELAY_MS = 1000L
        private const val NETWORK_RETRY_LIMIT = 3
        private const val NETWORK_RETRY_DELAY_MS = 1500L

        @JvmStatic
        fun pollStatus(
            gen: Int,
            poller: AiReplyPoller,
            onProgress: (progress: String, done: Boolean) -> Unit,
            api: VodApi,
            errorCount: Ref.IntRef,
            task: AiTaskBean,
            attempt: Int
        ) {
            // Every step carries the generation captured at start; once cancel or a new
            // startPolling bumps it, stale callbacks return here without reporting.
            if (gen != poller.generation) return
            // Only queued and running fall through to keep polling; completed is the single case
            // reported with done = true, and any other value, including null, ends polling with a
            // message.
            when (task.status) {
                "completed" -> { onProgress("AI 已回复", true); return }
                "pending_review" -> { onProgress("AI 回复待审核", false); return }
                "queued", "running" -> {}
                null -> { onProgress("AI 暂未回复，你的评论已保留", false); return }
                else -> { onProgress("AI 暂未回复，你的评论已保留", false); return }
            }
            // The generating message is shown once, on the first pass only.
            if (attempt == 0) onProgress("AI 正在生成回复", false)
            // Retries after network errors also advance attempt, so they count against this limit
            // too.
            if (attempt >= MAX_ATTEMPTS) { onProgress("AI 仍在处理中，可稍后刷新评论", false); return }
            val delay = if (attempt == 0) FIRST_POLL_DELAY_MS else POLL_INTERVAL_MS
            // Posted to the main-looper handler; cancel drops all such pending posts with
            // removeCallbacksAndMessages(null).
            poller.handler.postDelayed({ fetchStatus(gen, poller, api, task, errorCount, attempt, onProgress) }, delay)
        }

        private fun fetchStatus(gen: Int, poller: AiReplyPoller, api: VodApi, task: AiTaskBean, errorCount: Ref.IntRef, attempt: Int, onProgress: (progress: String, done: Boolean) -> Unit) {
            if (gen != poller.generation) return
            val id = task.id
            // Kept in the composite so cancel can dispose an in-flight request; results are
            // observed on the main thread, the same thread the handler uses.
            poller.disposables.add(
                api.getAiTask(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(AiTaskResultConsumer(errorCount, attempt, task, gen, poller, onProgress, api),
                        AiTaskErrorConsumer(gen, poller, errorCount, onProgress, task, attempt, api))
            )
        }

        internal fun onStatusFetched(errorCount: Ref.IntRef, attempt: Int, task: AiTaskBean, gen: Int, poller: AiReplyPoller, onProgress: (progress: String, done: Boolean) -> Unit, api: VodApi, r: BaseResult<AiTaskBean>) {
            // Any delivered result, even an unsuccessful one, resets the consecutive-error count.
            errorCount.element = 0
            // Without usable data the previous task, which was still queued or running, is reused,
            // so polling simply continues.
            if (r.isSuccess && r.data != null) pollStatus(gen, poller, onProgress, api, errorCount, r.data!!, attempt + 1)
            else pollStatus(gen, poller, onProgress, api, errorCount, task, attempt + 1)
        }

        internal fun onStatusError(gen: Int, poller: AiReplyPoller, errorCount: Ref.IntRef, onProgress: (progress: String, done: Boolean) -> Unit, task: AiTaskBean, attempt: Int, api: VodApi, @Suppress("UNUSED_PARAMETER") e: Throwable?) {
            if (gen != poller.generation) return
            // Example: three failures in a row each schedule a retry after 1500 ms; the fourth
            // raises the count to 4, over the limit of 3, and polling stops with the paused
            // message.
            errorCount.element++
            if (errorCount.element <= NETWORK_RETRY_LIMIT) poller.handler.postDelayed({ retryPoll(task, attempt, gen, poller, onProgress, api, errorCount) }, NETWORK_RETRY_DELAY_MS)
            else onProgress("AI 状态查询已暂停，可稍后刷新评论", false)

        }

        /**
         * Re-enters pollStatus with the last known task, which re-checks generation and status and
         * then waits the normal interval before fetching again.
         */
        private fun retryPoll(task: AiTaskBean, attempt: Int, gen: Int, poller: AiReplyPoller, onProgress: (progress: String, done: Boolean) -> Unit, api: VodApi, errorCount: Ref.IntRef) {
            pollStatus(gen, poller, onProgress, api, errorCount, task, attempt + 1)
        }
    }

    /**
     * Changed only by cancel; compared against the value each callback captured.
     */
    private var generation = 0
    private val handler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()

    fun cancel() {
        generation++
        disposables.clear()
        handler.removeCallbacksAndMessages(null)
    }

    fun startPolling(task: AiTaskBean?, onProgress: (progress: String, done: Boolean) -> Unit) {
        val tid = task?.id
        // A null task or blank id starts nothing and leaves any earlier polling running, since
        // cancel is not reached.
        if (task == null || tid.isNullOrEmpty()) return
        cancel()
        // Read after cancel so this run owns the new generation.
        val gen = generation
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // A fresh error counter per run, starting at zero.
        val ec = Ref.IntRef()
        pollStatus(gen, this, onProgress, api, ec, task, 0)
    }
}
