/*
 * Receives a polling result message and a refresh flag. It does nothing once the fragment is
 * detached or has no view; otherwise it shows a toast and, if asked, reloads comments focused on
 * commentId.
 */
package cn.zentetra.vod.ui.play

import app.session.ToastUtils2

/**
 * 评论提交后任务结果回调：提示消息，需要时刷新评论。
 */
internal class PostResultCallback(
    private val fragment: CommentFragment,
    private val commentId: Long
) : (String, Boolean) -> Unit {
    override fun invoke(message: String, shouldRefresh: Boolean) {
        if (!fragment.isAdded || fragment.view == null) return
        ToastUtils2.showShort(fragment.requireContext(), message)
        if (shouldRefresh) {
            fragment.loadComments(true, commentId)
        }
    }
}
