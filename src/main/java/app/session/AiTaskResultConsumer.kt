package app.session

import api.VodApi
import cn.zentetra.vod.bean.AiTaskBean
import cn.zentetra.vod.bean.BaseResult

class AiTaskResultConsumer(
    val ref: kotlin.jvm.internal.Ref.IntRef,
    val index: Int,
    val task: AiTaskBean,
    val retries: Int,
    val handler: AiReplyPoller,
    val onDone: kotlin.jvm.functions.Function2<*, *, *>,
    val api: VodApi
) : io.reactivex.functions.Consumer<Any?> {
    /**
     * The value must be a BaseResult, or the cast throws ClassCastException. All captured fields
     * are forwarded unchanged.
     */
    override fun accept(statusRes: Any?){
        AiReplyPoller.onStatusFetched(
            ref = ref,
            index = index,
            task = task,
            retries = retries,
            handler = handler,
            onDone = onDone,
            api = api,
            statusRes = statusRes as BaseResult<AiTaskBean?>
        )
    }

}
