/*
 * Lets the user choose among system, light and dark theme modes. initView binds the views, tints
 * the three radio buttons and checks the one that matches the mode stored in ThemeManager. Each
 * option row's click goes through applyTheme, which stores a changed mode, syncs the radio buttons
 * and then asks ThemeManager to refresh. Clicking the option that is already active does nothing.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton

import androidx.core.content.ContextCompat

import app.config.ThemeManager

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import com.blankj.utilcode.util.BarUtils

/**
 * 主题设置页面
 * 提供三种主题选项：跟随系统、浅色模式、深色模式
 */
class ThemeSettingsActivity : BaseActivity() {

    /**
     * These views are assigned in initView and read by initListener, so initListener must run
     * after initView or the lateinit access throws.
     */
    private lateinit var ivBack: ImageView
    private lateinit var optionSystem: View
    private lateinit var optionLight: View
    private lateinit var optionDark: View
    private lateinit var radioSystem: RadioButton
    private lateinit var radioLight: RadioButton
    private lateinit var radioDark: RadioButton
    private lateinit var statusBar: View

    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, ThemeSettingsActivity::class.java))
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_theme_settings

    override fun initListener() {
        // Listeners are set on the whole option rows; the radio buttons get no listeners of their
        // own.
        ivBack.setOnClickListener { handleBackClick(it) }
        optionSystem.setOnClickListener { handleSystemClick(it) }
        optionLight.setOnClickListener { handleLightClick(it) }
        optionDark.setOnClickListener { handleDarkClick(it) }
    }

    override fun initView() {
        statusBar = findViewById(R.id.status_bar)
        val statusHeight = BarUtils.getStatusBarHeight()
        // Resizes the status_bar placeholder to the device's status-bar height.
        statusBar.layoutParams = statusBar.layoutParams.apply { height = statusHeight }

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        optionSystem = findViewById(R.id.option_system)
        optionLight = findViewById(R.id.option_light)
        optionDark = findViewById(R.id.option_dark)
        radioSystem = findViewById(R.id.rb_system)
        radioLight = findViewById(R.id.rb_light)
        radioDark = findViewById(R.id.rb_dark)

        // 构建 RadioButton 颜色的 ColorStateList：
        // - 选中（state_checked）：主色
        // - 未选中（默认）：次要图标色
        val radioButtonTintList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.color_icon_secondary)
            )
        )
        listOf(radioSystem, radioLight, radioDark).forEach { it.buttonTintList = radioButtonTintList }

        updateRadioButtons()
    }

    private fun handleBackClick(view: View) = finish()

    private fun handleSystemClick(view: View) {
        applyTheme(ThemeManager.ThemeMode.SYSTEM)
    }

    private fun handleLightClick(view: View) {
        applyTheme(ThemeManager.ThemeMode.LIGHT)
    }

    private fun handleDarkClick(view: View) {
        applyTheme(ThemeManager.ThemeMode.DARK)
    }

    /**
     * Comparing with getMode first skips the write and the refresh when the mode is unchanged. The
     * mode is stored before updateRadioButtons reads it back, and refresh runs last.
     */
    private fun applyTheme(mode: ThemeManager.ThemeMode) {
        if (ThemeManager.getMode(this) != mode) {
            ThemeManager.setMode(this, mode)
            updateRadioButtons()
            ThemeManager.refresh(this)
        }
    }

    private fun updateRadioButtons() {
        // Sets all three checked flags explicitly, so exactly one button is checked for each of
        // the three modes.
        when (ThemeManager.getMode(this)) {
            ThemeManager.ThemeMode.SYSTEM -> {
                radioSystem.isChecked = true
                radioLight.isChecked = false
                radioDark.isChecked = false
            }
            ThemeManager.ThemeMode.LIGHT -> {
                radioSystem.isChecked = false
                radioLight.isChecked = true
                radioDark.isChecked = false
            }
            ThemeManager.ThemeMode.DARK -> {
                radioSystem.isChecked = false
                radioLight.isChecked = false
                radioDark.isChecked = true
            }
        }
    }
}
