/*
 * An Rx error consumer that casts the received value to Throwable and forwards it, with the
 * polling context captured at construction, to AiReplyPoller.onStatusError.
 */
package app.session

import api.VodApi
import cn.zentetra.vod.bean.AiTaskBean

class AiTaskErrorConsumer(
    val taskId: Int,
    val handler: AiReplyPoller,
    val ref: kotlin.jvm.internal.Ref.IntRef,
    val onDone: (String, Boolean) -> Unit,
    val task: AiTaskBean,
    val retries: Int,
    val api: VodApi
) : io.reactivex.functions.Consumer<Any?> {
    override fun accept(err: Any?) {
        AiReplyPoller.onStatusError(taskId, handler, ref, onDone, task, retries, api, err as Throwable)
    }

}
