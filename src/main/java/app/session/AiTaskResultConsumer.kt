/*
 * An Rx success consumer that casts each emitted value to BaseResult<AiTaskBean> and hands it,
 * with the polling context captured at construction, to AiReplyPoller.onStatusFetched.
 */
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
    val onDone: (String, Boolean) -> Unit,
    val api: VodApi
) : io.reactivex.functions.Consumer<Any?> {
    override fun accept(statusRes: Any?){
        AiReplyPoller.onStatusFetched(ref, index, task, retries, handler, onDone, api, statusRes as BaseResult<AiTaskBean>)
    }

}
