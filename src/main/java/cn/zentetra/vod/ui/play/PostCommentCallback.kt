/*
 * Handles the server response to a posted comment or reply. On success it picks the comment id to
 * focus and either starts AI task polling or schedules two timed refreshes. It then shows a toast,
 * reloads comments from page one and closes the input. On error it writes a message to the input
 * preview chosen by the error kind.
 */
package cn.zentetra.vod.ui.play

import app.net.callback.ApiCallback
import app.session.BindPromptDialog
import app.session.ToastUtils2
import cn.zentetra.vod.bean.MovieCommentPostData
import exception.ApiException

/**
 * 评论 / 回复提交的 POST 回调。
 */
internal class PostCommentCallback(
    private val isReply: Boolean,
    private val fragment: CommentFragment,
    private val content: String,
    private val inputCallback: CommentDialog.CommentListener
) : ApiCallback<MovieCommentPostData>(false) {

    override fun onSuccess(data: MovieCommentPostData) {
        // For a reply with a positive reply target, the target id is focused. Otherwise the new
        // comment's id is used, or 0 when the server returns none.
        val commentId = when {
            isReply && fragment.getReplyTargetId() > 0 -> fragment.getReplyTargetId()
            else -> data.id ?: 0L
        }
        // content 含 @AI（忽略大小写），或当前回复目标为 AI 评论 → 视为 AI 对话
        val isAiConversation = content.contains("@AI", ignoreCase = true) || fragment.isReplyToAiComment()
        val aiTaskId = data.aiTask
        // A returned AI task id takes priority: results arrive through polling and
        // PostResultCallback instead of the timed refreshes.
        if (aiTaskId != null) {
            fragment.lifecycleHelper.startPolling(
                aiTaskId,
                PostResultCallback(fragment, commentId)
            )
        } else if (isAiConversation && commentId > 0) {
            // 无任务字段时，延迟 3 秒和 6 秒各刷新一次评论
            fragment.view?.postDelayed({ refreshAfterDelay(fragment, commentId) }, 3000)
            fragment.view?.postDelayed({ refreshAfterLongerDelay(fragment, commentId) }, 6000)
        }

        // Status 0 means the post awaits review, and this text replaces the reply or comment
        // success text.
        val isPending = data.status == 0
        ToastUtils2.showShort(
            fragment.requireContext(),
            if (isPending) "提交成功，审核通过后可见" else if (isReply) "回复成功" else "评论成功"
        )
        fragment.setPageNumber(1)
        // Only AI conversations pass commentId to focus; other posts reload with 0.
        fragment.loadComments(true, if (isAiConversation) commentId else 0)
        if (isReply) fragment.resetReplyTarget()
        inputCallback.onCancel()
    }

    override fun onError(e: ApiException) {
        if (BindPromptDialog.isBindRequired(e)) {
            inputCallback.onPreview("")
            BindPromptDialog.showBindPrompt(fragment.requireContext(), e)
        } else if (e.code == "422") {
            // 违规内容 → 内联提示
            inputCallback.onPreview("内容包含违规信息，请修改后再试")
        } else if (e.code == "400") {
            val msg = e.message
            // Upload-limit messages are shown as they are; other 400 messages get a reply or
            // comment failure prefix.
            val isUploadLimit = msg != null && (
                    msg.contains("上传次数已达上限") || msg.contains("已达上限")
                    )
            if (isUploadLimit) {
                inputCallback.onPreview(msg)
            } else {
                val type = if (isReply) "回复" else "评论"
                inputCallback.onPreview("${type}失败: $msg")
            }
        } else {
            val type = if (isReply) "回复" else "评论"
            inputCallback.onPreview("${type}失败: ${e.message}")
        }
    }

    companion object {
        private fun refreshAfterDelay(fragment: CommentFragment, commentId: Long) {
            // Skips the refresh if the fragment was detached or lost its view during the delay.
            if (!fragment.isAdded || fragment.view == null) return
            fragment.loadComments(true, commentId)
        }

        private fun refreshAfterLongerDelay(fragment: CommentFragment, commentId: Long) {
            if (!fragment.isAdded || fragment.view == null) return
            fragment.loadComments(true, commentId)
        }
    }
}
