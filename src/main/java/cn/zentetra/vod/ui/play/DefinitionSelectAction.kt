/*
 * Click handler for one quality option in a bottom sheet. It puts the quality in the text view and
 * on the fragment, updates the selection and resets it, closes the sheet if there is one, and
 * confirms with a short toast.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog

class DefinitionSelectAction(
    private val textView: TextView,
    private val quality: String,
    private val fragment: VideoDetailFragment,
    private val view: View,
    private val list: List<View>,
    private val dialog: BottomSheetDialog?
) : () -> Unit {
    override fun invoke() {
        textView.text = quality
        VideoDetailFragment.setDefinitionText(fragment, quality)
        Log.d("VideoDetailFragment", "用户选择画质: $quality")

        // The clicked view is passed on its own, and the list passed beside it has that view
        // removed.
        VideoDetailFragment.updateSelection(fragment, view, list.filterNot { item -> item == view })
        VideoDetailFragment.resetSelection(fragment)

        dialog?.dismiss()

        Toast.makeText(
            fragment.activity,
            "已选择${quality}清晰度",
            Toast.LENGTH_SHORT
        ).show()
    }
}
