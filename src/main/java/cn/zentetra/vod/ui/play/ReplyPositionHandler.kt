/*
 * Forwards a reply and its position to showCommentActionsFor, together with the parent comment
 * bean and the holder's layout position. The layout position is read when invoked, so it matches
 * the current list.
 */
package cn.zentetra.vod.ui.play

import cn.zentetra.vod.bean.CommentBean
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 回复位置点击处理器：提取真实位置 → 交给 CommentFragment 处理
 */
internal class ReplyPositionHandler(
    private val fragment: CommentFragment,
    private val bean: CommentBean,
    private val holder: BaseViewHolder
) : (CommentBean, Int) -> Unit {
    override fun invoke(reply: CommentBean, replyPos: Int) {
        val actualFollowPos = holder.layoutPosition
        fragment.showCommentActionsFor(reply, replyPos, bean, actualFollowPos)
    }
}
