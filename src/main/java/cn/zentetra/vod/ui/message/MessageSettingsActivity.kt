/*
 * Keeps five push-notification switches (like, reply, service, announce, system) in step with the
 * server. loadSettings checks the session and access token and fetches PushSettingsData.
 * applySettings copies that data into both the confirmed *Setting fields and the pending* fields,
 * then sets the switches. A user toggle writes its pending value, and when that value differs from
 * the confirmed one, saveSettings sends all five pending values in one update. A successful reply
 * becomes the new confirmed state. A failed reply puts the switches and pending values back to the
 * last confirmed state.
 */
package cn.zentetra.vod.ui.message

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.UserSession

import api.VodApi

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.PushSettingsData

import com.blankj.utilcode.util.BarUtils

import exception.ApiException

class MessageSettingsActivity : BaseActivity() {

    private lateinit var rlBack: RelativeLayout
    private lateinit var backIcon: ImageView
    private lateinit var switchLike: SwitchCompat
    private lateinit var switchReply: SwitchCompat
    private lateinit var switchService: SwitchCompat
    private lateinit var switchAnnounce: SwitchCompat
    private lateinit var switchSystemPush: SwitchCompat
    private lateinit var statusBar: View

    // Set once server settings have been applied; toggles before that are ignored
    private var isLoaded: Boolean = false

    // Set while switches are changed in code, so the listeners ignore the change
    private var isUpdatingUi: Boolean = false

    /**
     * Last values confirmed by the server. A value of 1 shows the switch on, and any other value
     * shows it off. All start at 1 until data arrives.
     */
    private var likeSetting: Int = 1
    private var replySetting: Int = 1
    private var serviceSetting: Int = 1
    private var announceSetting: Int = 1
    private var systemPushSetting: Int = 1

    /**
     * Values for the next update. A toggle changes only one of them, but all five are sent. The
     * others still hold confirmed values because applySettings and onSaveFailed reset every
     * pending field.
     */
    private var pendingLike: Int = 1
    private var pendingReply: Int = 1
    private var pendingService: Int = 1
    private var pendingAnnounce: Int = 1
    private var pendingSystemPush: Int = 1

        override fun getLayoutResID(): Int {
            return R.layout.activity_message_settings
        }

    override fun initView() {
        super.initView()
        // The status bar placeholder gets the system status bar height, so the layout content
        // starts below the bar.
        val root = findViewById<View>(R.id.status_bar)
        statusBar = root

        rlBack = findViewById<RelativeLayout>(cn.zhuzhumeiju.android.R.id.rlBack)
        backIcon = findViewById<ImageView>(cn.zhuzhumeiju.android.R.id.ivBack)
        switchLike = findViewById<SwitchCompat>(R.id.switchLike)
        switchReply = findViewById<SwitchCompat>(R.id.switchReply)
        switchService = findViewById<SwitchCompat>(R.id.switchService)
        switchAnnounce = findViewById<SwitchCompat>(R.id.switchAnnounce)
        switchSystemPush = findViewById<SwitchCompat>(R.id.switchSystem)
        val barHeight = com.blankj.utilcode.util.BarUtils.getStatusBarHeight()
        val lp = statusBar.layoutParams
        lp.height = barHeight
        statusBar.layoutParams = lp
    }


    override fun initListener() {
        super.initListener()
        rlBack.setOnClickListener { onBackClicked(it) }
        switchLike.setOnCheckedChangeListener { button, isChecked -> onLikeToggled(button, isChecked) }
        switchReply.setOnCheckedChangeListener { button, isChecked -> onReplyToggled(button, isChecked) }
        switchService.setOnCheckedChangeListener { button, isChecked -> onServiceToggled(button, isChecked) }
        switchAnnounce.setOnCheckedChangeListener { button, isChecked -> onAnnounceToggled(button, isChecked) }
        switchSystemPush.setOnCheckedChangeListener { button, isChecked -> onSystemPushToggled(button, isChecked) }
    }
    /**
     * loadSettings runs after super.onCreate returns. applySettings touches the switch fields, so
     * they must already be assigned by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        loadSettings()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so the bar colour is set again whenever the screen comes back.
        BarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_system_bar))
    }


    /**
     * Both login checks show a toast and close the screen. If ApiGuard blocks the api, the method
     * returns quietly, and a load error only shows a toast. In both of those cases isLoaded stays
     * false, so the switches keep their default on state and toggles send nothing.
     */
    private fun loadSettings() {
        if (!UserSession.hasSession()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (!UserSession.hasAccessToken()) {
            Toast.makeText(this, "请先登录用户中心账号", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) {
            return
        }

        RequestSubscriber.subscribeForActivity(
            this,
            api.getPushSettings(),
            object : LoadingSubscriber<PushSettingsData>(this) {
                override fun onSuccess(data: PushSettingsData) {
                    applySettings(data)
                }

                override fun onError(e: ApiException) {
                    Toast.makeText(this@MessageSettingsActivity, "获取设置失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Values are passed by position, so this order decides which server field each value lands in.
     */
    private fun buildPushSettings(): PushSettingsData {
        return PushSettingsData(
            pendingLike,
            pendingReply,
            pendingService,
            pendingAnnounce,
            pendingSystemPush
        )
    }

    /**
     * Used both for the initial load and for the reply to each save. For example, push_like_status
     * 0 gives likeSetting 0, pendingLike 0 and an unchecked switchLike.
     */
    private fun applySettings(data: PushSettingsData) {
        likeSetting = data.push_like_status
        replySetting = data.push_reply_status
        serviceSetting = data.push_service_status
        announceSetting = data.push_announce_status
        systemPushSetting = data.push_system_status

        pendingLike = likeSetting
        pendingReply = replySetting
        pendingService = serviceSetting
        pendingAnnounce = announceSetting
        pendingSystemPush = systemPushSetting

        // Setting isChecked fires the change listeners synchronously when the state changes. This
        // flag makes them return early, so applying server data never triggers a save.
        isUpdatingUi = true
        try {
            restoreSwitchStates()
        } finally {
            isUpdatingUi = false
            // isLoaded is set in finally, so toggles are accepted from here on even if restoring a
            // switch throws.
            isLoaded = true
        }
    }

    /**
     * Any value other than 1, for example 2, shows as off. Turning that switch on gives pending 1,
     * which differs from 2, so a save is sent.
     */
    private fun restoreSwitchStates() {
        switchLike.isChecked = (likeSetting == 1)
        switchReply.isChecked = (replySetting == 1)
        switchService.isChecked = (serviceSetting == 1)
        switchAnnounce.isChecked = (announceSetting == 1)
        switchSystemPush.isChecked = (systemPushSetting == 1)
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Example: with likeSetting 1, turning the switch off sets pendingLike to 0, which differs, so
     * a save is sent. Turning it back on before the reply gives pendingLike 1, which equals
     * likeSetting, so no call is made.
     */
    private fun onLikeToggled(button: android.widget.CompoundButton, isChecked: Boolean) {
        if (isUpdatingUi || !isLoaded) return
        pendingLike = if (isChecked) 1 else 0
        if (pendingLike != likeSetting) saveSettings() // 仅当值改变时调用接口
    }

    private fun onReplyToggled(button: android.widget.CompoundButton, isChecked: Boolean) {
        if (isUpdatingUi || !isLoaded) return
        pendingReply = if (isChecked) 1 else 0
        if (pendingReply != replySetting) saveSettings()
    }

    private fun onServiceToggled(button: android.widget.CompoundButton, isChecked: Boolean) {
        if (isUpdatingUi || !isLoaded) return
        pendingService = if (isChecked) 1 else 0
        if (pendingService != serviceSetting) saveSettings()
    }

    private fun onAnnounceToggled(button: android.widget.CompoundButton, isChecked: Boolean) {
        if (isUpdatingUi || !isLoaded) return
        pendingAnnounce = if (isChecked) 1 else 0
        if (pendingAnnounce != announceSetting) saveSettings()
    }

    private fun onSystemPushToggled(button: android.widget.CompoundButton, isChecked: Boolean) {
        if (isUpdatingUi || !isLoaded) return
        pendingSystemPush = if (isChecked) 1 else 0
        if (pendingSystemPush != systemPushSetting) saveSettings()
    }

    /**
     * Each toggle that differs sends its own request. If ApiGuard blocks the api, the method
     * returns with the switch already moved and the pending value already changed.
     */
    private fun saveSettings() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) {
            return
        }

        RequestSubscriber.subscribeForActivity(
            this,
            api.updatePushSettings(buildPushSettings()),
            object : ApiCallback<PushSettingsData>() {
                override fun onSuccess(data: PushSettingsData) {
                    applySettings(data)
                    Toast.makeText(this@MessageSettingsActivity, "设置已更新", Toast.LENGTH_SHORT).show()
                }

                override fun onError(e: ApiException) {
                    Toast.makeText(this@MessageSettingsActivity, "设置更新失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                    onSaveFailed()
                }
            }
        )
    }

    /**
     * Example: with likeSetting 1, the user turns like off and the save fails; the switch goes
     * back on with no new request, because isUpdatingUi is set, and pendingLike returns to 1.
     */
    private fun onSaveFailed() {
        isUpdatingUi = true
        try {
            restoreSwitchStates()
        } finally {
            isUpdatingUi = false
        }
        pendingLike = likeSetting
        pendingReply = replySetting
        pendingService = serviceSetting
        pendingAnnounce = announceSetting
        pendingSystemPush = systemPushSetting
    }
}
