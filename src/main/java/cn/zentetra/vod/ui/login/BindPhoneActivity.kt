/*
 * Runs the phone binding flow in three steps held in step: 0 shows the bound number and a change
 * button, 1 checks an SMS code sent to the current number, and 2 is the form for the number to
 * bind. initData loads the register settings and the bind status, and each reply calls
 * refreshBindViews. refreshBindViews works out every view's visibility from step, bound and
 * isSmsVerifyRequired. Sending a code first passes a captcha through UnifiedCaptchaUtils, and
 * putCaptchaParams turns its ticket into request params. A successful bind posts
 * BindStatusUpdateEvent and closes the screen.
 */
package cn.zentetra.vod.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import api.VodApi

import app.net.callback.ApiCallback

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AuthRegisterSettingBean
import cn.zentetra.vod.bean.BindStatusBean
import cn.zentetra.vod.bean.BindStatusUpdateEvent
import cn.zentetra.vod.utils.UnifiedCaptchaUtils

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import exception.ApiException

import app.login.ThemeStyler
import app.login.addCaptchaFields

import app.net.RequestSubscriber

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import app.session.RetrofitManager as ServiceLocator

/**
 * Binds a mobile number to the account, or changes the bound one. Same flow as
 * BindEmailActivity: step 0 shows the current number with a change button, step 1 checks an SMS
 * code sent to the current number, step 2 is the new-number form (new number, SMS code, bind).
 */
class BindPhoneActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var etPhone: EditText
    private lateinit var etPhoneCode: EditText
    private lateinit var etOldPhoneCode: EditText
    private lateinit var tvSendCode: TextView
    private lateinit var tvSendOldCode: TextView
    private lateinit var tvCurrentPhone: TextView
    private lateinit var btnBind: Button
    private lateinit var btnStartChange: Button
    private lateinit var btnNextStep: Button
    private lateinit var statusBar: View
    private lateinit var oldCodeContainer: View
    private lateinit var newCodeContainer: View
    private lateinit var tvPhoneLabel: TextView
    private lateinit var unifiedCaptchaUtils: UnifiedCaptchaUtils
    private var authRegisterSetting: AuthRegisterSettingBean? = null
    /**
     * bound is set from the bind status reply. While it is false, refreshBindViews shows the
     * new-number form whatever step holds.
     */
    private var bound = false
    private var bindStatus: BindStatusBean? = null
    /** 0: bound, only the change button; 1: current-number code check; 2: new-number form. */
    private var step = 0
    /**
     * Each send button has its own timer. A new countdown cancels the previous one for the same
     * button, and onDestroy cancels both.
     */
    private var newCodeTimer: CountDownTimer? = null
    private var oldCodeTimer: CountDownTimer? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BindPhoneActivity::class.java)
            // Callers such as BindPromptDialog may hold a non-Activity context.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_bind_phone
    }

    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        // 设置状态栏高度
        val layoutParams = statusBar.layoutParams
        layoutParams.height = BarUtils.getStatusBarHeight()
        statusBar.layoutParams = layoutParams
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        etPhone = findViewById(R.id.et_phone)
        etPhoneCode = findViewById(R.id.et_phone_code)
        etOldPhoneCode = findViewById(R.id.et_old_phone_code)
        tvSendCode = findViewById(R.id.tv_send_code)
        tvSendOldCode = findViewById(R.id.tv_send_old_code)
        tvCurrentPhone = findViewById(R.id.tv_current_phone)
        btnBind = findViewById(R.id.btn_bind)
        btnStartChange = findViewById(R.id.btn_start_change)
        btnNextStep = findViewById(R.id.btn_next_step)
        oldCodeContainer = findViewById(R.id.old_code_container)
        newCodeContainer = findViewById(R.id.new_code_container)
        tvPhoneLabel = findViewById(R.id.tv_phone_label)

        unifiedCaptchaUtils = UnifiedCaptchaUtils(this)
        ThemeStyler.applyRoundedButtonStyle(btnBind)
        ThemeStyler.applyRoundedButtonStyle(btnStartChange)
        ThemeStyler.applyRoundedButtonStyle(btnNextStep)
        ThemeStyler.applyFilledButtonStyle(tvSendCode)
        ThemeStyler.applyFilledButtonStyle(tvSendOldCode)
        // This first draw runs before any reply. With no settings, verification counts as
        // required, and with bound false the full bind form is shown.
        refreshBindViews()
    }

    override fun initData() {
        super.initData()
        loadAuthRegisterSetting()
        // The two requests may answer in either order. Each reply calls refreshBindViews, so the
        // final view reflects both.
        loadBindStatus()
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { finish() }
        tvSendCode.setOnClickListener { sendBindPhoneCode() }
        tvSendOldCode.setOnClickListener { sendOldPhoneCode() }
        btnStartChange.setOnClickListener {
            // When no SMS check is needed, step 1 is skipped and the user goes straight to the
            // form.
            step = if (isSmsVerifyRequired()) 1 else 2
            refreshBindViews()
        }
        btnNextStep.setOnClickListener { verifyCurrentPhone() }
        btnBind.setOnClickListener { bindPhone() }
    }

    override fun isUseEventBus(): Boolean {
        return false
    }

    /** Mainland numbers: 11 digits starting with 1. */
    private fun isPhoneValid(phone: String): Boolean = phone.matches(Regex("^1\\d{10}$"))

    /** Numbers whose prefix is on the server's blacklist (comma, space or quoted list) are refused. */
    private fun isPrefixBlocked(phone: String): Boolean {
        // Without settings or without a blacklist, no prefix is blocked.
        val raw = authRegisterSetting?.mobilePrefixBlacklist ?: return false
        // Splitting on commas, semicolons, spaces, newlines, quotes and brackets accepts either a
        // plain list or a JSON-style array. For example, ["170","171"] yields 170 and 171, so
        // 17012345678 is refused.
        return raw.split(',', ';', ' ', '\n', '"', '[', ']')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .any { phone.startsWith(it) }
    }

    /**
     * Looks for expected as a double-quoted token in value, ignoring case. With bind_mobile, a
     * value of ["login","BIND_MOBILE"] matches, but an unquoted bind_mobile does not.
     */
    private fun matchesSmsRule(value: String?, expected: String): Boolean {
        if (value.isNullOrBlank()) return false
        // expected is escaped so any regex characters in it match literally.
        val pattern = "\"" + Regex.escape(expected.lowercase()) + "\""
        return Regex(pattern).containsMatchIn(value.lowercase())
    }

    /**
     * With no settings loaded verification counts as required. An explicit smsBindMobileEnabled
     * wins; only when it is null is the scene list searched for "bind_mobile".
     */
    private fun isSmsVerifyRequired(): Boolean {
        val setting = authRegisterSetting ?: return true
        // An explicit false turns verification off even when the scene list names bind_mobile.
        return setting.smsBindMobileEnabled ?: matchesSmsRule(setting.smsScenes, "bind_mobile")
    }

    // 极验结果为 JSON，拆分为各字段（内置、腾讯、极验4、阿里云的答案由 addCaptchaFields 写入）；其他情况作为普通票据提交
    private fun putCaptchaParams(params: MutableMap<String, Any>, captchaTicket: String) {
        // A blank ticket adds no captcha fields at all.
        if (captchaTicket.isBlank()) return
        // Text that starts with a brace but is not valid JSON throws here. It then falls through
        // and is sent whole as captchaTicket.
        if (captchaTicket.startsWith("{")) {
            try {
                val o = JSONObject(captchaTicket)
                val challenge = o.optString("geetestChallenge")
                // optString gives an empty string for a missing key, so absent geetest fields are
                // left out of the request.
                if (challenge.isNotEmpty()) params["geetestChallenge"] = challenge
                val validate = o.optString("geetestValidate")
                if (validate.isNotEmpty()) params["geetestValidate"] = validate
                val seccode = o.optString("geetestSeccode")
                if (seccode.isNotEmpty()) params["geetestSeccode"] = seccode
                // The provider is set to geetest3 for every JSON ticket, before addCaptchaFields
                // runs on the same text.
                params["captchaProvider"] = "geetest3"
                addCaptchaFields(params, captchaTicket)
                return
            } catch (_: Exception) {
            }
        }
        params["captchaTicket"] = captchaTicket
    }

    private fun sendBindPhoneCode() {
        // When no code is needed the user binds with the number alone, so a send is refused here.
        if (!isSmsVerifyRequired()) {
            ToastUtils.showShort(R.string.bind_phone_no_code_needed)
            return
        }
        val phone = etPhone.text.toString().trim()
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.showShort(R.string.bind_phone_input_phone)
            return
        }
        if (!isPhoneValid(phone)) {
            ToastUtils.showShort(R.string.bind_phone_invalid)
            return
        }
        if (isPrefixBlocked(phone)) {
            ToastUtils.showShort(R.string.bind_phone_prefix_blocked)
            return
        }
        // The number is checked before the captcha, so an invalid entry never opens it. The ticket
        // is handled on the UI thread, where the request is subscribed and the countdown later
        // updates the button.
        unifiedCaptchaUtils.verifyCaptcha(
            "sms",
            { captchaTicket -> runOnUiThread { requestBindPhoneCode(phone, captchaTicket) } },
            { ToastUtils.showShort("验证失败，请重试") }
        )
    }

    private fun requestBindPhoneCode(phone: String, captchaTicket: String) {
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        // The country code is fixed at +86, which matches the mainland format checked by
        // isPhoneValid.
        val params = mutableMapOf<String, Any>(
            "mobile" to phone,
            "countryCode" to "+86",
            "bizScene" to "bind_mobile"
        )
        putCaptchaParams(params, captchaTicket)
        RequestSubscriber.subscribeForActivity(
            this,
            service.sendBindMobileCode(params),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils.showShort("验证码发送成功")
                    newCodeTimer?.cancel()
                    // The countdown starts only after the server accepts the send, so a failed
                    // send leaves the button usable.
                    newCodeTimer = startCountdown(tvSendCode)
                }

                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "发送失败")
                }
            }
        )
    }

    /**
     * No local checks run here. The request names no number and carries only the change_mobile
     * scene and the captcha fields.
     */
    private fun sendOldPhoneCode() {
        unifiedCaptchaUtils.verifyCaptcha(
            "sms",
            onSuccess = { captchaTicket ->
                runOnUiThread {
                    val service = ServiceLocator.createJsonService(VodApi::class.java)
                    val params = mutableMapOf<String, Any>("bizScene" to "change_mobile")
                    putCaptchaParams(params, captchaTicket)
                    RequestSubscriber.subscribeForActivity(
                        this,
                        service.sendCurrentMobileCode(params),
                        object : ApiCallback<Any?>() {
                            override fun onSuccess(data: Any?) {
                                ToastUtils.showShort("验证码已发送")
                                oldCodeTimer?.cancel()
                                oldCodeTimer = startCountdown(tvSendOldCode)
                            }

                            override fun onError(e: ApiException) {
                                ToastUtils.showShort(e.errorMessage ?: "发送失败")
                            }
                        }
                    )
                }
            },
            onFailed = { ToastUtils.showShort("验证失败，请重试") }
        )
    }

    /** Step 1: the server checks the code sent to the current number before the new form opens. */
    private fun verifyCurrentPhone() {
        val code = etOldPhoneCode.text.toString().trim()
        if (StringUtils.isEmpty(code)) {
            ToastUtils.showShort(R.string.please_input_current_phone_code)
            return
        }
        // A code must be exactly six characters long; anything else is refused without a request.
        if (code.length != 6) {
            ToastUtils.showShort("当前手机验证码格式不正确")
            return
        }
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            service.verifyCurrentMobile(mapOf("code" to code)),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils.showShort("验证通过，请输入新手机号")
                    // Only a code the server accepts moves the flow on to the form. The code stays
                    // in its field for bindPhone to send as oldCode.
                    step = 2
                    refreshBindViews()
                }

                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "验证码校验失败")
                }
            }
        )
    }

    private fun bindPhone() {
        val phone = etPhone.text.toString().trim()
        val code = etPhoneCode.text.toString().trim()
        val oldCode = etOldPhoneCode.text.toString().trim()
        // The result is read once, so the checks and the params below use the same answer.
        val verifyRequired = isSmsVerifyRequired()

        if (StringUtils.isEmpty(phone)) {
            ToastUtils.showShort(R.string.bind_phone_input_phone)
            return
        }
        if (!isPhoneValid(phone)) {
            ToastUtils.showShort(R.string.bind_phone_invalid)
            return
        }
        if (isPrefixBlocked(phone)) {
            ToastUtils.showShort(R.string.bind_phone_prefix_blocked)
            return
        }
        // This check applies only to a bound account, and compares with the full number rather
        // than the masked one.
        if (bound && phone == bindStatus?.phone) {
            ToastUtils.showShort("新手机号不能与当前手机号相同")
            return
        }
        // With verification off, the code field is never read.
        if (verifyRequired && StringUtils.isEmpty(code)) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (verifyRequired && code.length != 6) {
            ToastUtils.showShort("验证码格式不正确")
            return
        }

        // Without verification the request carries only the number and the country code.
        val params = mutableMapOf<String, Any>("mobile" to phone, "countryCode" to "+86")
        if (verifyRequired) params["code"] = code
        // A change of number also carries the code of the current number checked in step 1.
        if (verifyRequired && bound && oldCode.isNotEmpty()) params["oldCode"] = oldCode
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(this, service.bindMobile(params), object : ApiCallback<Any?>() {
            override fun onSuccess(data: Any?) {
                ToastUtils.showShort("手机号绑定成功")
                // The event carries "phone" as the binding that changed.
                EventBus.getDefault().post(BindStatusUpdateEvent("phone"))
                finish()
            }

            override fun onError(e: ApiException) {
                ToastUtils.showShort(e.errorMessage ?: "绑定失败")
            }
        })
    }

    /**
     * Disables the button and counts down from 60 s in one-second ticks. onTick shows the whole
     * seconds left, so the label reads 60s, then 59s and so on, until onFinish re-enables the
     * button with the get-code text.
     */
    private fun startCountdown(button: TextView): CountDownTimer {
        button.isEnabled = false
        button.text = "60s"
        return object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                button.isEnabled = true
                button.text = getString(R.string.bind_phone_get_code)
            }
        }.start()
    }

    private fun loadBindStatus() {
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            service.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    bindStatus = data
                    bound = data.isPhoneBound
                    // A bound phone opens on step 0 with the change button; an unbound one goes
                    // straight to the form.
                    step = if (bound) 0 else 2
                    refreshBindViews()
                }

                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "获取绑定状态失败")
                    // A failed status load treats the account as unbound, so the plain bind form
                    // shows.
                    bound = false
                    step = 2
                    refreshBindViews()
                }
            }
        )
    }

    private fun loadAuthRegisterSetting() {
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            service.getRegisterSetting(),
            object : ApiCallback<AuthRegisterSettingBean>() {
                override fun onSuccess(data: AuthRegisterSettingBean) {
                    // The settings decide whether codes are needed, so the views are redrawn when
                    // they arrive.
                    authRegisterSetting = data
                    refreshBindViews()
                }

                // The setting stays null, so verification keeps counting as required.
                override fun onError(e: ApiException) {
                }
            }
        )
    }

    private fun refreshBindViews() {
        val verifyRequired = isSmsVerifyRequired()
        if (!verifyRequired) {
            // Any code typed before the settings arrived is wiped once they say no code is needed.
            etPhoneCode.setText("")
            etOldPhoneCode.setText("")
        }
        // The masked number is preferred. An empty mask falls back to the full number, and with no
        // status the line is hidden.
        val current = bindStatus?.let { it.maskedPhone.ifEmpty { it.phone } }.orEmpty()
        if (bound && current.isNotEmpty()) {
            tvCurrentPhone.text = getString(R.string.current_bound_fmt, current)
            tvCurrentPhone.visibility = View.VISIBLE
        } else {
            tvCurrentPhone.visibility = View.GONE
        }
        val effectiveStep = if (bound) step else 2
        btnStartChange.visibility = if (effectiveStep == 0) View.VISIBLE else View.GONE
        // On step 1 without verification, neither the code field nor the next button shows.
        // btnStartChange skips to step 2 in that case, so this state arises only if the settings
        // change after the click.
        oldCodeContainer.visibility = if (effectiveStep == 1 && verifyRequired) View.VISIBLE else View.GONE
        btnNextStep.visibility = if (effectiveStep == 1 && verifyRequired) View.VISIBLE else View.GONE
        // The form shows on step 2 whether or not codes are needed; only its code row depends on
        // verification.
        val form = if (effectiveStep == 2) View.VISIBLE else View.GONE
        tvPhoneLabel.visibility = form
        etPhone.visibility = form
        btnBind.visibility = form
        newCodeContainer.visibility = if (effectiveStep == 2 && verifyRequired) View.VISIBLE else View.GONE
        // The hint and the button text switch between change-number and first-bind wording
        // according to bound.
        etPhone.hint = getString(if (bound) R.string.bind_phone_new_hint else R.string.bind_phone_hint)
        btnBind.text = getString(if (bound) R.string.bind_phone_finish else R.string.bind_phone_title)
    }

    override fun onDestroy() {
        // The timers are cancelled first, so no later tick touches the buttons.
        newCodeTimer?.cancel()
        oldCodeTimer?.cancel()
        super.onDestroy()
        unifiedCaptchaUtils.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on to the captcha helper after the base class has handled them.
        unifiedCaptchaUtils.onActivityResult(requestCode, resultCode, data)
    }
}
