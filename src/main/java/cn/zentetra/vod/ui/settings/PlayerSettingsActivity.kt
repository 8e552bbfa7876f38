/*
 * Lets the user pick the video player engine (auto, Exo or IJK) and stores the choice as a string
 * under KEY_PLAYER_MODE with SPUtils. The companion functions work without the screen: they read
 * the saved mode, map it to an engine, build the matching PlayerFactory, install it in
 * VideoViewManager's global config and produce a display label. On the screen, tapping either a
 * row or its radio button goes through setPlayerMode. That call saves the mode, applies the
 * engine, updates the checked radio and shows a toast. A language-change event recreates the
 * screen, which re-reads the saved mode.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import kotlin.jvm.JvmStatic
import cn.zentetra.av.play.MyExoPlayerFactory
import cn.zentetra.av.play.MyIjkPlayerFactory
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LanguageChangeEvent
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPUtils
import xyz.doikki.videoplayer.player.PlayerFactory
import xyz.doikki.videoplayer.player.VideoViewConfig
import xyz.doikki.videoplayer.player.VideoViewManager
import app.config.ThemeUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.session.ToastUtils2

class PlayerSettingsActivity : BaseActivity() {
    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var rbAuto: RadioButton
    private lateinit var rbExo: RadioButton
    private lateinit var rbIjk: RadioButton
    private lateinit var llAuto: LinearLayout
    private lateinit var llExo: LinearLayout
    private lateinit var llIjk: LinearLayout
    /**
     * This stays 0 until initView fills it from ThemeUtils, and applyTintColors reads it, so that
     * call must come after the assignment.
     */
    private var accentColor = 0

    companion object {
        const val KEY_PLAYER_MODE = "player_mode"
        const val PREF_FORCE_PLAYER_MODE = "force_player_mode"
        const val MODE_AUTO = "auto"
        const val MODE_EXO = "exo"
        const val MODE_IJK = "ijk"

        /**
         * Returns MODE_AUTO when nothing has been saved. Any other stored string is returned
         * unchanged.
         */
        fun getSavedPlayerMode(): String {
            return SPUtils.getInstance().getString(KEY_PLAYER_MODE, MODE_AUTO)
        }

        /**
         * Only "ijk" maps to IJK. "auto", "exo" or any unknown string gives "exo".
         */
        fun getEffectivePlayerMode(): String {
            return when (getSavedPlayerMode()) {
                MODE_IJK -> MODE_IJK
                MODE_EXO -> MODE_EXO
                else -> MODE_EXO
            }
        }

        /**
         * Every mode except MODE_IJK, including "auto", gets the Exo factory. For example,
         * createPlayerFactory("auto") returns MyExoPlayerFactory.create().
         */
        fun createPlayerFactory(mode: String): PlayerFactory<*> {
            return when (mode) {
                MODE_IJK -> MyIjkPlayerFactory()
                else -> MyExoPlayerFactory.create()
            }
        }

        /**
         * Replaces the global VideoViewManager config with a newly built one whose only explicit
         * setting is the player factory.
         */
        fun applyPlayerConfig(mode: String) {
            VideoViewManager.setConfig(
                VideoViewConfig.newBuilder()
                    .setPlayerFactory(createPlayerFactory(mode))
                    .build()
            )
        }

        /**
         * The label follows the saved mode, not the engine in use, so auto shows the auto text
         * even though Exo runs. With no context, auto falls back to the literal Chinese text
         * instead of the string resource.
         */
        @JvmStatic
        fun getPlayerModeLabel(context: Context? = null): String {
            return when (getSavedPlayerMode()) {
                MODE_EXO -> "Exo"
                MODE_IJK -> "IJK"
                else -> context?.getString(R.string.player_mode_auto) ?: "自动"
            }
        }

        /**
         * This gives the same result as getPlayerModeLabel with a null context, so in auto mode it
         * always returns the literal text.
         */
        @JvmStatic
        fun getDefaultPlayerModeLabel(): String {
            return getPlayerModeLabel()
        }

        fun start(context: Context) {
            val intent = Intent(context, PlayerSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_player_settings
    }

    override fun isUseEventBus(): Boolean {
        return true
    }

    /**
     * recreate rebuilds the activity, so initView runs again and reloads strings, tint and the
     * checked radio under the new language.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLanguageChangeEvent(event: LanguageChangeEvent) {
        // 语言切换时重新创建 Activity
        recreate()
    }

    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        rbAuto = findViewById(R.id.rb_player_auto)
        rbExo = findViewById(R.id.rb_player_exo)
        rbIjk = findViewById(R.id.rb_player_ijk)
        llAuto = findViewById(R.id.ll_player_auto)
        llExo = findViewById(R.id.ll_player_exo)
        llIjk = findViewById(R.id.ll_player_ijk)

        // 获取主题色并应用到 RadioButton
        accentColor = ThemeUtils.getAccentColor(this)
        applyTintColors()

        // This checks the saved mode, not the effective one, so auto stays checked even though Exo
        // is the engine in use.
        updateRadioButtons(getSavedPlayerMode())
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { onBackClick(it) }
        llAuto.setOnClickListener { onAutoLayoutClick(it) }
        llExo.setOnClickListener { onExoLayoutClick(it) }
        llIjk.setOnClickListener { onIjkLayoutClick(it) }
        // The radio buttons call the same setPlayerMode as their rows, so tapping either one gives
        // the same result.
        rbAuto.setOnClickListener { onAutoRadioClick(it) }
        rbExo.setOnClickListener { onExoRadioClick(it) }
        rbIjk.setOnClickListener { onIjkRadioClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onAutoLayoutClick(view: View) {
        setPlayerMode(MODE_AUTO)
    }

    private fun onExoLayoutClick(view: View) {
        setPlayerMode(MODE_EXO)
    }

    private fun onIjkLayoutClick(view: View) {
        setPlayerMode(MODE_IJK)
    }

    private fun onAutoRadioClick(view: View) {
        setPlayerMode(MODE_AUTO)
    }

    private fun onExoRadioClick(view: View) {
        setPlayerMode(MODE_EXO)
    }

    private fun onIjkRadioClick(view: View) {
        setPlayerMode(MODE_IJK)
    }

    /**
     * The mode is saved first so that getPlayerModeLabel in the toast reads the new value. For
     * example, choosing auto stores "auto", installs the Exo factory, checks rbAuto and shows the
     * auto label.
     */
    private fun setPlayerMode(mode: String) {
        SPUtils.getInstance().put(KEY_PLAYER_MODE, mode)
        // 自动模式下使用 EXO 内核
        applyPlayerConfig(if (mode == MODE_AUTO) MODE_EXO else mode)
        updateRadioButtons(mode)
        ToastUtils2.showShort(this, getString(R.string.player_switched_to, getPlayerModeLabel(this)))
    }

    /**
     * For the three known modes exactly one radio is checked. An unknown stored string leaves all
     * three unchecked.
     */
    private fun updateRadioButtons(mode: String) {
        rbAuto.isChecked = mode == MODE_AUTO
        rbExo.isChecked = mode == MODE_EXO
        rbIjk.isChecked = mode == MODE_IJK
    }

    private fun applyTintColors() {
        // ColorStateList 需要两个数组：state 数组和对应的颜色值数组
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),  // checked 状态
            intArrayOf()                                // 默认 unchecked 状态
        )
        val colors = intArrayOf(
            accentColor,                                // checked 时为主题色
            Color.parseColor("#888888")                 // unchecked 时为灰色
        )
        val colorStateList = ColorStateList(states, colors)

        // One list is shared by all three buttons, so all of them show the same checked and
        // unchecked colors.
        rbAuto.buttonTintList = colorStateList
        rbExo.buttonTintList = colorStateList
        rbIjk.buttonTintList = colorStateList
    }
}
