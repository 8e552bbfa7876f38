/*
 * Shows quality names in a three-column grid inside a full-height dialog anchored to the end edge,
 * highlighting the entry at selectedIndex. The constructor copies the names, clamps selectedIndex
 * and sets the layout; onCreate configures the window, binds views and attaches the adapter. A tap
 * on a cell stores its index, reports its name to the listener, shows it as the current quality
 * and closes the dialog. A switch saves an auto-select preference through SPUtils, on by default.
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
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.R
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.lang.ref.WeakReference

/**
 * 清晰度选择对话框
 */
class ResolutionDialog(
    context: Context,
    names: List<String>,
    private val listener: ResolutionSelectListener,
    var selectedIndex: Int = 0,
) : Dialog(context, R.style.PlayListDialogStyle) {
    companion object {
        private const val KEY_AUTO_SELECT = "KEY_AUTO_SELECT_RESOLUTION"
        private const val DEFAULT_AUTO_SELECT = true
    }

    private lateinit var rvResolution: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var ivClose: ImageView
    private lateinit var tvCurrentResolution: TextView
    private lateinit var switchAutoResolution: SwitchCompat

    private val resolutionList = ArrayList<String>()
    /**
     * The context must be a NewPlayActivity; any other context throws ClassCastException when the
     * dialog is built.
     */
    private val wrActivity = WeakReference(context as NewPlayActivity)

    /**
     * Built lazily on first use in onCreate, after tvCurrentResolution is bound, which the click
     * handler writes to.
     */
    private val mAdapter by lazy {
        ResolutionAdapter(resolutionList).apply {
            setOnItemClickListener { _, _, i ->
                selectedIndex = i
                // The listener receives the name, not the index: tapping index 1 of ["1080P",
                // "720P"] reports "720P".
                listener.onResolutionSelected(resolutionList[i])
                tvCurrentResolution.text = resolutionList[i]
                // Redraws every cell so convert clears the old highlight and applies the new one.
                notifyDataSetChanged()
                dismiss()
            }
        }
    }

    init {
        // The episode's qualities, best first: each index is one of them.
        resolutionList.addAll(names)
        // Example: index 5 with three names becomes 0. A negative index is kept; it then
        // highlights no cell and leaves the current-quality text unset.
        if (selectedIndex >= resolutionList.size) { selectedIndex = 0 }
        // Content is set here so the findViewById calls in onCreate find the layout's views.
        setContentView(R.layout.dialog_resolution_list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window!!.let { w ->
            w.setBackgroundDrawable(null)
            w.decorView.setPadding(0, 0, 0, 0)
            w.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            // Wrap-content width, full height and END gravity keep the panel against the end edge
            // of the screen.
            w.attributes = w.attributes.apply {
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                gravity = Gravity.END
                x = 0
                y = 0
                flags = flags or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        0x80000000.toInt()
                type = WindowManager.LayoutParams.TYPE_APPLICATION
            }
            w.setWindowAnimations(R.style.SlideDialogAnimation)
        }

        setCancelable(true)
        setCanceledOnTouchOutside(true)
        tvTitle = findViewById(R.id.tv_title)
        ivClose = findViewById(R.id.iv_close)
        rvResolution = findViewById(R.id.rv_resolution_list)
        tvCurrentResolution = findViewById(R.id.tv_current_resolution)
        switchAutoResolution = findViewById(R.id.switch_auto_resolution)
        // The shared layout's 记住清晰度选择 switch belongs to the player panel's dialog.
        findViewById<View>(R.id.switch_remember_resolution).visibility = View.GONE

        // The range check skips the label for a negative index.
        if (selectedIndex in resolutionList.indices) { tvCurrentResolution.text = resolutionList[selectedIndex] }

        // Reads the stored choice, true when never saved; each toggle is written at once.
        val autoSelect = SPUtils.getInstance().getBoolean(KEY_AUTO_SELECT, DEFAULT_AUTO_SELECT)
        switchAutoResolution.isChecked = autoSelect
        switchAutoResolution.setOnCheckedChangeListener { _, isChecked ->
            SPUtils.getInstance().put(KEY_AUTO_SELECT, isChecked)
        }

        ivClose.setOnClickListener { dismiss() }
        // Three columns: five names fill one full row and two cells of the next.
        rvResolution.layoutManager = GridLayoutManager(context, 3)
        rvResolution.adapter = mAdapter
    }

    inner class ResolutionAdapter(data: List<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_dialog_resolution_grid, data) {
        override fun convert(helper: BaseViewHolder, item: String) {
            val pos = helper.layoutPosition
            val tvValue = helper.getView<TextView>(R.id.tv_resolution_value)
            tvValue.text = data[pos]

            // The cell whose layout position equals selectedIndex gets the selected background
            // with black text; all others get the normal background with white text.
            if (pos == selectedIndex) {
                helper.itemView.setBackgroundResource(R.drawable.bg_speed_selected)
                tvValue.setTextColor(Color.BLACK)
            } else {
                helper.itemView.setBackgroundResource(R.drawable.bg_speed_normal)
                tvValue.setTextColor(Color.WHITE)
            }
        }
    }
}
