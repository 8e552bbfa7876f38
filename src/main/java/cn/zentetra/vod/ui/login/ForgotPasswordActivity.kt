/*
 * Runs a password-reset screen where the user enters a phone number or email, an optional
 * verification code and a new password twice. At start it fetches registration settings from the
 * server. The code row is shown or hidden again on each account edit and once those settings
 * arrive, and while no settings are loaded a code counts as required. Sending a code and
 * submitting the reset each go through a captcha check in UnifiedCaptchaUtils first, and only its
 * success callback, which carries a ticket, fires the network request. Activity results,
 * configuration changes and destruction are forwarded to the same captcha helper.
 */
package cn.zentetra.vod.ui.login

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import api.VodApi
import app.net.callback.ApiCallback
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AuthRegisterSettingBean
import cn.zentetra.vod.bean.SendCodeData
import cn.zentetra.vod.utils.UnifiedCaptchaUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.StringUtils
import exception.ApiException
import app.login.ThemeStyler
import app.login.addCaptchaFields
import app.net.RequestSubscriber
import app.session.AccountValidator
import app.session.ApiGuard
import app.session.DeviceInfo2
import app.session.RetrofitManager
import app.session.ToastUtils2
import java.util.Locale

/**
 * 忘记密码
 *
 * - 账号：手机号或邮箱
 * - 验证码：依据注册设置中的开关，或场景配置是否包含 reset_password，决定是否需要
 */
class ForgotPasswordActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var etPhone: EditText
    private lateinit var etVerify: EditText
    /**
     * Send-code button. Its countdown starts only after a successful send and is stopped whenever
     * the code row hides.
     */
    private lateinit var tvSendCode: CountDownButton
    /**
     * Container of the code input, switched between VISIBLE and GONE by updateVerifyVisibility.
     */
    private lateinit var verifyRow: View
    private lateinit var etPassword: EditText
    private lateinit var etRepassword: EditText
    /**
     * Each toggle's tag holds a Boolean for whether its password is shown in plain text, and
     * initListener seeds it with false.
     */
    private lateinit var ivTogglePassword: ImageView
    private lateinit var ivToggleRepassword: ImageView
    private lateinit var btnReset: Button
    private lateinit var tvTitle: TypewriterTextView
    
    // 统一验证码工具类
    private lateinit var unifiedCaptchaUtils: UnifiedCaptchaUtils

    /** 后台接口配置（用于决定当前是否需要验证码） */
    private var authSetting: AuthRegisterSettingBean? = null

    override fun getLayoutResID(): Int {
        return R.layout.activity_forgot_password
    }

    override fun initView() {
        super.initView()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)
        ivBack = findViewById(R.id.iv_login_back)
        etPhone = findViewById(R.id.et_phone)
        etVerify = findViewById(R.id.et_verify)
        tvSendCode = findViewById(R.id.tv_send)
        verifyRow = findViewById(R.id.ll_verify_row)
        etPassword = findViewById(R.id.et_password)
        etRepassword = findViewById(R.id.et_repassword)
        ivTogglePassword = findViewById(R.id.iv_toggle_password)
        ivToggleRepassword = findViewById(R.id.iv_toggle_repassword)
        btnReset = findViewById(R.id.btn_reset)
        tvTitle = findViewById(R.id.tv_title)
        
        // 统一设置输入框和按钮样式
        applyInputStyles()
        
        // The captcha helper is created here and used by the send and submit paths and by the
        // lifecycle overrides below, so all of them depend on initView having run.
        unifiedCaptchaUtils = UnifiedCaptchaUtils(this)
        setupCountDownListener()
        startTitleAnimation()
        // Starts the settings fetch after the views and the helper exist, because its success
        // callback touches the code row and countdown button.
        loadAuthSettings()
    }

    /**
     * 统一设置输入框和按钮样式
     */
    private fun applyInputStyles() {
        val s = ThemeStyler
        s.setRoundedBackground(etPhone)
        s.setRoundedBackground(etVerify)
        // The password fields are styled through their parent view rather than the EditText
        // itself; the cast only holds if the parent is a View.
        s.setRoundedBackground(etPassword.parent as View)
        s.setRoundedBackground(etRepassword.parent as View)
        s.applyRoundedButtonStyle(btnReset)
        s.applyFilledButtonStyle(tvSendCode)
        s.tintEditTexts(etPhone, etVerify, etPassword, etRepassword)
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener {
            finish()
        }

        tvSendCode.setOnClickListener {
            // 手动发送验证码
            onSendCodeRequested()
        }

        btnReset.setOnClickListener {
            submitReset()
        }

        // Every edit of the account re-checks whether a code is needed, because email and phone
        // accounts can follow different settings.
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateVerifyVisibility()
            }
        })

        ivTogglePassword.tag = false
        ivTogglePassword.setOnClickListener {
            // A missing or non-Boolean tag is read as hidden.
            val isVisible = ivTogglePassword.tag as? Boolean ?: false
            if (isVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                ivTogglePassword.setImageResource(R.drawable.ic_eye_off)
                ivTogglePassword.tag = false
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                ivTogglePassword.setImageResource(R.drawable.ic_eye_on)
                ivTogglePassword.tag = true
            }
            // Moves the cursor to the end of the text after the transformation method is swapped.
            etPassword.setSelection(etPassword.text?.length ?: 0)
        }

        ivToggleRepassword.tag = false
        ivToggleRepassword.setOnClickListener {
            val isVisible = ivToggleRepassword.tag as? Boolean ?: false
            if (isVisible) {
                etRepassword.transformationMethod = PasswordTransformationMethod.getInstance()
                ivToggleRepassword.setImageResource(R.drawable.ic_eye_off)
                ivToggleRepassword.tag = false
            } else {
                etRepassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                ivToggleRepassword.setImageResource(R.drawable.ic_eye_on)
                ivToggleRepassword.tag = true
            }
            etRepassword.setSelection(etRepassword.text?.length ?: 0)
        }
    }

    /**
     * Works on the trimmed account, which may be empty or unclassified. Hiding the row also clears
     * any typed code and stops a running countdown, so the row starts fresh if it reappears.
     */
    private fun updateVerifyVisibility() {
        val account = etPhone.text?.toString()?.trim() ?: ""
        val needVerify = requiresVerifyCode(account)
        verifyRow.visibility = if (needVerify) View.VISIBLE else View.GONE
        if (!needVerify) {
            etVerify.setText("")
            tvSendCode.stopCountDown()
        }
    }

    /**
     * Checks the account before any captcha. An empty account gets a prompt, an unclassified one
     * gets a format error, and a valid account whose type needs no code is told so. Only a valid
     * account that needs a code reaches requestCaptchaForSms, with type "email" or "mobile".
     */
    private fun onSendCodeRequested() {
        val account = etPhone.text.trim().toString()
        if (account.isEmpty()) {
            ToastUtils2.showShort(this, "请输入手机号或邮箱")
            return
        }
        when (AccountValidator.classifyAccount(account)) {
            AccountValidator.AccountType.EMAIL -> {
                if (!requiresVerifyCode(account)) {
                    ToastUtils2.showShort(this, "当前无需验证码")
                    return
                }
                requestCaptchaForSms(account, "email")
            }

            AccountValidator.AccountType.PHONE -> {
                if (!requiresVerifyCode(account)) {
                    ToastUtils2.showShort(this, "当前无需验证码")
                    return
                }
                requestCaptchaForSms(account, "mobile")
            }

            else -> ToastUtils2.showShort(this, "请输入正确的手机号或邮箱")
        }
    }

    /**
     * Registers a listener whose start and finish callbacks do nothing.
     */
    private fun setupCountDownListener() {
        tvSendCode.setOnCountDownListener(object : CountDownButton.CountDownListener {
            override fun onStart() {
            }

            override fun onFinish() {
            }
        })
    }

    /**
     * Checks run in order and stop at the first failure with a toast: account present, account is
     * a phone or email, code present when required, both passwords present, passwords equal. All
     * inputs are trimmed, so a password of only spaces counts as empty and surrounding spaces are
     * never sent.
     */
    private fun submitReset() {
        val account = etPhone.text.trim().toString()
        val verifyCode = etVerify.text.trim().toString()
        val password = etPassword.text.trim().toString()
        val rePassword = etRepassword.text.trim().toString()

        if (StringUtils.isEmpty(account)) {
            ToastUtils2.showShort(this, "请输入手机号或邮箱")
            return
        }
        val t = AccountValidator.classifyAccount(account)
        if (t != AccountValidator.AccountType.PHONE && t != AccountValidator.AccountType.EMAIL) {
            ToastUtils2.showShort(this, "请输入正确的手机号或邮箱")
            return
        }

        // Computed once and captured by the captcha callback, so the code is sent only if it was
        // required at the moment of submit.
        val needVerify = requiresVerifyCode(account)
        if (needVerify && StringUtils.isEmpty(verifyCode)) {
            ToastUtils2.showShort(this, getString(R.string.verify_code_isempty))
            return
        }

        if (StringUtils.isEmpty(password) || StringUtils.isEmpty(rePassword)) {
            ToastUtils2.showShort(this, getString(R.string.password_isempty))
            return
        }
        if (password != rePassword) {
            ToastUtils2.showShort(this, getString(R.string.repassowrd_not_correct))
            return
        }

        // t is already limited to PHONE or EMAIL here, so else means phone.
        val accountType = when (t) {
            AccountValidator.AccountType.EMAIL -> "email"
            else -> "mobile"
        }

        // 使用统一验证码工具
        unifiedCaptchaUtils.verifyCaptcha(
            scene = "forget_password",
            onSuccess = { ticket ->
                requestPasswordReset(account, if (needVerify) verifyCode else "", password, accountType, ticket)
            },
            onFailed = {
                ToastUtils2.showShort(this, "验证失败，请重试")
            }
        )
    }

    /**
     * On error authSetting stays null, so requiresVerifyCode keeps returning true.
     */
    private fun loadAuthSettings() {
        val apiService = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            apiService.getRegisterSetting(),
            object : ApiCallback<AuthRegisterSettingBean>() {
                override fun onSuccess(data: AuthRegisterSettingBean) {
                    authSetting = data
                    updateVerifyVisibility()
                }

                override fun onError(e: ApiException) {
                }
            }
        )
    }

    /**
     * Looks for target as a double-quoted token anywhere in raw, ignoring case, so a list-like
     * string can be matched without parsing it. For example, raw ["login","Reset_Password"]
     * lowercases to contain "reset_password" with its quotes and matches. A raw value holding only
     * "reset_password_v2" does not match, because a quote must follow the last letter. A null or
     * blank raw gives false.
     */
    private fun matchesPattern(raw: String?, target: String): Boolean {
        if (raw.isNullOrBlank()) {
            return false
        }
        // Escaping makes any regex metacharacters in target literal, and Locale.ROOT keeps
        // lowercasing independent of the device language.
        val pattern = "\"${Regex.escape(target.lowercase(Locale.ROOT))}\""
        return Regex(pattern).containsMatchIn(raw.lowercase(Locale.ROOT))
    }

    /**
     * With no settings loaded, a code is required. Otherwise the explicit reset flag for the
     * account's channel wins, and the scene string decides only when that flag is null. An
     * unclassified account needs a code if either channel requires one, with SMS checked first.
     * Example: smsResetPasswordEnabled false, emailResetPasswordEnabled null and emailScenes
     * containing "reset_password" gives false for a phone and true for an email.
     */
    private fun requiresVerifyCode(account: String): Boolean {
        val setting = authSetting ?: return true
        return when (AccountValidator.classifyAccount(account)) {
            AccountValidator.AccountType.EMAIL -> {
                setting.emailResetPasswordEnabled ?: matchesPattern(setting.emailScenes, "reset_password")
            }

            AccountValidator.AccountType.PHONE -> {
                setting.smsResetPasswordEnabled ?: matchesPattern(setting.smsScenes, "reset_password")
            }

            else -> {
                val smsEnabled = setting.smsResetPasswordEnabled ?: matchesPattern(setting.smsScenes, "reset_password")
                if (smsEnabled) {
                    true
                } else {
                    val emailEnabled =
                        setting.emailResetPasswordEnabled ?: matchesPattern(setting.emailScenes, "reset_password")
                    emailEnabled
                }
            }
        }
    }

    /**
     * Waits 500 ms before typing out the title, posting the runnable on the title view itself.
     */
    private fun startTitleAnimation() {
        tvTitle.postDelayed({
            tvTitle.setTextWithAnimation(getString(R.string.forgot_title))
        }, 500)
    }

    /**
     * 发送验证码
     * @param account 账号
     * @param type 验证码类型（mobile/email）
     */
    private fun requestCaptchaForSms(account: String, type: String) {
        // 先完成统一验证码校验，再请求发送验证码
        unifiedCaptchaUtils.verifyCaptcha(
            scene = "sms",
            onSuccess = { geetestTicket ->
                requestVerifyCode(account, type, geetestTicket)
            },
            onFailed = {
                ToastUtils2.showShort(this, "验证失败，请重试")
            }
        )
    }

    /**
     * Builds the send-code request for the reset_password scene. Email accounts send an email
     * field, and phone accounts send mobile plus the fixed countryCode "+86". addCaptchaFields
     * merges in the captcha ticket, and deviceId is added only when a non-empty fingerprint is
     * available. Returns with no request or toast when ApiGuard reports the service as blocked.
     */
    private fun requestVerifyCode(account: String, type: String, geetestTicket: String) {
        val apiService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(apiService)) return

        val params = mutableMapOf<String, Any>(
            "bizScene" to "reset_password",
            "platform" to "app",
        )
        if (type == "email") {
            params["email"] = account
        } else {
            params["mobile"] = account
            params["countryCode"] = "+86"
        }
        addCaptchaFields(params, geetestTicket)
        val fingerprint = DeviceInfo2.getDeviceInfoMap(this)["device_fingerprint"] as String?
        if (!fingerprint.isNullOrEmpty()) {
            params["deviceId"] = fingerprint
        }

        RequestSubscriber.subscribeForActivity(
            this,
            if (type == "email") {
                apiService.sendEmailCode(params)
            } else {
                apiService.sendMobileCode(params)
            },
            object : ApiCallback<SendCodeData>() {
                override fun onSuccess(data: SendCodeData) {
                    ToastUtils2.showShort(this@ForgotPasswordActivity, getString(R.string.verify_code_success))
                    // The 60 passed here starts the countdown only once the server has accepted
                    // the send.
                    tvSendCode.startCountDownFor(60)
                }

                // Forwards to onSuccess, so whichever callback the subscriber delivers runs the
                // same toast and countdown.
                override fun onNext(data: SendCodeData) {
                    onSuccess(data)
                }

                // Shows the server's message when it is non-blank, otherwise a generic failure
                // text.
                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(
                        this@ForgotPasswordActivity,
                        e.message?.takeIf { it.isNotBlank() } ?: "验证码发送失败，请重试"
                    )
                }
            }
        )
    }

    /**
     * Assembles parameters like requestVerifyCode, but with accountType and newPassword instead of
     * bizScene. The code field is added only when non-blank, which also covers the empty string
     * that submitReset passes when no code was required. On success the activity finishes.
     */
    private fun requestPasswordReset(
        account: String,
        verifyCode: String,
        password: String,
        type: String,
        geetestTicket: String
    ) {
        val apiService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(apiService)) return
        val params = mutableMapOf<String, Any>(
            "accountType" to type,
            "newPassword" to password,
            "platform" to "app"
        )
        if (verifyCode.isNotBlank()) {
            params["code"] = verifyCode
        }
        if (type == "email") {
            params["email"] = account
        } else {
            params["mobile"] = account
            params["countryCode"] = "+86"
        }
        addCaptchaFields(params, geetestTicket)
        val fingerprint = DeviceInfo2.getDeviceInfoMap(this)["device_fingerprint"] as String?
        if (!fingerprint.isNullOrEmpty()) {
            params["deviceId"] = fingerprint
        }

        RequestSubscriber.subscribeForActivity(
            this,
            apiService.resetPassword(params),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils2.showShort(this@ForgotPasswordActivity, "重置成功")
                    finish()
                }

                // Forwards to onSuccess so either delivery path shows the same toast and closes
                // the screen.
                override fun onNext(data: Any) {
                    onSuccess(data)
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(
                        this@ForgotPasswordActivity,
                        e.message?.takeIf { it.isNotBlank() } ?: "重置失败，请重试"
                    )
                }
            }
        )
    }

    /**
     * Captcha flows that return through an activity result are handed to the helper after the base
     * class has seen the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 处理验证码返回结果
        unifiedCaptchaUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Calls resumeGeetest on the helper after a configuration change handled by this activity.
        unifiedCaptchaUtils.resumeGeetest()
    }

    /**
     * Releases the helper after base teardown, which relies on initView having created it.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放统一验证码工具资源
        unifiedCaptchaUtils.release()
    }
}
