/*
 * Lets the user edit the account nickname. initView fills the field from the session and shows the
 * length tip with the default limits. initData then asks the register settings for the real
 * limits, and the save button checks the input against them before sending it. nicknameMin and
 * nicknameMax are shared by the tip and by saveNickname, so a late settings reply changes both. A
 * successful save writes the session copy, posts LoginBean and closes the screen.
 */
package cn.zentetra.vod.ui.account

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import api.VodApi

import app.login.ThemeStyler
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AuthRegisterSettingBean
import cn.zentetra.vod.bean.LoginBean

import com.blankj.utilcode.util.BarUtils

import exception.ApiException

import org.greenrobot.eventbus.EventBus

/**
 * Changes the account nickname (opened from ProfileActivity). The field starts with the current
 * nickname; the length limits come from the register settings (nicknameMin / nicknameMax) and
 * fall back to 2-20 characters. On success the session copy is updated and LoginBean is posted,
 * so the profile and the user page show the new name.
 */
class ChangeNicknameActivity : BaseActivity() {

    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var etNickname: EditText
    private lateinit var ivClear: ImageView
    private lateinit var tvNicknameTip: TextView
    private lateinit var btnSave: Button

    /**
     * These start at the defaults and are replaced only by a settings reply that passes the range
     * check in loadNicknameRule.
     */
    private var nicknameMin = DEFAULT_MIN
    private var nicknameMax = DEFAULT_MAX

    companion object {
        private const val DEFAULT_MIN = 2
        private const val DEFAULT_MAX = 20

        fun start(context: Context) {
            context.startActivity(Intent(context, ChangeNicknameActivity::class.java))
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_change_nickname

    override fun isUseEventBus(): Boolean = false

    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        val lp = statusBar.layoutParams
        lp.height = BarUtils.getStatusBarHeight()
        statusBar.layoutParams = lp

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        etNickname = findViewById(R.id.et_nickname)
        ivClear = findViewById(R.id.iv_clear)
        tvNicknameTip = findViewById(R.id.tv_nickname_tip)
        btnSave = findViewById(R.id.btn_save)
        ThemeStyler.applyRoundedButtonStyle(btnSave)

        // With no session or no nickname the field starts empty; the cursor is then moved to the
        // end of whatever text was set.
        val current = UserSession.userInfo?.nickName.orEmpty()
        etNickname.setText(current)
        etNickname.setSelection(etNickname.text.length)
        // The tip first shows the defaults 2 and 20, and loadNicknameRule redraws it once the
        // settings arrive.
        updateTip()
        updateClear()
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { finish() }
        // Clearing the text fires the watcher below, which hides this icon again.
        ivClear.setOnClickListener { etNickname.setText("") }
        btnSave.setOnClickListener { saveNickname() }
        etNickname.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateClear()
            }
        })
    }

    override fun initData() {
        super.initData()
        loadNicknameRule()
    }

    private fun updateClear() {
        // The icon shows only when there is text to clear.
        ivClear.visibility = if (etNickname.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateTip() {
        tvNicknameTip.text = getString(R.string.change_nickname_tip_fmt, nicknameMin, nicknameMax)
    }

    /** Reads the nickname length limits; on failure the defaults stay. */
    private fun loadNicknameRule() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(this, api.getRegisterSetting(), object : ApiCallback<AuthRegisterSettingBean>() {
            override fun onSuccess(data: AuthRegisterSettingBean) {
                val min = data.nicknameMin ?: DEFAULT_MIN
                val max = data.nicknameMax ?: DEFAULT_MAX
                // A missing value falls back to its default before the check, so a reply with only
                // nicknameMax = 12 gives 2..12. A pair such as min 0, or min 30 with max 20, is
                // dropped whole and the old limits stay.
                if (min in 1..max) {
                    nicknameMin = min
                    nicknameMax = max
                    updateTip()
                }
            }

            override fun onError(e: ApiException) {
            }
        })
    }

    private fun saveNickname() {
        // The input is trimmed before every check, so leading or trailing spaces neither count
        // towards the length nor reach the server.
        val nickname = etNickname.text.toString().trim()
        if (nickname.isEmpty()) {
            ToastUtils2.showShort(this, getString(R.string.change_nickname_empty))
            return
        }
        // With limits 2..20, a one-character name or a 21-character one is refused here with the
        // same text as the tip.
        if (nickname.length < nicknameMin || nickname.length > nicknameMax) {
            ToastUtils2.showShort(this, getString(R.string.change_nickname_tip_fmt, nicknameMin, nicknameMax))
            return
        }
        // The check uses the trimmed input, so adding spaces around the current name still counts
        // as unchanged and sends nothing.
        if (nickname == UserSession.userInfo?.nickName) {
            ToastUtils2.showShort(this, getString(R.string.change_nickname_unchanged))
            return
        }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            api.updateUserProfile(mapOf("nickname" to nickname)),
            object : LoadingSubscriber<Any?>(this) {
                override fun onSuccess(data: Any?) {
                    // The session copy is written first, so LoginBean subscribers read the new name.
                    UserSession.userInfo?.nickName = nickname
                    ToastUtils2.showShort(this@ChangeNicknameActivity, getString(R.string.change_nickname_success))
                    EventBus.getDefault().post(LoginBean())
                    finish()
                }

                override fun onError(e: ApiException) {
                    // The server's message is preferred, and the generic failure text is used only
                    // when it gives none; the screen stays open for another try.
                    ToastUtils2.showShort(this@ChangeNicknameActivity, e.errorMessage ?: getString(R.string.change_nickname_failed))
                }
            }
        )
    }
}
