/*
 * Lists the language options in a RecyclerView, marks the saved one, and handles a tap on a
 * different option. On that tap it records the new mode, refreshes the radio buttons, shows a
 * toast and passes the mode to LanguageManager.applyAndRestart. The activity and its adapter each
 * keep their own copy of the selected mode, and changeLanguage keeps the two in step through
 * updateSelection. backButton is only assigned in initView, so initView must run before
 * initListener.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.config.ThemeUtils
import app.session.LanguageManager
import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import com.blankj.utilcode.util.BarUtils

/**
 * 语言设置页面
 */
class LanguageSettingsActivity : BaseActivity() {

    private lateinit var backButton: ImageView
    private lateinit var languageList: RecyclerView
    private lateinit var languageAdapter: LanguageAdapter
    /**
     * Language mode, compared against LanguageOption.mode. It stays 0 until initView replaces it
     * with the saved mode.
     */
    private var selectedLanguage: Int = 0
    private var themeColor: Int = 0
    private lateinit var statusBarView: View

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, LanguageSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_language_settings
    }

    override fun initView() {
        super.initView()

        statusBarView = findViewById(R.id.status_bar)
        val statusBarHeight = BarUtils.getStatusBarHeight()

        // Sizes the status_bar placeholder to the system status bar height so the content below
        // starts under the bar. Assigning layoutParams back makes the view request a new layout
        // with that height.
        val params = statusBarView.layoutParams
        params.height = statusBarHeight
        statusBarView.layoutParams = params

        backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)

        languageList = findViewById(R.id.rv_languages)

        // 获取主题色
        themeColor = ThemeUtils.getThemeColor(this)

        // 获取当前保存的模式
        selectedLanguage = LanguageManager.loadSavedMode(this)

        // 构建语言列表
        val languages = LanguageManager.getLanguageOptions(this)

        languageList.layoutManager = LinearLayoutManager(this)
        // The adapter gets the initial mode for its own checked-state copy. A row click goes to
        // changeLanguage, which ignores the mode that is already selected.
        languageAdapter = LanguageAdapter(languages, selectedLanguage, themeColor) { option ->
            changeLanguage(option.mode)
        }
        languageList.adapter = languageAdapter
    }

    override fun initListener() {
        super.initListener()

        backButton.setOnClickListener { finish() }
    }

    override fun isUseEventBus(): Boolean {
        return false
    }

    /**
     * 切换语言
     */
    private fun changeLanguage(mode: Int) {
        // Tapping the row that is already checked returns here, so re-selecting gives no toast and
        // no apply call.
        if (mode == selectedLanguage) return

        selectedLanguage = mode
        // Updates the adapter's copy before applying, so the list shows the new choice while the
        // change is applied.
        languageAdapter.updateSelection(mode)

        // 显示提示
        val toastMessage = getString(R.string.language_change_success)
        ToastUtils2.showShort(this, toastMessage)

        // Runs last, after the selection and toast have already been issued.
        LanguageManager.applyAndRestart(this, mode)
    }

    /**
     * 语言列表适配器
     */
    class LanguageAdapter(
        private val languageList: List<LanguageManager.LanguageOption>,
        private var selectedLanguage: Int,
        private val themeColor: Int,
        private val onLanguageSelected: (LanguageManager.LanguageOption) -> Unit
    ) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

        // 预创建ColorStateList
        private val colorStateList: ColorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                themeColor,
                android.graphics.Color.parseColor("#888888")
            )
        )

        /**
         * Rows are inflated without attaching to the parent; the RecyclerView adds them itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_language_setting, parent, false)
            return LanguageViewHolder(view)
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            val language = languageList[position]

            holder.tvTitle.text = language.name
            holder.tvSubtitle.text = language.subName

            // 使用预创建的ColorStateList
            holder.radioButton.buttonTintList = colorStateList
            // A row is checked only when its mode equals the adapter's selectedLanguage. For
            // example, with a selection of 2 only the row with mode 2 is checked and takes
            // themeColor; all the others use the gray unchecked tint.
            holder.radioButton.isChecked = language.mode == selectedLanguage

            // 点击事件
            holder.itemView.setOnClickListener {
                // The whole row is the click target, and it passes the full option back to the
                // activity.
                onLanguageSelected(language)
            }
        }

        override fun getItemCount(): Int = languageList.size

        fun updateSelection(mode: Int) {
            selectedLanguage = mode
            // Rebinds every row because both the old and the new checked rows change, and the old
            // row's position is not tracked.
            notifyDataSetChanged()
        }

        /**
         * Looks up the three child views once per holder, so binding does not search the view tree
         * again.
         */
        class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val radioButton: RadioButton = itemView.findViewById(R.id.rb_select)
            val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
        }
    }
}
