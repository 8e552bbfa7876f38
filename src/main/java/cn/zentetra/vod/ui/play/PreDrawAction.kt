/*
 * Callback that sets the shared flag to true, then hands all its captured values, that flag
 * included, to refreshPreDraw, which therefore always sees the flag already set.
 */
package cn.zentetra.vod.ui.play

import android.view.ViewTreeObserver
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PreDrawAction(
    private val flag: Ref.BooleanRef,
    private val enabled: Boolean,
    private val listener: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
    private val titleView: TextView,
    private val title: String?,
    private val subtitleView: TextView,
    private val done: Ref.BooleanRef,
    private val fragment: VideoDetailFragment,
    private val count: Int,
    private val tag: String
) : () -> Unit {
    override fun invoke() {
        flag.element = true
        VideoDetailFragment.refreshPreDraw(enabled, listener, titleView, title, subtitleView, done, flag, fragment, count, tag)
    }
}
