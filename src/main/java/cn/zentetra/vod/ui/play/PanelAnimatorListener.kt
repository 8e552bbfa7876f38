/*
 * Completes a panel show or hide animation. When hiding, the view becomes GONE and is shifted 12
 * dp along X. When showing, the width held in the IntRef is written back to the layout params, and
 * alpha and offset are reset. Either way it clears the activity's isPanelAnimating flag.
 */
package cn.zentetra.vod.ui.play

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class PanelAnimatorListener(
        private val visible: Boolean,
        private val view: View,
        private val activity: NewPlayActivity,
        private val width:  Ref.IntRef
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (!visible) {
                view.visibility = View.GONE
                view.translationX = activity.dp2px(12).toFloat()
            } else {
                // 恢复真实宽度
                val lp = view.layoutParams
                // The IntRef is read when the animation ends, so the width it holds at that moment
                // is used.
                lp.width = width.element
                view.layoutParams = lp
                view.alpha = 1f
                view.translationX = 0f
            }
            activity.isPanelAnimating = false
        }
    }
