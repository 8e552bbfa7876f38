/*
 * Drives the account registration screen: the user enters a phone number or email, a verification
 * code if one is needed, a password twice and possibly an invite code, and the activity submits
 * them to VodApi. Server registration settings decide several things: whether the screen stays
 * open, which account types are accepted, the password length range, whether a code is needed and
 * whether the invite field shows. These settings are cached on App after the first fetch. Sending
 * a code and submitting both go through captchaUtils first, and only its success callback starts
 * the network request. A successful registration stores tokens through UserSession, posts a
 * LoginBean event and replaces the task with MainActivity.
 */
package cn.zentetra.vod.ui.login

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import api.VodApi
import app.net.callback.ApiCallback
import cn.zentetra.vod.App
import cn.zentetra.vod.MainActivity
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AuthRegisterSettingBean
import cn.zentetra.vod.bean.LoginBean
import cn.zentetra.vod.bean.LoginData
import cn.zentetra.vod.bean.SendCodeData
import cn.zentetra.vod.utils.StartupManager
import cn.zentetra.vod.utils.UnifiedCaptchaUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import exception.ApiException
import app.login.ThemeStyler
import app.login.addCaptchaFields
import app.net.RequestSubscriber
import org.greenrobot.eventbus.EventBus
import app.session.AccountValidator
import app.session.ApiGuard
import app.session.DeviceInfo2
import app.session.InviteCodeManager
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession

/**
 * Holds the current settings in registerSetting. While that field is null, most checks fall back
 * to permissive defaults, except that a verification code is then treated as required.
 */
class RegisterActivity : BaseActivity() {

    private lateinit var backIcon: ImageView
    private lateinit var phoneInput: EditText
    private lateinit var verifyRow: View
    private lateinit var verifyInput: EditText
    private lateinit var sendCodeButton: CountDownButton
    private lateinit var passwordInput: EditText
    private lateinit var repasswordInput: EditText
    private lateinit var togglePasswordIcon: ImageView
    private lateinit var toggleRepasswordIcon: ImageView
    private lateinit var registerButton: android.widget.Button
    private lateinit var titleText: TypewriterTextView
    private lateinit var inviteInput: EditText
    private lateinit var captchaUtils: UnifiedCaptchaUtils
    /**
     * Null until loadRegisterSettings gets a value from the App cache or the server, and stays
     * null if that request fails.
     */
    private var registerSetting: AuthRegisterSettingBean? = null
    /**
     * True from the moment a code request starts, before the captcha, until that request succeeds
     * or fails. requestSmsCode ignores clicks while it is set, so two code requests cannot
     * overlap.
     */
    private var codeSending: Boolean = false

    companion object {
        /**
         * Starts the screen with slide_in_right as the entry animation and no_anim as the exit
         * animation.
         */
        fun launch() {
            ActivityUtils.startActivity(
                RegisterActivity::class.java,
                R.anim.slide_in_right,
                R.anim.no_anim
            )
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_register

    /**
     * Order matters here. All views are bound before loadRegisterSettings because settings can
     * apply synchronously from the cache. The 128-character cap is set before the settings may
     * replace it with the configured maximum.
     */
    override fun initView() {
        super.initView()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)

        backIcon = findViewById(R.id.iv_login_back)
        phoneInput = findViewById(R.id.et_phone)
        verifyRow = findViewById(R.id.ll_verify_row)
        verifyInput = findViewById(R.id.et_verify)
        sendCodeButton = findViewById(R.id.tv_send)
        passwordInput = findViewById(R.id.et_password)
        repasswordInput = findViewById(R.id.et_repassword)
        togglePasswordIcon = findViewById(R.id.iv_toggle_password)
        toggleRepasswordIcon = findViewById(R.id.iv_toggle_repassword)
        registerButton = findViewById(R.id.btn_register)
        titleText = findViewById(R.id.tv_title)
        inviteInput = findViewById(R.id.et_invite)

        setupInputViews()
        captchaUtils = UnifiedCaptchaUtils(this)
        // Prefills at once from whatever code is already known, and again from the callback once a
        // non-empty code is resolved. The same pair runs in onResume, so a code obtained while the
        // screen was in the background also appears.
        InviteCodeManager.resolveIfNeeded(applicationContext) { code ->
            if (code.isNotEmpty()) {
                InviteCodeManager.prefillInviteInput(inviteInput)
            }
        }
        InviteCodeManager.prefillInviteInput(inviteInput)
        // 锁定输入框密码长度
        limitPasswordLength()
        loadRegisterSettings()

        // 监听手机号/邮箱，动态控制验证码输入框可见性
        phoneInput?.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                updateVerifyRowVisibility()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        setupCountDownListener()
        startTitleTypewriter()
    }

    /**
     * Both eye icons start with tag false, meaning the text is masked; the toggle handlers read
     * and flip this tag.
     */
    override fun initListener() {
        super.initListener()
        backIcon.setOnClickListener { finish() }
        sendCodeButton.setOnClickListener { requestSmsCode() }
        registerButton.setOnClickListener { validateAndRegister() }
        togglePasswordIcon.tag = false
        togglePasswordIcon.setOnClickListener { onTogglePasswordClicked() }
        toggleRepasswordIcon.tag = false
        toggleRepasswordIcon.setOnClickListener { onToggleRepasswordClicked() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also passed on to captchaUtils.
        captchaUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This callback only runs for changes the activity handles itself without being recreated,
        // so the captcha state survives and is resumed here.
        captchaUtils.resumeGeetest()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases captchaUtils when the screen is destroyed.
        captchaUtils.release()
    }

    override fun onResume() {
        super.onResume()
        InviteCodeManager.resolveIfNeeded(applicationContext) { code ->
            if (code.isNotEmpty()) {
                InviteCodeManager.prefillInviteInput(inviteInput)
            }
        }
        InviteCodeManager.prefillInviteInput(inviteInput)
    }

    private fun setupInputViews() {
        ThemeStyler.setRoundedBackground(phoneInput)
        ThemeStyler.setRoundedBackground(verifyInput)
        // The password fields style their parent view rather than the EditText, so the rounded
        // background wraps whatever that parent contains.
        ThemeStyler.setRoundedBackground(passwordInput.parent as View)
        ThemeStyler.setRoundedBackground(repasswordInput.parent as View)
        ThemeStyler.setRoundedBackground(inviteInput)
        ThemeStyler.applyRoundedButtonStyle(registerButton)
        ThemeStyler.applyFilledButtonStyle(sendCodeButton)
        ThemeStyler.tintEditTexts(phoneInput, verifyInput, passwordInput, repasswordInput, inviteInput)
    }

    private fun startTitleTypewriter() {
        // The typewriter title animation starts 500 ms after this call instead of immediately.
        titleText.postDelayed({
            titleText.setTextWithAnimation(getString(R.string.register_title))
        }, 500)
    }

    /**
     * 设置密码输入框长度上限。
     */
    private fun limitPasswordLength() {
        // Initial cap of 128 characters. applyRegisterSettings replaces both filters with the
        // configured maximum once settings arrive.
        passwordInput.filters = arrayOf(InputFilter.LengthFilter(128))
        repasswordInput.filters = arrayOf(InputFilter.LengthFilter(128))
    }

    /**
     * An explicit mobilePasswordEnabled wins. When it is null, phone registration is allowed
     * unless mobileEnabled is exactly false, so null and null give true, while null and false give
     * false.
     */
    private fun isPhoneRegisterAllowed(st: AuthRegisterSettingBean): Boolean =
        st.mobilePasswordEnabled ?: (st.mobileEnabled != false)

    /**
     * Same rule for email: an explicit emailPasswordEnabled wins, otherwise only an explicit false
     * on emailEnabled disables it.
     */
    private fun isEmailRegisterEnabled(st: AuthRegisterSettingBean): Boolean =
        st.emailPasswordEnabled ?: (st.emailEnabled != false)

    /**
     * Whether an email account needs a code: an explicit emailRegisterVerifyEnabled wins,
     * otherwise emailScenes must list the register scene.
     */
    private fun isEmailAllowedByPattern(st: AuthRegisterSettingBean): Boolean =
        st.emailRegisterVerifyEnabled ?: matchesPattern(st.emailScenes, "register")

    /**
     * Same rule for phone accounts, using smsRegisterVerifyEnabled and smsScenes.
     */
    private fun isPhoneAllowedByPattern(st: AuthRegisterSettingBean): Boolean =
        st.smsRegisterVerifyEnabled ?: matchesPattern(st.smsScenes, "register")

    /**
     * Case-insensitive search for the target wrapped in double quotes. For example, raw
     * ["Login","Register"] lowercases to contain "register" and gives true, while an unquoted
     * register or "registered" gives false. Null or blank raw gives false.
     */
    private fun matchesPattern(raw: String?, target: String): Boolean {
        if (raw.isNullOrBlank()) return false
        val normalized = raw.lowercase()
        // Escaping keeps any regex metacharacters in target literal.
        val quotedTarget = Regex.escape(target.lowercase())
        val regex = Regex("\"$quotedTarget\"")
        return regex.containsMatchIn(normalized)
    }

    /**
     * 从后端获取注册配置，控制隐藏/显示注册/发码等逻辑
     */
    private fun loadRegisterSettings() {
        // A cached copy on App is applied directly and no request is made, so later openings of
        // the screen skip the fetch while App holds the value.
        App.authRegisterSetting?.let { cached ->
            registerSetting = cached
            applyRegisterSettings()
            return
        }
        val onlineService = RetrofitManager.createJsonService(VodApi::class.java)
        // If ApiGuard reports the service unavailable, nothing is fetched and registerSetting
        // stays null.
        if (ApiGuard.isUnavailable(onlineService)) return
        val observable = onlineService.getRegisterSetting()
        RequestSubscriber.subscribeForActivity(
            this,
            observable,
            object : ApiCallback<AuthRegisterSettingBean>() {
                override fun onSuccess(data: AuthRegisterSettingBean) {
                    // Caches on App before applying, so later launches and buildSuccessMessage can
                    // reuse the value.
                    App.authRegisterSetting = data
                    registerSetting = data
                    applyRegisterSettings()
                }

                // onNext is routed to the same handler as onSuccess.
                override fun onNext(data: AuthRegisterSettingBean) {
                    onSuccess(data)
                }

                // Errors are ignored: the screen stays usable with null settings and the
                // permissive defaults that follow from that.
                override fun onError(e: ApiException) {
                    // 配置加载失败时不做处理
                }
            }
        )
    }

    /**
     * Applies settings in priority order. A closed registration or a code-only login mode ends the
     * screen through a dialog before any field is touched.
     */
    private fun applyRegisterSettings() {
        val st = registerSetting ?: return
        // Only an explicit false closes registration; null leaves it open.
        if (st.registerEnabled == false) {
            showRegisterClosedDialog()
            return
        }

        val passwordLoginDisabled = st.passwordLoginEnabled == false
        val codeLoginMode = st.loginMode == "code"
        // Both conditions must hold: password login is explicitly disabled and the login mode
        // equals code.
        if (passwordLoginDisabled && codeLoginMode) {
            showContactAdminDialog()
            return
        }

        // The hint uses only mobileEnabled and emailEnabled, with null counting as enabled. The
        // password-specific flags used by isAccountTypeEnabled do not affect it.
        val mobileEnabled = st.mobileEnabled != false
        val emailEnabled = st.emailEnabled != false

        when {
            mobileEnabled && emailEnabled -> phoneInput.hint = "请输入手机号或邮箱"
            mobileEnabled -> phoneInput.hint = "请输入手机号"
            emailEnabled -> phoneInput.hint = "请输入邮箱"
            else -> phoneInput.hint = "请联系管理员开启注册方式"
        }

        // A required invite always makes the field visible, even when inviteEnabled is false or
        // null.
        val inviteFlagRequired = st.inviteRequired == true
        val inviteFlagEnabled = inviteFlagRequired || (st.inviteEnabled == true)
        inviteInput.visibility = if (inviteFlagEnabled) View.VISIBLE else View.GONE
        inviteInput.hint = if (st.inviteRequired == true) "请输入邀请码（必填）" else "邀请码（选填）"

        // 动态密码长度/验证码逻辑
        val min = (st.passwordMin ?: 6).coerceIn(1, 128)
        // max is bounded to the range min..128. For example, passwordMin null and passwordMax 200
        // give 6 and 128, while passwordMin 10 and passwordMax 8 give a max of 10. Here min serves
        // only as that lower bound.
        val max = (st.passwordMax ?: 32).coerceIn(min, 128)
        // These filters replace the earlier 128 cap, so typing stops at max, while min is enforced
        // only on submit.
        passwordInput.filters = arrayOf(InputFilter.LengthFilter(max))
        repasswordInput.filters = arrayOf(InputFilter.LengthFilter(max))

        // 根据当前账号类型和后台配置决定是否需要验证码
        val requireVerify = isVerifyCodeRequired(st)
        // The result depends on the account currently typed, so updateVerifyRowVisibility repeats
        // this on every edit.
        verifyRow.visibility = if (requireVerify) View.VISIBLE else View.GONE
        // When no code is needed, any typed code is cleared and the send button is unlocked, which
        // also resets codeSending.
        if (!requireVerify) {
            verifyInput.setText("")
            enableSendCodeButton()
        }
    }

    private fun showContactAdminDialog() {
        // Not cancelable; the only button finishes the activity.
        AlertDialog.Builder(this, R.style.CustomDialogTheme)
            .setTitle(getString(R.string.register_closed_title))
            .setMessage("当前未开放账号密码注册，请使用验证码登录或联系管理员")
            .setCancelable(false)
            .setPositiveButton(getString(R.string.i_know)) { _, _ -> finish() }
            .show()
    }

    private fun showRegisterClosedDialog() {
        // Shows App's register tip as the message. As with the other dialog, pressing its button
        // finishes the activity.
        val tip = App.getRegisterTip()
        AlertDialog.Builder(this, R.style.CustomDialogTheme)
            .setTitle(getString(R.string.register_closed_title))
            .setMessage(tip)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.i_know)) { _, _ -> finish() }
            .show()
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: account present,
     * phone-or-email format, type enabled, phone prefix or email suffix, invite, code, passwords,
     * length. Only then is a captcha run with the register scene, and submitRegister is called
     * from its success callback.
     */
    private fun validateAndRegister() {
        val phone = phoneInput.text.toString().trim()
        val code = verifyInput.text.toString().trim()
        // Passwords are trimmed, so leading and trailing spaces are neither compared nor sent.
        val password = passwordInput.text.toString().trim()
        val repassword = repasswordInput.text.toString().trim()

        if (StringUtils.isEmpty(phone)) {
            ToastUtils2.showShort(this, "请输入手机号或邮箱")
            return
        }

        val accountType = AccountValidator.classifyAccount(phone)
        // Normalizing before the type check has no effect on the outcome, since types other than
        // phone and email are rejected on the next step.
        val normalizedAccount = normalizeAccount(phone, accountType)

        if (accountType != AccountValidator.AccountType.PHONE &&
            accountType != AccountValidator.AccountType.EMAIL
        ) {
            ToastUtils2.showShort(this, "请输入正确的手机号或邮箱")
            return
        }

        // With no settings loaded, every phone or email account counts as enabled.
        if (!isAccountTypeEnabled(accountType)) {
            ToastUtils2.showShort(this, "当前未开放该注册方式，请更换账号类型或联系管理员")
            return
        }

        if (accountType == AccountValidator.AccountType.PHONE && !isPhonePrefixAllowed(normalizedAccount)) {
            ToastUtils2.showShort(this, "该号段不允许注册")
            return
        }

        if (accountType == AccountValidator.AccountType.EMAIL && !isEmailSuffixAllowed(normalizedAccount)) {
            ToastUtils2.showShort(this, "邮箱后缀不在允许范围内")
            return
        }

        val cfg = registerSetting
        // The invite is only checked for presence here; its text is read again in submitRegister.
        val inviteRequired = cfg?.inviteRequired == true
        if (inviteRequired) {
            val inviteText = inviteInput.text.toString().trim()
            if (inviteText.isEmpty()) {
                ToastUtils2.showShort(this, "请输入邀请码")
                return
            }
        }
        // Without settings, a code is required by default.
        val requireVerify = cfg?.let { isVerifyCodeRequired(it) } ?: true
        if (requireVerify && StringUtils.isEmpty(code)) {
            ToastUtils2.showShort(this, getString(R.string.verify_code_isempty))
            return
        }

        if (StringUtils.isEmpty(password) || StringUtils.isEmpty(repassword)) {
            ToastUtils2.showShort(this, getString(R.string.password_isempty))
            return
        }
        if (password != repassword) {
            ToastUtils2.showShort(this, getString(R.string.repassowrd_not_correct))
            return
        }
        // 密码长度范围校验
        val min = (cfg?.passwordMin ?: 6).coerceIn(1, 128)
        // Same bounds as applyRegisterSettings. Applying coerceAtLeast and then coerceAtMost
        // equals coerceIn(min, 128), since min is at most 128. For example, the defaults give 6 to
        // 32, so a 5-character password fails.
        val max = (cfg?.passwordMax ?: 32).coerceAtLeast(min).coerceAtMost(128)
        if (password.length < min || password.length > max) {
            ToastUtils2.showShort(this, "密码长度需在 $min-$max 位之间")
            return
        }

        // Anything past the checks above is PHONE or EMAIL, so mobile here always means a phone
        // account.
        val finalAccountType = if (accountType == AccountValidator.AccountType.EMAIL) "email" else "mobile"
        // The captcha ticket from onSuccess is passed through to submitRegister; a failure only
        // shows a toast.
        captchaUtils.verifyCaptcha(
            scene = "register",
            onSuccess = { ticket ->
                submitRegister(normalizedAccount, code, password, repassword, finalAccountType, ticket)
            },
            onFailed = { ToastUtils2.showShort(this, "验证失败，请重试") }
        )
    }

    /**
     * Runs the same account checks as registration and locks the button. It then requires a
     * captcha with the sms scene before any code is sent.
     */
    private fun requestSmsCode() {
        // A request already in flight or a running countdown turns extra clicks into no-ops.
        if (codeSending || sendCodeButton.isCounting()) return
        // Unlike the account-type check, an unloaded configuration here means a code is assumed
        // required.
        val cfgVerify = registerSetting?.let { isVerifyCodeRequired(it) } ?: true
        if (!cfgVerify) {
            ToastUtils2.showShort(this, "当前注册无需验证码")
            return
        }
        val account = phoneInput.text.toString().trim()
        if (account.isEmpty()) {
            ToastUtils2.showShort(this, "请输入手机号或邮箱")
            return
        }
        val type = AccountValidator.classifyAccount(account)
        val normalized = normalizeAccount(account, type)

        if (!isAccountTypeEnabled(type)) {
            ToastUtils2.showShort(this, "当前未开放该注册方式，请更换账号类型或联系管理员")
            return
        }

        when (type) {
            AccountValidator.AccountType.PHONE -> {
                if (!isPhonePrefixAllowed(normalized)) {
                    ToastUtils2.showShort(this, "该号段不允许注册")
                    return
                }
                // The button is locked before the captcha so the flow cannot start twice. Every
                // later failure path calls enableSendCodeButton.
                disableSendCodeButton()
                startCaptchaVerify(normalized, "phone")
            }

            AccountValidator.AccountType.EMAIL -> {
                if (!isEmailSuffixAllowed(normalized)) {
                    ToastUtils2.showShort(this, "邮箱后缀不在允许范围内")
                    return
                }
                disableSendCodeButton()
                startCaptchaVerify(normalized, "email")
            }
            else -> {
                // Unrecognized formats are rejected here, before the button is locked.
                ToastUtils2.showShort(this, "请输入正确的手机号或邮箱")
                return
            }
        }
    }

    /**
     * These two helpers always move codeSending and the button state together. By contrast, the
     * success handler in requestVerifyCode clears only the flag.
     */
    private fun disableSendCodeButton() {
        codeSending = true
        sendCodeButton.isEnabled = false
        sendCodeButton.isClickable = false
    }

    private fun enableSendCodeButton() {
        codeSending = false
        sendCodeButton.isEnabled = true
        sendCodeButton.isClickable = true
    }

    /**
     * Emails are lowercased and phones are only trimmed, so the prefix and suffix checks and the
     * request all see the same text.
     */
    private fun normalizeAccount(account: String, accountType: AccountValidator.AccountType): String {
        val trimmed = account.trim()
        return when (accountType) {
            AccountValidator.AccountType.EMAIL -> trimmed.lowercase()
            else -> trimmed
        }
    }

    /**
     * Twin of normalizeAccount keyed by the type string, used by the request builders. Applied to
     * an already normalized account, it returns the same value.
     */
    private fun normalizeAccountByType(account: String, accountType: String): String {
        val trimmed = account.trim()
        return when (accountType) {
            "email" -> trimmed.lowercase()
            else -> trimmed
        }
    }

    private fun setupCountDownListener() {
        // Both callbacks are empty; the listener is registered without adding behaviour.
        sendCodeButton.setOnCountDownListener(object : CountDownButton.CountDownListener {
            override fun onStart() {
                // no-op
            }

            override fun onFinish() {
                // no-op
            }
        })
    }

    /**
     * A failed captcha unlocks the send button, while a passed one hands the ticket on to
     * sendCodeIfAllowed.
     */
    private fun startCaptchaVerify(account: String, type: String) {
        captchaUtils.verifyCaptcha(
            "sms",
            onSuccess = { ticket -> sendCodeIfAllowed(account, type, ticket) },
            onFailed = {
                enableSendCodeButton()
                ToastUtils2.showShort(this, "验证失败，请重试")
            }
        )
    }

    /**
     * Checks the API service again after the captcha and unlocks the button if it is unavailable.
     * requestVerifyCode then repeats the same check on its own.
     */
    private fun sendCodeIfAllowed(account: String, accountType: String, captchaTicket: String) {
        val apiService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(apiService)) {
            enableSendCodeButton()
            return
        }
        requestVerifyCode(account, accountType, captchaTicket)
    }

    /**
     * Decides from the current input text, not a stored type. Phone uses the SMS rule and email
     * the email rule. Anything else, including empty text, needs a code if either rule asks for
     * one.
     */
    private fun isVerifyCodeRequired(st: AuthRegisterSettingBean): Boolean {
        return when (AccountValidator.classifyAccount(phoneInput.text?.toString()?.trim().orEmpty())) {
            AccountValidator.AccountType.PHONE -> isPhoneAllowedByPattern(st)
            AccountValidator.AccountType.EMAIL -> isEmailAllowedByPattern(st)
            else -> isPhoneAllowedByPattern(st) || isEmailAllowedByPattern(st)
        }
    }

    /**
     * Logs in with the account and password, then runs the same post-login steps as a successful
     * registration, except clearing the pending invite code.
     */
    private fun loginAfterRegister(account: String, password: String) {
        val onlineService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(onlineService)) return
        RequestSubscriber.subscribeForActivity(
            this,
            onlineService.loginByMobilePassword(account, password),
            object : ApiCallback<LoginData>() {
                override fun onNext(t: LoginData) {
                    onSuccess(t)
                }

                override fun onSuccess(data: LoginData) {
                    // Stores the tokens and group, binds the push alias, notifies listeners,
                    // remembers the device id, reports the device and marks startup state, then
                    // restarts into MainActivity.
                    UserSession.updateTokens(data.accessTokenValue, data.refreshTokenValue)
                    UserSession.saveGroupId(data)
                    data.userIdValue?.let { uid ->
                        App.bindJPushAlias(uid.toString())
                    }
                    ToastUtils2.showShort(this@RegisterActivity, getString(R.string.login_success))
                    EventBus.getDefault().post(LoginBean())

                    data.deviceId?.let { deviceId ->
                        Log.d("RegisterActivity", "注册后登录成功，设备ID: $deviceId")
                        SPUtils.getInstance().put("current_device_id", deviceId)
                    }

                    App.getInstance()?.registerDevice()
                    val startupManager = StartupManager.getInstance(this@RegisterActivity)
                    startupManager.setUserLoggedIn()
                    startupManager.markLaunched()

                    val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@RegisterActivity, e.message?.takeIf { it.isNotBlank() } ?: "登录失败，请重试")
                }
            }
        )
    }

    /**
     * Builds the map for registerByPassword: account type, password and platform. It adds either
     * email and emailCode, or mobile, a fixed +86 country code and smsCode.
     */
    private fun submitRegister(
        account: String,
        code: String,
        password: String,
        repassword: String,
        accountType: String,
        captchaTicket: String
    ) {
        val onlineService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(onlineService)) return
        val normalizedAccount = normalizeAccountByType(account, accountType)
        val map = mutableMapOf<String, Any>(
            "accountType" to accountType,
            "password" to password,
            "platform" to "app"
        )
        val cfg = registerSetting
        // The code fields are added only when the current settings ask for one, or when no
        // settings are loaded.
        val needCode = cfg?.let { isVerifyCodeRequired(it) } ?: true
        if (accountType == "email") {
            map["email"] = normalizedAccount
            if (needCode) {
                map["emailCode"] = code
            }
        } else {
            map["mobile"] = normalizedAccount
            map["countryCode"] = "+86"
            if (needCode) {
                map["smsCode"] = code
            }
        }
        // The typed text and whether the field is hidden both go to InviteCodeManager; the code it
        // returns is sent only if non-empty.
        val inviteVisible = inviteInput.visibility == View.VISIBLE
        val invite = InviteCodeManager.resolveRegisterCode(inviteInput.text?.toString()?.trim(), !inviteVisible)
        if (invite.isNotEmpty()) {
            map["inviteCode"] = invite
        }
        // The captcha ticket and the device parameters are added last, after all account fields.
        addCaptchaFields(map, captchaTicket)
        DeviceInfo2.fillDeviceParams(this, map, "app")

        RequestSubscriber.subscribeForActivity(
            this,
            onlineService.registerByPassword(map),
            object : ApiCallback<LoginData>() {
                override fun onSuccess(data: LoginData) {
                    // On success, the same session state is set up as after a login, and then the
                    // back stack is replaced.
                    UserSession.updateTokens(data.accessTokenValue, data.refreshTokenValue)
                    UserSession.saveGroupId(data)
                    data.userIdValue?.let { uid ->
                        App.bindJPushAlias(uid.toString())
                    }
                    ToastUtils2.showShort(this@RegisterActivity, buildSuccessMessage())
                    EventBus.getDefault().post(LoginBean())
                    
                    // 保存设备ID
                    data.deviceId?.let { deviceId ->
                        Log.d("RegisterActivity", "注册成功，设备ID: $deviceId")
                        SPUtils.getInstance().put("current_device_id", deviceId)
                    }
                    
                    // 注册成功后上报设备信息
                    App.getInstance()?.registerDevice()
                    // The pending invite code is cleared only after a successful registration, so
                    // a failed attempt keeps it for the next try.
                    InviteCodeManager.clearPendingCode()
                    val startupManager = StartupManager.getInstance(this@RegisterActivity)
                    startupManager.setUserLoggedIn()
                    startupManager.markLaunched()

                    val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so
                    // pressing back does not return to this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()
                }

                override fun onError(e: ApiException) {
                    // Shows the server message when it is not blank, otherwise a generic failure
                    // text. The fields keep what was typed.
                    ToastUtils2.showShort(this@RegisterActivity, e.message?.takeIf { it.isNotBlank() } ?: "注册失败，请重试")
                }
                override fun onNext(t: LoginData) {
                    onSuccess(t)
                }
            }
        )
    }

    /**
     * Lists only gifts with positive amounts. For example, giftCoin 100, giftPoint 0,
     * giftMemberEnabled true and giftMemberDays 7 give 金币100、会员7天. A non-blank giftMemberMsg
     * replaces that list whenever at least one gift exists, and no gifts gives plain 注册成功.
     */
    private fun buildSuccessMessage(): String {
        // Falls back to the App cache when the field is null.
        val cfg = registerSetting ?: App.authRegisterSetting ?: return "注册成功"
        val gifts = mutableListOf<String>()
        cfg.giftCoin?.let { if (it > 0) gifts.add("金币$it") }
        cfg.giftPoint?.let { if (it > 0) gifts.add("积分$it") }
        val memberDaysOk = (cfg.giftMemberEnabled == true) && ((cfg.giftMemberDays ?: 0) > 0)
        if (memberDaysOk) {
            gifts.add("会员${cfg.giftMemberDays}天")
        }
        if (gifts.isEmpty()) return "注册成功"
        val msg = cfg.giftMemberMsg?.trim().orEmpty()
        return if (msg.isNotEmpty()) {
            "注册成功，$msg"
        } else {
            "注册成功，已赠送${gifts.joinToString("、")}"
        }
    }

    /**
     * Sends the code request for the register scene. accountType chooses the email or mobile
     * endpoint, and mobile uses the same fixed +86 country code as registration.
     */
    private fun requestVerifyCode(account: String, accountType: String, captchaTicket: String) {
        val onlineService = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(onlineService)) {
            enableSendCodeButton()
            return
        }
        val normalizedAccount = normalizeAccountByType(account, accountType)
        val params = mutableMapOf<String, Any>(
            "bizScene" to "register",
            "platform" to "app"
        )
        if (accountType == "email") {
            params["email"] = normalizedAccount
        } else {
            params["mobile"] = normalizedAccount
            params["countryCode"] = "+86"
        }
        addCaptchaFields(params, captchaTicket)
        // deviceId is added only when the device info map holds a non-empty device_fingerprint
        // string.
        val info = DeviceInfo2.getDeviceInfoMap(this)
        (info["device_fingerprint"] as String?)?.takeIf { it.isNotEmpty() }?.let {
            params["deviceId"] = it
        }

        val request = if (accountType == "email") {
            onlineService.sendEmailCode(params)
        } else {
            onlineService.sendMobileCode(params)
        }
        RequestSubscriber.subscribeForActivity(
            this,
            request,
            object : ApiCallback<SendCodeData>() {
                override fun onSuccess(data: SendCodeData) {
                    // Only codeSending is reset; the button is not re-enabled here, and a
                    // countdown of 60 is started on it.
                    codeSending = false
                    ToastUtils2.showShort(this@RegisterActivity, getString(R.string.verify_code_success))
                    sendCodeButton.startCountDownFor(60)
                }

                override fun onError(e: ApiException) {
                    // On error, the button unlocks at once so the user can retry without waiting.
                    enableSendCodeButton()
                    ToastUtils2.showShort(this@RegisterActivity, e.message?.takeIf { it.isNotBlank() } ?: "验证码发送失败，请重试")
                }

                override fun onNext(t: SendCodeData) {
                    onSuccess(t)
                }
            }
        )
    }

    private fun updateVerifyRowVisibility() {
        // Does nothing until settings exist; after that, it mirrors the verify-row part of
        // applyRegisterSettings.
        val st = registerSetting ?: return
        val required = isVerifyCodeRequired(st)
        verifyRow.visibility = if (required) View.VISIBLE else View.GONE
        if (!required) {
            verifyInput.setText("")
            enableSendCodeButton()
        }
    }

    private fun onTogglePasswordClicked() {
        // A tag of true means the password is currently shown. Each click flips the tag, swaps the
        // transformation method and the eye icon, then moves the cursor to the end of the text.
        if (togglePasswordIcon.tag == true) {
            passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
            togglePasswordIcon.setImageResource(R.drawable.ic_eye_off)
            togglePasswordIcon.tag = false
        } else {
            passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            togglePasswordIcon.setImageResource(R.drawable.ic_eye_on)
            togglePasswordIcon.tag = true
        }
        passwordInput.setSelection(passwordInput.text?.length ?: 0)
    }

    private fun onToggleRepasswordClicked() {
        // Same toggle for the repeat field, tracked by its own tag.
        if (toggleRepasswordIcon.tag == true) {
            repasswordInput.transformationMethod = PasswordTransformationMethod.getInstance()
            toggleRepasswordIcon.setImageResource(R.drawable.ic_eye_off)
            toggleRepasswordIcon.tag = false
        } else {
            repasswordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            toggleRepasswordIcon.setImageResource(R.drawable.ic_eye_on)
            toggleRepasswordIcon.tag = true
        }
        repasswordInput.setSelection(repasswordInput.text?.length ?: 0)
    }

    private fun isAccountTypeEnabled(accountType: AccountValidator.AccountType): Boolean {
        // With no settings, any type is accepted here; with settings, types other than PHONE and
        // EMAIL are rejected.
        val cfg = registerSetting ?: return true
        return when (accountType) {
            AccountValidator.AccountType.PHONE -> isPhoneRegisterAllowed(cfg)
            AccountValidator.AccountType.EMAIL -> isEmailRegisterEnabled(cfg)
            else -> false
        }
    }

    // 根据后台邮箱后缀白名单限制注册
    private fun isEmailSuffixAllowed(email: String): Boolean {
        val whitelistRaw = registerSetting?.emailWhitelistSuffix?.trim().orEmpty()
        // An empty or blank whitelist allows every email, as does one with only commas and spaces,
        // since that filters down to an empty list.
        if (whitelistRaw.isEmpty()) return true
        val emailLower = email.lowercase()
        val suffixes = whitelistRaw.split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        if (suffixes.isEmpty()) return true
        // Each entry is compared as literal trailing text of the lowercased email, using plain
        // endsWith.
        return suffixes.any { emailLower.endsWith(it) }
    }

    // 根据后台手机号黑名单前缀限制注册
    private fun isPhonePrefixAllowed(phone: String): Boolean {
        val raw = registerSetting?.mobilePrefixBlacklist?.trim().orEmpty()
        // Comma-separated prefixes, each trimmed; an empty list blocks nothing.
        if (raw.isEmpty()) return true
        val prefixes = raw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (prefixes.isEmpty()) return true
        // 命中前缀即拦截
        val blocked = prefixes.any { phone.startsWith(it) }
        return !blocked
    }
}
