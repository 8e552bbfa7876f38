package cn.zentetra.vod.ui.play

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * 带颜色字体 + 点击动作的 ClickableSpan
 * @param action 点击时执行的函数
 * @param color 文字颜色
 */
class ColoredClickSpan(
    private val action: () -> Unit,
    private val color: Int
) : ClickableSpan() {
    // 实现点击交互逻辑
    override fun onClick(widget: View) {
        // 调用外部传入的函数
        action()
    }

    // 设置字体样式
    override fun updateDrawState(ds: TextPaint) {
        // Skipping super means the paint's default link color and underline never apply to this
        // text.
        ds.isUnderlineText = false // 去掉下划线
        ds.color = color // 字体颜色
    }
}
