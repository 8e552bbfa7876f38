/*
 * Invoked with the captcha ticket after verification succeeds. It builds a top-level comment
 * request, adds the captcha fields, and posts it, with isReply false for the submit listener.
 */
package cn.zentetra.vod.ui.play

import api.VodApi
import app.net.RequestSubscriber
import app.session.CaptchaParamsFiller

/**
 * 普通评论验证码成功后的提交动作。
 */
internal class PostCommentAction(
    private val content: String,
    private val fragment: CommentFragment,
    private val vodApi: VodApi,
    private val callback: CommentDialog.CommentListener
) : (String) -> Unit {
    override fun invoke(ticket: String) {
        val commentParams = mutableMapOf<String, Any>()
        commentParams["content"] = content.trim()
        // A zero parent id, here and in the token call below, marks a top-level comment, unlike
        // ReplyPostAction.
        commentParams["parentId"] = 0
        commentParams["requestId"] = fragment.buildCaptchaTokenFor(content, 0)
        CaptchaParamsFiller.putCaptchaParams(commentParams, ticket)
        // Throws NullPointerException when the fragment holds no video bean.
        val bean = fragment.getVodBean()!!
        RequestSubscriber.subscribeForFragment(
            fragment,
            vodApi.postMovieCommentMap(bean.vodId, commentParams),
            fragment.createSubmitListenerFor(callback, false, content)
        )
    }
}
