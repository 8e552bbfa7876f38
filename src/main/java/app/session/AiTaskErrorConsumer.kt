package app.session

import api.VodApi
import cn.zentetra.vod.bean.AiTaskBean

class AiTaskErrorConsumer(
    val taskId: Int,
    val handler: AiReplyPoller,
    val ref: kotlin.jvm.internal.k1_2.f_2,
    val onDone: jg.p_2<*, *, *>,
    val task: AiTaskBean,
    val retries: Int,
    val api: VodApi
) : be.g_2<Any?> {
    /**
     * The value must be a Throwable, or the cast throws. The retry state is passed through
     * unchanged.
     */
    override fun accept(err: Any?) {
        AiReplyPoller.onStatusError(
            taskId = taskId,
            handler = handler,
            ref = ref,
            onDone = onDone,
            task = task,
            retries = retries,
            api = api,
            err = err as Throwable
        );
    }

}
