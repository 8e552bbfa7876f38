/*
 * Shows a full-height dialog at the end edge of the screen with a grid of play sources from a list
 * of UrlBean, and highlights the entry at selectedIndex. The content view is set in init. onCreate
 * then sets up the window and binds the grid to an adapter that is created the first time it is
 * used. Tapping a different entry stores its index, asks the hosting NewPlayActivity to switch
 * source and update its selection, redraws the grid and closes the dialog. The adapter reads
 * spanCount and selectedIndex from the dialog on every bind.
 */
package cn.zentetra.vod.ui.play

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.UrlBean
import cn.zhuzhumeiju.android.R.id as AndroidIdResources
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.lang.ref.WeakReference
import app.config.ThemeUtils

/**
 * 来源选择对话框
 * 用于显示播放源列表
 */
class PlaySourceDialog(
    context: Context,
    var selectedIndex: Int,
    val playList: List<UrlBean>
) : Dialog(context, R.style.PlayListDialogStyle) {

    /**
     * The cast requires a NewPlayActivity context and throws ClassCastException for any other
     * context. The weak reference can return null later; a tap then only updates the local
     * selection.
     */
    private var activityRef: WeakReference<NewPlayActivity> = WeakReference<NewPlayActivity>(context as NewPlayActivity)
    /**
     * Starts at 5, but init sets it to 3 before onCreate runs, so the grid has 3 columns and rows
     * take the 90dp branch in convert.
     */
    private var spanCount = 5
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var ivClose: ImageView
    private lateinit var tvTitle: TextView

    // 使用延迟初始化创建适配器
    private val adapter: PlaySourceAdapter by lazy {
        // Created on first access in onCreate. Tapping the position that is already selected is
        // ignored and leaves the dialog open.
        PlaySourceAdapter(playList).apply {
            // 设置点击事件
            setOnItemClickListener { _, _, position ->
                if (this@PlaySourceDialog.selectedIndex != position) {
                    // Stored before the redraw below so that the new row gets the theme colour.
                    this@PlaySourceDialog.selectedIndex = position
                    // 通知 Activity 切换播放源
                    val activity = activityRef.get()
                    activity?.let {
                        // 切换到新的播放源
                        it.switchPlaySource(position)
                        // 更新线路选择
                        it.updateSourceSelection(position)
                    }
                    // Rebinds every row because both the old and the new selected row change
                    // colour.
                    notifyDataSetChanged()
                    dismiss()
                }
            }
        }
    }

    init {
        // Setting the layout here lets the findViewById calls in onCreate resolve their views.
        setContentView(R.layout.dialog_play_list)
        spanCount = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置对话框窗口属性为全屏
        val window = window!!
        // Clears the window background so only the inflated layout is drawn.
        window.setBackgroundDrawable(null)

        // 移除装饰视图的内边距
        window.decorView.setPadding(0, 0, 0, 0)

        // 设置窗口标志以覆盖整个屏幕（包括导航栏）
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Wrap-content width, full height and END gravity pin the panel to the end edge (the right
        // edge in left-to-right layouts). The layout sets its width, and x and y of 0 add no
        // offset.
        val params = window.attributes
        // 设置宽度为包裹内容（让内容撑开）
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        // 高度填充整个屏幕
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        // 设置重力，从右侧开始
        params.gravity = Gravity.END

        // 设置窗口位置
        params.x = 0
        params.y = 0

        // 设置全屏属性和系统栏背景绘制
        params.flags = params.flags or
                // The flags are ORed into the existing ones, so flags already set on the window
                // are kept.
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS

        // 设置窗口类型
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION

        window.attributes = params

        // 设置动画
        window.setWindowAnimations(R.style.SlideDialogAnimation)

        // 设置点击对话框外部关闭
        setCancelable(true)
        // Tapping outside the panel or pressing back closes it without changing the source.
        setCanceledOnTouchOutside(true)

        recyclerView = findViewById(AndroidIdResources.rvSelectWorks)
        ivClose = findViewById(R.id.iv_close)
        tvTitle = findViewById(R.id.tv_title)

        tvTitle.text = context.getString(R.string.selection_play_source)
        
        // 设置关闭按钮点击事件
        ivClose.setOnClickListener {
            dismiss()
        }

        recyclerView.layoutManager =
            GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    /**
     * 播放源适配器
     */
    private inner class PlaySourceAdapter(data: List<UrlBean>) :
        BaseQuickAdapter<UrlBean, BaseViewHolder>(R.layout.item_dialog_play_list, data) {

        override fun convert(helper: BaseViewHolder, item: UrlBean) {
            // 根据列数调整宽度
            if (spanCount == 3) {
                // Width is set on each bind: 90dp when there are three columns, otherwise 50dp,
                // converted to pixels for the current density.
                val layoutParams = helper.itemView.layoutParams
                layoutParams.width = ConvertUtils.dp2px(90f)
                helper.itemView.layoutParams = layoutParams

            } else {
                val layoutParams = helper.itemView.layoutParams
                layoutParams.width = ConvertUtils.dp2px(50f)
                helper.itemView.layoutParams = layoutParams
            }

            // layoutPosition is compared with selectedIndex, so the row order must match the
            // playList order.
            val position = helper.layoutPosition
            if (position == this@PlaySourceDialog.selectedIndex) {
                helper.setTextColor(R.id.tv, ThemeUtils.getThemeColor(helper.itemView.context))
            } else {
                helper.setTextColor(R.id.tv, Color.WHITE)
            }

            // 设置播放源名称，能匹配出集数时仅显示集数
            val episodeLabel = getEpisodeLabel(position, item)
            helper.setText(R.id.tv, episodeLabel)
        }

        private fun getEpisodeLabel(index: Int, item: UrlBean): String {
            // A name that is blank or only whitespace counts as missing.
            val name = item.name?.trim()?.takeIf { it.isNotEmpty() }
            if (name != null) {
                // Accepts an optional 第 prefix, leading zeros, digits and an optional 集, 话 or 期
                // suffix. For example, 第007话 gives 7 and 12 gives 12. A name with any other text,
                // such as 12 HD, is shown unchanged.
                val match = "^第?0*(\\d+)(集|话|期)?$".toRegex().find(name)
                val number = match?.groupValues?.getOrNull(1)?.takeIf { !it.isNullOrBlank() }
                if (number != null) return number
                return name
            }

            // Without a name, a positive nid is shown. Otherwise the label is the 1-based index,
            // so row 0 with nid 0 reads 1.
            if (item.nid > 0) {
                return item.nid.toString()
            }

            return (index + 1).toString()
        }
    }
}
