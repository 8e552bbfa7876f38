/*
 * Click handler for a film quality option. It stores the quality in a shared ObjectRef, updates
 * the definition text and selection, then shows the definition sheet with a confirm callback.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class FilmQualityAction(
    private val selectedQuality: Ref.ObjectRef<String>,
    private val quality: String,
    private val fragment: VideoDetailFragment,
    private val view: View,
    private val list: List<View>,
    private val dialog: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        selectedQuality.element = quality
        VideoDetailFragment.setDefinitionText(fragment, quality)
        Log.d("VideoDetailFragment", "用户选择电影画质: $quality")
        VideoDetailFragment.updateSelection(fragment, view, list.filterNot { it == view })
        VideoDetailFragment.showDefinitionSheet(
            fragment,
            VideoDetailFragment.getSheetView(fragment),
            quality
        ) {
            // The ref is read when the callback runs, not when the sheet opens, so a later click
            // that overwrites it changes which quality is applied.
            VideoDetailFragment.applyDefinition(fragment, selectedQuality.element, dialog)
        }
    }
}
