/*
 * Presents a side panel that picks a playback speed from a three-column grid of preset labels plus
 * one custom entry, and also edits the long-press speed and a left-press rewind switch. The
 * constructor fills the labels, decides which cell starts highlighted and inflates the layout.
 * onCreate then binds the views, seeds both seek bars and wires every listener. Choosing a preset,
 * or applying or re-tapping the custom speed, hands a label such as "1.25X" or "1.30X" to the
 * SpeedSelectListener and closes the dialog. The custom, long-press and left-press panels each
 * replace the main container while shown, and the close icon backs out of an open panel before it
 * dismisses.
 */
package cn.zentetra.vod.ui.play

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.lang.ref.WeakReference

import cn.zentetra.vod.R

/**
 * initialIndex indexes speedList in grid order, with 2.0X first and the custom entry last.
 * Together with speed it decides whether the custom cell starts selected.
 */
class PlaybackSpeedDialog(
    context: Context,
    private val listener: SpeedSelectListener,
    initialIndex: Int,
    var speed: Float = 1.0f
) : Dialog(context, R.style.PlayListDialogStyle) {
    
    private lateinit var ivClose: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTitle: TextView

    private lateinit var layoutCustom: View
    private lateinit var seekBarCustom: SeekBar
    private lateinit var tvCustomValue: TextView
    private lateinit var btnApplyCustom: TextView
    private lateinit var layoutLongPressItem: LinearLayout
    private lateinit var layoutLongPressSpeed: LinearLayout
    private lateinit var tvLongPressValue: TextView
    private lateinit var seekBarLongPress: SeekBar
    private lateinit var tvLongPressCustomValue: TextView
    private lateinit var btnApplyLongPress: TextView
    private lateinit var ivLongPressArrow: ImageView
    private lateinit var layoutLeftPressInfo: LinearLayout
    private lateinit var ivLeftPressInfo: ImageView
    private lateinit var switchLeftPressInfo: SwitchCompat

    /**
     * The last index means the custom cell, which only draws as selected while customSelected is
     * also true.
     */
    private var selectedIndex = initialIndex
    /**
     * The cast requires a NewPlayActivity context; any other context throws ClassCastException
     * while the dialog is being constructed.
     */
    private var activityRef: WeakReference<NewPlayActivity> = WeakReference(context as NewPlayActivity)



    /**
     * customSpeed follows the custom seek bar live. savedCustomSpeed is what the custom cell shows
     * and re-applies, and it changes only on apply or in initSelection.
     */
    private var customSpeed = 0.5f
    private var savedCustomSpeed = 0.5f

    /**
     * Tells the adapter whether the highlight belongs to the custom cell or to a preset.
     */
    private var customSelected = false
    
    /**
     * Preset labels are sent to the listener unchanged. The custom option must stay last, because
     * every custom check compares against speedList.size - 1.
     */
    private val speedList = ArrayList<String>()
    /**
     * Loaded from preferences in init and updated live by its seek bar; it is written back only
     * when the long-press apply button is pressed.
     */
    private var longPressSpeed = 3.0f
    
    /**
     * This block follows every field initializer, so the values initSelection writes are not
     * overwritten afterwards.
     */
    init {
        speedList.add("2.0X")
        speedList.add("1.5X")
        speedList.add("1.25X")
        speedList.add("1.0X")
        speedList.add("0.75X")
        speedList.add(context.getString(R.string.custom_option))

        // 初始化选中状态
        initSelection()

        // 加载长按倍速设置
        longPressSpeed = SPUtils.getInstance().getFloat("KEY_LONG_PRESS_SPEED", 3.0f)

        // 加载左按快退设置
        SPUtils.getInstance().getBoolean("KEY_LEFT_PRESS_REWIND", true)

        // Inflating in the constructor lets onCreate find every view with findViewById.
        setContentView(R.layout.dialog_speed_list)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Clearing the window background and decor padding lets the layout fill the window without
        // the theme's dialog frame.
        window?.setBackgroundDrawable(null)
        
        // 消除视图本身的内边距
        window?.decorView?.setPadding(0, 0, 0, 0)
        
        // 设置全屏显示
        val decorView = window?.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        decorView?.systemUiVisibility = uiOptions
        
        // 设置窗口属性
        val params = window!!.attributes
        // A full-height window that wraps its content width and is pinned to the end edge shows
        // the dialog as a side panel.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.END
        params.x = 0  // 确保没有水平偏移
        params.y = 0  // 确保没有垂直偏移
        // These flags let the panel lay out under the status and navigation bars instead of being
        // inset by them.
        params.flags = (params.flags
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_FULLSCREEN
                or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION
        window!!.attributes = params
        window!!.setWindowAnimations(R.style.SlideDialogAnimation)
        
        setCancelable(true)
        // Tapping outside the panel cancels it, just like the back key.
        setCanceledOnTouchOutside(true)
        
        tvTitle = findViewById(R.id.tv_title)
        
        ivClose = findViewById(R.id.iv_close)
        
        recyclerView = findViewById(R.id.rv_speed_list)
        
        layoutCustom = findViewById(R.id.layout_custom_speed)
        
        seekBarCustom = findViewById(R.id.seekbar_custom_speed)
        
        tvCustomValue = findViewById(R.id.tv_custom_value)
        
        btnApplyCustom = findViewById(R.id.btn_apply_custom)
        
        layoutLongPressItem = findViewById(R.id.layout_long_press_item)
        
        layoutLongPressSpeed = findViewById(R.id.layout_long_press_speed)
        
        tvLongPressValue = findViewById(R.id.tv_long_press_value)
        
        seekBarLongPress = findViewById(R.id.seekbar_long_press_speed)
        
        tvLongPressCustomValue = findViewById(R.id.tv_long_press_custom_value)
        
        btnApplyLongPress = findViewById(R.id.btn_apply_long_press)
        
        ivLongPressArrow = findViewById(R.id.iv_long_press_arrow)
        
        layoutLeftPressInfo = findViewById(R.id.layout_left_press_info)
        
        ivLeftPressInfo = findViewById(R.id.iv_left_press_info)
        
        switchLeftPressInfo = findViewById(R.id.switch_left_press_info)
        
        // 设置长按倍速的初始值
        updateLongPressValueText(longPressSpeed)

        // 设置自定义倍速的初始范围和进度（范围0.25-2.0，步进0.01）
        // 使用保存的自定义倍速值
        seekBarCustom.max = 175 // (2.0-0.25)*100 = 175
        // For example, a saved value of 0.5 gives (0.5 - 0.25) * 100 = 25. SeekBar clamps to
        // 0..max, so a starting speed of 3.0 gives 275 and shows the thumb at the end, while the
        // text still reads 3.00X.
        val initialProgress = ((savedCustomSpeed - 0.25f) * 100).toInt()
        seekBarCustom.progress = initialProgress
        updateCustomValueText(savedCustomSpeed)

        // 设置长按倍速的初始范围和进度（范围1.5-5.0，步进0.01）
        seekBarLongPress.max = 350 // (5.0-1.5)*100 = 350
        // The default of 3.0 gives progress 150. No listener is attached yet, so seeding the bar
        // does not change longPressSpeed.
        val longPressProgress = ((longPressSpeed - 1.5f) * 100).toInt()
        seekBarLongPress.progress = longPressProgress
        updateLongPressValueText(longPressSpeed)

        // 设置自定义倍速SeekBar监听器
        seekBarCustom.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress 175 maps to 2.0 and progress 80 maps to 1.05. With max at 175, the 2.0 cap
            // never takes effect.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 从0.25开始，步进0.01
                val value = 0.25f + progress / 100f
                // 确保不会超过2.0
                customSpeed = if (value > 2.0f) 2.0f else value
                updateCustomValueText(customSpeed)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 设置长按倍速SeekBar监听器
        seekBarLongPress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress 150 maps to 3.0 and progress 350 maps to 5.0, which is the top of the
            // range.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 从1.5开始，步进0.01
                val value = 1.5f + progress / 100f
                // 确保不会超过5.0
                longPressSpeed = if (value > 5.0f) 5.0f else value
                updateLongPressValueText(longPressSpeed)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Commits the live value as the saved custom speed and selects the custom cell; 1.05 is
        // reported as "1.05X". The saved value lives only in this dialog instance and is not
        // written to preferences.
        btnApplyCustom.setOnClickListener { v ->
            savedCustomSpeed = customSpeed
            selectedIndex = speedList.size - 1
            customSelected = true

            val speedText = String.format("%.2fX", customSpeed)
            
            ToastUtils.showShort(R.string.already_saved)
            listener.onSpeedSelected(speedText)
            dismiss()
        }
        
        // Stores the speed under KEY_LONG_PRESS_SPEED and shows it rounded to one decimal, so 2.37
        // shows as "2.4X". Only the panel closes; the dialog stays open.
        btnApplyLongPress.setOnClickListener { v ->
            // 保存长按倍速
            SPUtils.getInstance().put("KEY_LONG_PRESS_SPEED", longPressSpeed)
            // 更新显示
            tvLongPressValue.text = String.format("%.1fX", longPressSpeed)
            ToastUtils.showShort(R.string.already_saved)
            showLongPressLayout(false)
        }

        layoutLongPressItem.setOnClickListener { v ->
            showLongPressLayout(true)
        }
        
        ivLeftPressInfo.setOnClickListener { v ->
            showLeftPressInfoLayout(true)
        }
        
        // 设置左按开关
        switchLeftPressInfo.isChecked = SPUtils.getInstance().getBoolean("KEY_LEFT_PRESS_REWIND", true)
        // The two switches mirror each other. CompoundButton calls its listener only when the
        // state really changes, so each flip bounces once and stops; both sides write the same
        // value.
        switchLeftPressInfo.setOnCheckedChangeListener { _, isChecked: Boolean ->
            findViewById<SwitchCompat>(R.id.switch_left_press_rewind).isChecked = isChecked
            SPUtils.getInstance().put("KEY_LEFT_PRESS_REWIND", isChecked)
        }
        
        // The rewind switch is seeded before its listener is attached, so seeding it does not
        // write to preferences.
        findViewById<SwitchCompat>(R.id.switch_left_press_rewind).isChecked =
            SPUtils.getInstance().getBoolean("KEY_LEFT_PRESS_REWIND", true)
        findViewById<SwitchCompat>(R.id.switch_left_press_rewind).setOnCheckedChangeListener { _, isChecked ->
            switchLeftPressInfo.isChecked = isChecked
            SPUtils.getInstance().put("KEY_LEFT_PRESS_REWIND", isChecked)
        }

        // Acts as a back button: it first closes whichever sub-panel is open, and only dismisses
        // the dialog from the main grid.
        ivClose.setOnClickListener { v ->
            if (layoutCustom.visibility == View.VISIBLE) {
                showCustomLayout(false)
            } else if (layoutLongPressSpeed.visibility == View.VISIBLE) {
                showLongPressLayout(false)
            } else if (layoutLeftPressInfo.visibility == View.VISIBLE) {
                showLeftPressInfoLayout(false)
            } else {
                dismiss()
            }
        }
        
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener { _, view, position ->
            val itemView = view
            // A tap on the custom cell either re-applies the saved custom speed or opens the
            // custom editor.
            if (position == speedList.size - 1) {
                val tvSpeedValue = itemView.findViewById<TextView>(R.id.tv_speed_value)
                val rect = Rect()
                tvSpeedValue.getHitRect(rect)
                
                val tag = itemView.tag
                // The Point is stored by recordTouchPoint on ACTION_DOWN. It is null when the
                // click did not start from a touch, and then the editor opens.
                val clickPoint: Point? = tag as? Point
                
                // A tap inside the value text sends savedCustomSpeed straight away, for example
                // "0.80X", without opening the editor.
                if (clickPoint != null && rect.contains(clickPoint.x, clickPoint.y)) {
                    selectedIndex = position
                    customSelected = true
                    
                    val speedText = String.format("%.2fX", savedCustomSpeed)
                    
                    listener.onSpeedSelected(speedText)
                    mAdapter.notifyDataSetChanged()
                    dismiss()
                } else {
                    showCustomLayout(true)
                }
            } else {
                selectedIndex = position
                customSelected = false
                
                // The preset label, such as "1.25X", is passed to the listener exactly as it is
                // displayed.
                val speedText = speedList[position]
                listener.onSpeedSelected(speedText)
                mAdapter.notifyDataSetChanged()
                dismiss()
            }
        }
        // Draws the grid with the selection that initSelection worked out during construction.
        refreshList()
    }
    
    /**
     * Lazy, so it is built on its first access in onCreate, after speedList is already filled; the
     * adapter shares that same list as its data.
     */
    private val mAdapter: SpeedAdapter by lazy { 
        SpeedAdapter(speedList) 
    }
    
    inner class SpeedAdapter(data: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(
        R.layout.item_dialog_speed_grid,
        data
    ) {
        /**
         * Returns false so the touch is not consumed and the click still reaches the item click
         * listener. Each press replaces the stored point.
         */
        private fun recordTouchPoint(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                view.tag = Point(event.x.toInt(), event.y.toInt())
            }
            return false
        }

        override fun convert(helper: BaseViewHolder, item: String) {
            // The layout position is compared with speedList indices, so the grid order must match
            // the list order.
            val position = helper.layoutPosition
            val speedName = helper.getView<TextView>(R.id.tv_speed)
            val speedValue = helper.getView<TextView>(R.id.tv_speed_value)
            
            if (position == speedList.size - 1) {
                // Shows the saved value, not the live seek bar value, so moving the bar without
                // applying leaves this cell unchanged.
                val speedText = String.format("%.2fX", savedCustomSpeed)
                
                speedValue.text = speedText
                speedName.text = context.getString(R.string.custom_option) + " >"
                speedName.visibility = View.VISIBLE
            } else {
                speedValue.text = getData()[position]
                
                speedName.visibility = View.GONE
                
                // Preset cells hide the name line, so the value text drops its top margin and
                // stretches to fill the cell.
                val params = speedValue.layoutParams as LinearLayout.LayoutParams
                params.topMargin = 0
                params.weight = 1f
                speedValue.layoutParams = params
            }
            
            // Only one cell lights up. The custom cell needs customSelected to be true, and a
            // preset needs it to be false, with the index matching in both cases.
            val isSelected = if (position == speedList.size - 1) {
                customSelected && position == selectedIndex
            } else {
                !customSelected && position == selectedIndex
            }
            
            if (isSelected) {
                helper.itemView.setBackgroundResource(R.drawable.bg_speed_selected)
                speedName.setTextColor(Color.BLACK)
                speedValue.setTextColor(Color.BLACK)
            } else {
                helper.itemView.setBackgroundResource(R.drawable.bg_speed_normal)
                speedName.setTextColor(Color.WHITE)
                speedValue.setTextColor(Color.WHITE)
            }
            
            if (position == speedList.size - 1) {
                // Only the custom cell records touch points, because only its click handler checks
                // where the tap landed.
                helper.itemView.setOnTouchListener { v, event -> recordTouchPoint(v, event) }
            }
        }
    }

    // 显示/隐藏长按倍速设置布局
    fun showLongPressLayout(show: Boolean) {
        // Opening this panel hides the other panels and the main container. Closing it restores
        // the title and the grid but leaves the other panels as they are.
        if (show) {
            tvTitle.text = context.getString(R.string.speed_long_press_setting)
            layoutLongPressSpeed.visibility = View.VISIBLE
            layoutCustom.visibility = View.GONE
            layoutLeftPressInfo.visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_view_container).visibility = View.GONE
            ivLongPressArrow.rotation = 90f
        } else {
            tvTitle.text = context.getString(R.string.playback_speed_settings)
            layoutLongPressSpeed.visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_view_container).visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
            ivLongPressArrow.rotation = 0f
        }
    }

    // 显示/隐藏左按快退说明布局
    fun showLeftPressInfoLayout(show: Boolean) {
        // Follows the same show and hide pattern as the long-press panel, without the arrow
        // rotation.
        if (show) {
            tvTitle.text = context.getString(R.string.speed_left_press_rewind_desc_title)
            layoutLeftPressInfo.visibility = View.VISIBLE
            layoutLongPressSpeed.visibility = View.GONE
            layoutCustom.visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_view_container).visibility = View.GONE
        } else {
            tvTitle.text = context.getString(R.string.playback_speed_settings)
            layoutLeftPressInfo.visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_view_container).visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
        }
    }
    
    // 显示/隐藏自定义布局
    fun showCustomLayout(show: Boolean) {
        // Opened from the custom cell and closed either by the close icon or by the custom apply
        // button, which dismisses the whole dialog.
        if (show) {
            tvTitle.text = context.getString(R.string.custom_speed)
            layoutCustom.visibility = View.VISIBLE
            layoutLongPressSpeed.visibility = View.GONE
            layoutLeftPressInfo.visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_view_container).visibility = View.GONE
        } else {
            tvTitle.text = context.getString(R.string.playback_speed_settings)
            layoutCustom.visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_view_container).visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
        }
    }
    
    /**
     * Rebinds every cell, which is the only way the highlight updates after setSelectedIndex.
     */
    fun refreshList() {
        mAdapter.notifyDataSetChanged()
    }
    
    /**
     * Formats with two decimals, to match the label sent when a custom speed is applied.
     */
    fun updateCustomValueText(value: Float) {
        tvCustomValue.text = String.format("%.2fX", value)
    }
    
    /**
     * Updates both the summary row and the label inside the panel, so the two always show the same
     * value.
     */
    fun updateLongPressValueText(value: Float) {
        tvLongPressCustomValue.text = String.format("%.1fX", value)
        tvLongPressValue.text = String.format("%.1fX", value)
    }
    
    // 获取当前选中的索引
    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    /**
     * Does not redraw the grid; call refreshList afterwards to move the highlight.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    // 初始化时根据当前播放倍速选中对应选项
    private fun initSelection() {
        // The 0.01 tolerance absorbs float error, so a stored 1.2500001 still counts as 1.25.
        val predefinedSpeeds = floatArrayOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        var foundPredefined = false
        for (s in predefinedSpeeds) {
            if (kotlin.math.abs(s - speed) < 0.01f) { foundPredefined = true; break }
        }
        // For example, a speed of 1.3 matches no preset, so the custom cell is selected and both
        // custom values become 1.3, which puts the seek bar at (1.3 - 0.25) * 100. An index of -1
        // forces custom even when the speed matches a preset.
        if (!foundPredefined || selectedIndex == -1) {
            // 使用自定义
            selectedIndex = speedList.size - 1
            savedCustomSpeed = speed
            customSpeed = speed
            customSelected = true
        }
    }
}
