/*
 * Invoked with the captcha ticket after verification. It posts a reply using the parent id, target
 * comment id and request id fixed at construction, plus the captcha fields, and the submit
 * listener handles the result in reply mode.
 */
package cn.zentetra.vod.ui.play

import api.VodApi
import app.net.RequestSubscriber
import app.session.CaptchaParamsFiller

/**
 * 回复提交验证码成功后的提交动作。
 */
internal class ReplyPostAction(
    private val content: String,
    private val parentId: Int,
    private val replyToCommentId: Int,
    private val requestId: String,
    private val fragment: CommentFragment,
    private val vodApi: VodApi,
    private val callback: CommentDialog.CommentListener
) : (String) -> Unit {
    override fun invoke(ticket: String) {
        val commentParams = mutableMapOf<String, Any>()
        commentParams["content"] = content.trim()
        commentParams["parentId"] = parentId
        commentParams["replyToCommentId"] = replyToCommentId
        // The caller supplies requestId here, whereas PostCommentAction builds it at invoke time.
        commentParams["requestId"] = requestId
        CaptchaParamsFiller.putCaptchaParams(commentParams, ticket)
        val bean = fragment.getVodBean()!!
        RequestSubscriber.subscribeForFragment(
            fragment,
            vodApi.postMovieCommentMap(bean.vodId, commentParams),
            fragment.createSubmitListenerFor(callback, true, content)
        )
    }
}
