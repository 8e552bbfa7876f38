/*
 * Forwards a reaction on a reply, with its action type, to reactToCommentFor, together with the
 * parent comment and the holder's layout position read at invoke time.
 */
package cn.zentetra.vod.ui.play

import cn.zentetra.vod.bean.CommentBean
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 回复互动点击处理器：提取真实位置 → 交给 CommentFragment 处理
 */
internal class ReplyTypeHandler(
    private val fragment: CommentFragment,
    private val bean: CommentBean,
    private val holder: BaseViewHolder
) : (CommentBean, Int, String) -> Unit {
    override fun invoke(reply: CommentBean, replyPos: Int, actionType: String) {
        val actualFollowPos = holder.layoutPosition
        fragment.reactToCommentFor(reply, replyPos, actionType, bean, actualFollowPos)
    }
}
