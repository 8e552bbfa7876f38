/*
 * Adapts PlayOperationGuide.onNextClicked to a View.OnClickListener. The constructor captures the
 * guide's selection reference, visible items, controller, steps, activity and views. Each click
 * forwards them unchanged together with the clicked view. selectionRef is a Ref.ObjectRef, so a
 * selection stored through it is seen by every holder of the same ref.
 */
package cn.zentetra.vod.ui.play

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import kotlin.jvm.internal.Ref

/**
 * 点击监听器类，将点击事件连同引导相关的视图转交给onNextClicked处理
 */
class GuideClickListener(
    private val selectionRef: Ref.ObjectRef<TreeSelectionUpdate.Selection>,
    private val items: List<TreeSelectionUpdate.VisibleItem>,
    private val guideController: PlayOperationGuide.GuideController,
    private val steps: List<FocusGuideOverlay.GuideStep>,
    private val activity: Activity,
    private val anchorView: View,
    private val scrollView: NestedScrollView,
    private val container: ViewGroup,
    private val firstLabel: TextView,
    private val secondLabel: TextView,
    private val thirdLabel: TextView,
    private val fourthLabel: TextView,
    private val dimView: PlayOperationGuideDimView,
    private val nextBtn: View,
    private val skipBtn: View
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments go in the exact order of onNextClicked's parameters, with the clicked view
        // last; reordering same-typed labels would silently swap them.
        PlayOperationGuide.onNextClicked(
            selectionRef,
            items,
            guideController,
            steps,
            activity,
            anchorView,
            scrollView,
            container,
            firstLabel,
            secondLabel,
            thirdLabel,
            fourthLabel,
            dimView,
            nextBtn,
            skipBtn,
            view
        )
    }
}
