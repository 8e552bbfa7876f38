/*
 * On a reply click, passes the clicked reply and the parent comment bean captured at construction
 * to prepareReplyFor.
 */
package cn.zentetra.vod.ui.play

import cn.zentetra.vod.bean.CommentBean

/**
 * 回复点击处理器：交给 CommentFragment 处理
 */
internal class ReplyHandler(
    private val fragment: CommentFragment,
    private val bean: CommentBean
) : (CommentBean) -> Unit {
    override fun invoke(reply: CommentBean) {
        fragment.prepareReplyFor(reply, bean)
    }
}
