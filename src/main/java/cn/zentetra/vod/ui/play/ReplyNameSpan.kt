/*
 * Clickable span that forwards taps to the fragment with the comment bean and the holder's
 * position. It draws without an underline or a background.
 */
package cn.zentetra.vod.ui.play

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import cn.zentetra.vod.bean.CommentBean
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 可点击文字 Span：点击交给 CommentFragment 处理（带当前条目位置）
 */
class ReplyNameSpan(
    private val fragment: CommentFragment,
    private val bean: CommentBean,
    private val holder: BaseViewHolder
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Read at click time, so the position reflects the current layout rather than the position
        // at bind time.
        val replyPos = holder.layoutPosition
        fragment.onExpandSpanClick(bean, replyPos)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        // 去除背景色
        ds.bgColor = 0
    }
}
