/*
 * Shows a centred dialog that lists play sources. The row at selectedIndex is drawn in the theme
 * colour and the others in white. Tapping a different row updates selectedIndex, tells the hosting
 * NewPlayActivity through selectPlayFrom, redraws the list and closes the dialog. Tapping the row
 * that is already selected does nothing.
 */
package cn.zentetra.vod.ui.play

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ThemeUtils
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.PlayFromBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.lang.ref.WeakReference

class PlayListDialog(context: Context, var selectedIndex: Int, val playList: List<PlayFromBean>) : Dialog(context, R.style.PlayListDialogStyle) {

    /**
     * The cast throws unless the dialog is created from a NewPlayActivity. The weak reference
     * keeps the dialog from holding the activity alive, and the selection callback is skipped if
     * the activity is gone.
     */
    var activityRef: WeakReference<NewPlayActivity> = WeakReference(context as NewPlayActivity)

    /**
     * Built lazily, on first access in onCreate, so the click handler sees the playList passed to
     * the constructor.
     */
    private val adapter:PlayFromAdapter by lazy {
        PlayFromAdapter(playList).apply {
            this.setOnItemClickListener { adapter, _, position ->
                val item = adapter.getItem(position) as PlayFromBean

                // The activity is notified only when the choice changes. The redraw happens before
                // dismiss so that reopening this same instance shows the new highlight.
                if (selectedIndex != position) {
                    selectedIndex = position
                    activityRef.get()?.selectPlayFrom(item, position)
                    this.notifyDataSetChanged()
                    dismiss()
                }
            }
        }
    }

    var spanCount = 4

    init {
        // The content view is set during construction, so the RecyclerView already exists when
        // onCreate looks it up.
        setContentView(R.layout.dialog_play_list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置窗口参数
        (window!!.attributes as WindowManager.LayoutParams).let {
            // The window wraps its content in both directions and is centred, replacing the
            // style's default size.
            it.width = WindowManager.LayoutParams.WRAP_CONTENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.gravity = Gravity.CENTER
            window!!.attributes = it
        }

        findViewById<RecyclerView>(R.id.rvSelectWorks).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvSelectWorks).adapter = adapter
    }


    inner class PlayFromAdapter(data: List<PlayFromBean>): BaseQuickAdapter<PlayFromBean, BaseViewHolder>(R.layout.item_dialog_play_source,data) {
        override fun convert(helper: BaseViewHolder, item: PlayFromBean) {
            // The highlight is recomputed on every bind from the shared selectedIndex, so
            // notifyDataSetChanged is enough to move it.
            if (helper.layoutPosition == selectedIndex) {
                helper.setTextColor(R.id.tv, ThemeUtils.getThemeColor(helper.itemView.context))
            } else {
                helper.setTextColor(R.id.tv, Color.WHITE)
            }

            // The label comes from the source's display name and is set on every bind, whether or
            // not the row is selected.
            helper.setText(R.id.tv, item.getSourceInfo().getDisplayName())
        }
    }
}
