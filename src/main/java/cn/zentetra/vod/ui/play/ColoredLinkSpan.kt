package cn.zentetra.vod.ui.play

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * 带颜色字体的点击 Span
 *
 * 点击时执行传入的函数，绘制时去除下划线并使用指定颜色
 *
 * @param action 点击时执行的函数
 * @param color 文字颜色
 */
class ColoredLinkSpan(
    private val action: () -> Unit,
    private val color: Int
) : ClickableSpan() {

    override fun onClick(widget: View) {
        action()
    }

    /**
     * Not calling super replaces the default link color and underline with this span's own style.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false  // 去除下划线
        ds.color = color  // 使用指定的颜色
    }
}
