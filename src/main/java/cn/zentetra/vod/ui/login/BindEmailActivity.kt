/*
 * Runs the screen where a user binds an email address or replaces one already bound. On start it
 * fetches the bind status and the registration settings at the same time. The settings decide
 * whether email codes are needed (isEmailVerifyRequired). The status sets `bound` and `step`.
 * refreshBindViews draws the whole screen from bound, step and the settings, and it runs after
 * every network reply and every step change, so replies can arrive in any order. Each code request
 * first passes the captcha helper, then sends the captcha fields, then starts a 60-second button
 * countdown. A successful bind posts BindStatusUpdateEvent and closes the screen.
 */
package cn.zentetra.vod.ui.login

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
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import exception.ApiException

import app.login.ThemeStyler
import app.login.addCaptchaFields

import app.net.RequestSubscriber

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import app.session.RetrofitManager as ServiceLocator

class BindEmailActivity : BaseActivity() {
    
    private lateinit var ivBack: ImageView
    private lateinit var etEmail: EditText
    private lateinit var etEmailCode: EditText
    private lateinit var etOldEmailCode: EditText
    private lateinit var tvSendCode: TextView
    private lateinit var tvSendOldCode: TextView
    private lateinit var btnBind: Button
    private lateinit var statusBar: View
    private lateinit var unifiedCaptchaUtils: UnifiedCaptchaUtils
    /**
     * Stays null until getRegisterSetting succeeds. While it is null, isEmailVerifyRequired
     * returns true, so code fields show by default.
     */
    private var authRegisterSetting: AuthRegisterSettingBean? = null
    // 绑定状态相关字段
    private var bound = false
    private var bindStatus: BindStatusBean? = null
    /**
     * Screen stage for a bound user. 0 shows only the change button, 1 asks for the code of the
     * current email, and 2 (and any other value, via the else branch) shows the new-email form.
     * For an unbound user the form shows whatever the step is.
     */
    private var step = 0
    private lateinit var oldCodeContainer: View
    private lateinit var newCodeContainer: View
    private lateinit var btnStartChange: Button
    private lateinit var btnNextStep: Button
    private lateinit var tvEmailLabel: TextView
    private lateinit var tvEmailCodeLabel: TextView
    private lateinit var emailVerifyRow: View
    
    companion object {
        /**
         * Starts the screen with no extras; all state comes from the two network loads in
         * initView.
         */
        fun start(context: Context) {
            val intent = Intent(context, BindEmailActivity::class.java)
            context.startActivity(intent)
        }
    }
    
    override fun getLayoutResID(): Int {
        return R.layout.activity_bind_email
    }
    
    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        // 设置状态栏高度
        val statusBarHeight = BarUtils.getStatusBarHeight()
        // Sizes the placeholder view to the system status bar height read from BarUtils, so the
        // content below it starts under the bar.
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        etEmail = findViewById(R.id.et_email)
        etEmailCode = findViewById(R.id.et_email_code)
        etOldEmailCode = findViewById(R.id.et_old_email_code)
        tvSendCode = findViewById(R.id.tv_send_code)
        tvSendOldCode = findViewById(R.id.tv_send_old_code)
        btnBind = findViewById(R.id.btn_bind)
        oldCodeContainer = findViewById(R.id.old_code_container)
        newCodeContainer = findViewById(R.id.new_code_container)
        btnStartChange = findViewById(R.id.btn_start_change)
        btnNextStep = findViewById(R.id.btn_next_step)
        tvEmailLabel = findViewById(R.id.tv_email_label)
        tvEmailCodeLabel = findViewById(R.id.tv_email_code_label)
        emailVerifyRow = findViewById(R.id.ll_email_verify_row)
        
        // 初始化统一验证码工具类
        unifiedCaptchaUtils = UnifiedCaptchaUtils(this)

        unifiedCaptchaUtils = UnifiedCaptchaUtils(this)
        // The views are styled before the loads start, so every later visibility change applies to
        // views that are already styled.
        ThemeStyler.applyRoundedButtonStyle(btnBind)
        ThemeStyler.applyRoundedButtonStyle(btnStartChange)
        ThemeStyler.applyRoundedButtonStyle(btnNextStep)
        ThemeStyler.applyFilledButtonStyle(tvSendCode)
        ThemeStyler.applyFilledButtonStyle(tvSendOldCode)
        // 首先加载绑定状态
        loadBindStatus()
        
        // 加载注册设置
        loadAuthRegisterSetting()
        // 再次加载绑定状态
        loadBindStatus()
    }
    
    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { finish() }
        tvSendCode.setOnClickListener { sendBindEmailCode() }
        tvSendOldCode.setOnClickListener { sendOldEmailCode() }
        // With codes required, a bound user first proves the current address at step 1. Otherwise
        // the code stage is skipped and the new-email form (step 2) opens directly.
        btnStartChange.setOnClickListener {
            // 开始更换/设置邮箱（校验旧邮箱），但若后端未启用邮箱验证码，跳过旧邮箱验证码流程
            step = if (isEmailVerifyRequired()) 1 else 2
            refreshBindViews()
        }
        btnNextStep.setOnClickListener {
            // 校验当前邮箱验证码
            // 优先使用专用的旧邮箱输入框；如果该输入为空，则尝试回退到原始的邮箱验证码输入框
            val code = etOldEmailCode.text.trim().toString().ifEmpty { etEmailCode.text.trim().toString() }
            // The code comes from the old-code field, or from the new-code field when the old one
            // is empty. For example, an empty old field and "123456" in the new field sends
            // "123456". Only the length is checked, which must be exactly 6, not that the code is
            // all digits.
            if (StringUtils.isEmpty(code)) {
                ToastUtils.showShort(R.string.please_input_current_email_code)
                return@setOnClickListener
            }
            if (code.length != 6) {
                ToastUtils.showShort("当前邮箱验证码格式不正确")
                return@setOnClickListener
            }
            // On success the screen moves to step 2. On error step stays 1, so the user can retry
            // with another code.
            val service = ServiceLocator.createJsonService(VodApi::class.java)
            RequestSubscriber.subscribeForActivity(
                this,
                service.verifyCurrentEmail(mapOf("code" to code)),
                object : ApiCallback<Any?>() {
                    override fun onSuccess(data: Any?) {
                        ToastUtils.showShort("验证通过，请输入新邮箱")
                        step = 2
                        refreshBindViews()
                    }
                    override fun onError(e: ApiException) {
                        ToastUtils.showShort(e.errorMessage ?: "验证码校验失败")
                    }
                }
            )
        }
        btnBind.setOnClickListener { bindEmail() }
    }
    
    /**
     * Returning false means the base class does not register this screen as a subscriber.
     * bindEmail still posts events through EventBus.getDefault, which needs no registration.
     */
    override fun isUseEventBus(): Boolean {
        return false
    }
    
    private fun sendBindEmailCode() {
        // Checks run in this order: codes required, then a non-empty address, then the address
        // format. So when no code is needed, the user gets the "no code needed" notice even with a
        // blank address.
        val email = etEmail.text.toString().trim()

        // 若后端未启用邮箱验证码模式，直接提示不需要发送验证码
        if (!isEmailVerifyRequired()) {
            ToastUtils.showShort(R.string.bind_email_no_code_needed)
            return
        }

        if (StringUtils.isEmpty(email)) {
            ToastUtils.showShort("请输入邮箱地址")
            return
        }
        
        // 验证邮箱格式
        if (!RegexUtils.isEmail(email)) {
            ToastUtils.showShort("邮箱格式不正确")
            return
        }
        
        // 使用统一验证码工具类进行验证码验证
        unifiedCaptchaUtils.verifyCaptcha(
            "sms",
            { captchaTicket ->
                requestBindEmailCode(email, captchaTicket)
            },
            {
                // Runs when the captcha step does not produce a ticket. No request is sent and the
                // countdown does not start.
                ToastUtils.showShort("验证失败，请重试")
            }
        )
    }
    
    private fun requestBindEmailCode(email: String, captchaTicket: String) {
        // Sends the address plus the captcha fields built by putCaptchaParams. The countdown
        // starts only on success, so after a failed send the button stays enabled for an immediate
        // retry.
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        val params = mutableMapOf<String, Any>("email" to email)
        putCaptchaParams(params, captchaTicket)
        RequestSubscriber.subscribeForActivity(
            this,
            service.sendBindEmailCode(params),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils.showShort("验证码发送成功")
                    startEmailCountdown()
                }

                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "发送失败")
                }
            }
        )
    }

    // 极验结果为 JSON，拆分为各字段；其他情况作为普通票据提交
    private fun putCaptchaParams(params: MutableMap<String, Any>, captchaTicket: String) {
        // A blank ticket adds nothing. A ticket starting with "{" is read as JSON: each non-empty
        // geetest field is copied and captchaProvider is set to "geetest3", then a built-in, Tencent,
        // Geetest 4 or Aliyun answer is written by addCaptchaFields. If parsing throws, the raw
        // string falls through and is sent as captchaTicket.
        if (captchaTicket.isBlank()) return
        if (captchaTicket.startsWith("{")) {
            try {
                val o = org.json.JSONObject(captchaTicket)
                // optString returns an empty string for a missing key, so absent geetest keys are
                // left out of params rather than sent as empty.
                val challenge = o.optString("geetestChallenge")
                if (challenge.isNotEmpty()) params["geetestChallenge"] = challenge
                val validate = o.optString("geetestValidate")
                if (validate.isNotEmpty()) params["geetestValidate"] = validate
                val seccode = o.optString("geetestSeccode")
                if (seccode.isNotEmpty()) params["geetestSeccode"] = seccode
                params["captchaProvider"] = "geetest3"
                addCaptchaFields(params, captchaTicket)
                return
            } catch (_: Exception) {
            }
        }
        params["captchaTicket"] = captchaTicket
    }

    // 判断场景配置中是否包含带引号的目标值（忽略大小写）
    private fun matchesEmailRule(value: String?, expected: String): Boolean {
        // Null or blank config never matches. Both sides are lowercased and the expected value
        // must sit inside double quotes. So ["Login","BIND_EMAIL"] matches "bind_email", but
        // "bind_email_x" does not, because a closing quote must follow at once. Regex.escape makes
        // every character in expected literal.
        if (value.isNullOrBlank()) return false
        val pattern = "\"" + Regex.escape(expected.lowercase()) + "\""
        return Regex(pattern).containsMatchIn(value.lowercase())
    }

    private fun isEmailVerifyRequired(): Boolean {
        // Without settings the answer is true. A non-null emailBindEmailEnabled wins even when
        // false. Only when it is null does the scene list decide; for example, emailScenes
        // ["login"] gives false.
        val setting = authRegisterSetting ?: return true
        return setting.emailBindEmailEnabled
            ?: matchesEmailRule(setting.emailScenes, "bind_email")
    }
    
    private fun startEmailCountdown() {
        // Disables the send button and counts down from 60000 ms in 1000 ms ticks. Integer
        // division rounds the label down, so 59400 ms remaining shows "59s". onFinish re-enables
        // the button and restores its label.
        tvSendCode.isEnabled = false
        tvSendCode.text = "60s"
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvSendCode.text = "${millisUntilFinished / 1000}s"
            }
            
            override fun onFinish() {
                tvSendCode.isEnabled = true
                tvSendCode.text = "获取验证码"
            }
        }.start()
    }

    private fun startOldEmailCountdown() {
        // Same countdown as startEmailCountdown but on the old-code button, so the two send
        // buttons count down independently.
        tvSendOldCode.isEnabled = false
        tvSendOldCode.text = "60s"
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvSendOldCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                tvSendOldCode.isEnabled = true
                tvSendOldCode.text = "获取验证码"
            }
        }.start()
    }

    private fun sendOldEmailCode() {
        // The request body holds only the captcha fields and no address. A blank ticket leaves the
        // map empty. A successful send starts the old-code countdown.
        unifiedCaptchaUtils.verifyCaptcha(
            "sms",
            onSuccess = { captchaTicket ->
                val service = ServiceLocator.createJsonService(VodApi::class.java)
                val params = mutableMapOf<String, Any>()
                putCaptchaParams(params, captchaTicket)
                RequestSubscriber.subscribeForActivity(
                    this,
                    service.sendCurrentEmailCode(params),
                    object : ApiCallback<Any?>() {
                        override fun onSuccess(data: Any?) {
                            ToastUtils.showShort("验证码已发送")
                            startOldEmailCountdown()
                        }
                        override fun onError(e: ApiException) {
                            ToastUtils.showShort(e.errorMessage ?: "发送失败")
                        }
                    }
                )
            },
            onFailed = {
                ToastUtils.showShort("验证失败，请重试")
            }
        )
    }

    // 加载绑定状态
    private fun loadBindStatus() {
        // A success stores the status and sets step to 0 for a bound email or 2 otherwise. An
        // error treats the user as unbound and shows the bind form. Every reply resets step, so a
        // reply that arrives after the user pressed the change button puts a bound user back at
        // step 0. Each reply calls refreshBindViews, so the order of replies relative to the
        // settings load does not matter for the final view.
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            service.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    bindStatus = data
                    bound = data.isEmailBound
                    step = if (bound) 0 else 2
                    refreshBindViews()
                }
                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "获取绑定状态失败")
                    bound = false
                    step = 2
                    refreshBindViews()
                }
            }
        )
    }
    
    // 加载注册设置
    private fun loadAuthRegisterSetting() {
        // On success the setting is stored and the screen is redrawn under the new code rule. On
        // error authRegisterSetting stays null, so codes stay required.
        val service = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            service.getRegisterSetting(),
            object : ApiCallback<AuthRegisterSettingBean>() {
                override fun onSuccess(data: AuthRegisterSettingBean) {
                    authRegisterSetting = data
                    // 设置加载完成后再次刷新视图
                    refreshBindViews()
                }
                
                override fun onError(e: ApiException) {
                    // 注册设置获取失败时使用默认状态
                }
            }
        )
    }

    /**
     * verifyRequired is read once, so all the checks and the params below use the same rule even
     * if the settings reply lands mid-call.
     */
    private fun bindEmail() {
        val email = etEmail.text.toString().trim()
        val emailCode = etEmailCode.text.toString().trim()
        val oldEmailCode = etOldEmailCode.text.toString().trim()
        // When codes are required, the new code must be exactly 6 characters. For a bound user,
        // the current-email code must also be exactly 6; it is still present from step 1 because
        // fields are only cleared when codes are not required.
        val verifyRequired = isEmailVerifyRequired()

        if (StringUtils.isEmpty(email)) {
            ToastUtils.showShort("请输入邮箱地址")
            return
        }

        if (!RegexUtils.isEmail(email)) {
            ToastUtils.showShort("邮箱格式不正确")
            return
        }

        // 仅当要求邮箱验证时才校验新邮箱验证码
        if (verifyRequired && StringUtils.isEmpty(emailCode)) {
            ToastUtils.showShort("请输入验证码")
            return
        }

        if (verifyRequired && emailCode.length != 6) {
            ToastUtils.showShort("验证码格式不正确")
            return
        }

        // 换绑时需要旧邮箱验证码（若要求邮箱验证）
        if (verifyRequired && bound && StringUtils.isEmpty(oldEmailCode)) {
            ToastUtils.showShort(R.string.please_input_current_email_code)
            return
        }

        if (verifyRequired && bound && oldEmailCode.length != 6) {
            ToastUtils.showShort("当前邮箱验证码格式不正确")
            return
        }

        val service = ServiceLocator.createJsonService(VodApi::class.java)
        // The request carries the address, plus `code` only when codes are required, so a screen
        // with hidden code rows sends just the email.
        val params = mutableMapOf<String, Any>("email" to email)
        // 仅当要求邮箱验证时才把 code 传给后端
        if (verifyRequired) params["code"] = emailCode
        RequestSubscriber.subscribeForActivity(this, service.bindEmail(params), object : ApiCallback<Any?>() {
            override fun onSuccess(data: Any?) {
                ToastUtils.showShort("邮箱绑定成功")
                // Tells listening screens that the email binding changed before this screen
                // closes. onError leaves the screen open with the entries intact.
                EventBus.getDefault().post(BindStatusUpdateEvent("email"))
                finish()
            }

            override fun onError(e: ApiException) {
                ToastUtils.showShort(e.errorMessage ?: "绑定失败")
            }
        })
    }

    // 刷新绑定页面视图
    private fun refreshBindViews() {
        // Looked up on every refresh and typed as nullable, so a layout without this view skips
        // the current-email updates through the ?. calls.
        val tvCurrentEmail: TextView? = findViewById(R.id.tv_current_email)
        val emailVerifyRequired = isEmailVerifyRequired()

        // The new-code row hides whenever codes are not required. Visibilities set here for the
        // old-code container and next button are a first pass; the bound/unbound block below sets
        // them again.
        tvEmailCodeLabel.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
        emailVerifyRow.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
        etEmailCode.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
        tvSendCode.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE

        oldCodeContainer.visibility = if (emailVerifyRequired && bound && step == 1) View.VISIBLE else View.GONE
        tvSendOldCode.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
        etOldEmailCode.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
        btnNextStep.visibility = if (emailVerifyRequired && bound && step == 1) View.VISIBLE else View.GONE

        // Empties the hidden code fields, so the next-step handler cannot pick up a code typed
        // under an earlier rule.
        if (!emailVerifyRequired) {
            etEmailCode.setText("")
            etOldEmailCode.setText("")
        }

        if (bound) {
            // 显示当前绑定邮箱
            bindStatus?.let {
                // A non-empty legacyEmailValue is shown in preference to maskedEmail.
                val maskedEmail = if (it.legacyEmailValue.isNotEmpty()) it.legacyEmailValue else it.maskedEmail
                tvCurrentEmail?.text = getString(R.string.current_bound_fmt, maskedEmail)
                tvCurrentEmail?.visibility = View.VISIBLE
            }
            // 视图切换
            when (step) {
                // Step 0 leaves only the current address and the change button, with no input
                // fields.
                0 -> {
                    btnStartChange.visibility = View.VISIBLE
                    oldCodeContainer.visibility = View.GONE
                    btnNextStep.visibility = View.GONE
                    newCodeContainer.visibility = View.GONE
                    tvEmailLabel.visibility = View.GONE
                    etEmail.visibility = View.GONE
                    btnBind.visibility = View.GONE
                }
                // Step 1 shows only the current-email code entry and its next-step button.
                1 -> {
                    btnStartChange.visibility = View.GONE
                    oldCodeContainer.visibility = View.VISIBLE
                    btnNextStep.visibility = View.VISIBLE
                    newCodeContainer.visibility = View.GONE
                    tvEmailLabel.visibility = View.GONE
                    etEmail.visibility = View.GONE
                    btnBind.visibility = View.GONE
                }
                else -> {
                    // Step 2, or any other value, shows the new-address form. Its code row appears
                    // only when codes are required, and the button reads "完成绑定".
                    btnStartChange.visibility = View.GONE
                    oldCodeContainer.visibility = View.GONE
                    btnNextStep.visibility = View.GONE
                    newCodeContainer.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
                    tvEmailLabel.visibility = View.VISIBLE
                    etEmail.visibility = View.VISIBLE
                    etEmail.hint = "请输入新邮箱地址"
                    btnBind.visibility = View.VISIBLE
                    btnBind.text = "完成绑定"
                }
            }
        } else {
            // An unbound user always gets the plain bind form whatever step holds, with the code
            // row shown only when codes are required.
            tvCurrentEmail?.visibility = View.GONE
            btnStartChange.visibility = View.GONE
            oldCodeContainer.visibility = View.GONE
            btnNextStep.visibility = View.GONE
            newCodeContainer.visibility = if (emailVerifyRequired) View.VISIBLE else View.GONE
            tvEmailLabel.visibility = View.VISIBLE
            etEmail.visibility = View.VISIBLE
            etEmail.hint = "请输入邮箱地址"
            btnBind.visibility = View.VISIBLE
            btnBind.text = "绑定邮箱"
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Releases the captcha helper created in initView when the screen is destroyed.
        unifiedCaptchaUtils.release()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 处理统一验证码工具类的ActivityResult
        unifiedCaptchaUtils.onActivityResult(requestCode, resultCode, data)
    }
}
