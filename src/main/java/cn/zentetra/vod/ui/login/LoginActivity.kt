/*
 * Runs the app's login screen: password login, phone or email code login, one-click login over
 * mobile data, and third-party sign-in through QQ, WeChat or web OAuth. initView binds the views
 * and starts four loads: register settings, agreement terms, login capabilities and OAuth
 * platforms. Each load can be served from a value cached on App, and its callback fills fields
 * such as registerSetting, loginCapabilities or oauthPlatforms before calling applyLoginModeUi or
 * updateLoginUi to decide which form, switch text and footer entries appear. Password login and
 * code sending first pass a captcha through UnifiedCaptchaUtils, whose JSON result is flattened
 * into request parameters. Every successful path ends in completeLogin, which stores the tokens,
 * posts LoginBean, registers the device and restarts MainActivity in a new task.
 */
package cn.zentetra.vod.ui.login

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.session.AccountValidator
import app.session.ApiGuard
import app.session.CastNetworkHelper
import app.session.DeviceInfo2
import app.session.DeviceLimitCache
import app.session.PrivacyTermHelper
import app.session.ServiceLocator
import app.session.ToastUtils2
import app.session.UserSession

import cn.zentetra.vod.App
import cn.zentetra.vod.MainActivity
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AuthLoginCapabilitiesBean
import cn.zentetra.vod.bean.AuthOauthSocialPlatformBean
import cn.zentetra.vod.bean.AuthRegisterSettingBean
import cn.zentetra.vod.bean.AuthTermBean
import cn.zentetra.vod.bean.AuthTermPresets
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.LoginBean
import cn.zentetra.vod.bean.LoginData
import cn.zentetra.vod.bean.SendCodeData
import cn.zentetra.vod.utils.StartupManager
import cn.zentetra.vod.utils.UnifiedCaptchaUtils

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils

import api.VodApi

import app.login.AccessTokenLoginHelper
import app.login.AliyunOneClickHelper
import app.login.OAuthLoginHelper
import app.login.OtherLoginMethodsDialog
import app.login.QqAuthHelper
import app.login.SocialLoginEntry
import app.login.ThemeStyler
import app.login.WeChatLogin

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    private lateinit var backButton: ImageView
    private lateinit var phoneInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var passwordRow: View
    private lateinit var smsCodeRow: LinearLayout
    private lateinit var smsCodeInput: EditText
    private lateinit var sendSmsButton: CountDownButton
    private lateinit var oauthLoginLayout: LinearLayout
    private lateinit var oneclickLoginButton: Button
    private lateinit var loginButton: Button
    private lateinit var loginTipText: TextView
    private lateinit var toRegisterText: TextView
    private lateinit var footerForgotLayout: LinearLayout
    private lateinit var titleText: TypewriterTextView
    private lateinit var forceLoginTitle: TextView
    private lateinit var togglePasswordIcon: ImageView
    private lateinit var modeTabsLayout: LinearLayout
    private lateinit var passwordTab: TextView
    private lateinit var smsTab: TextView
    private lateinit var toRegisterLayout: LinearLayout
    private lateinit var loginFormLayout: LinearLayout
    private lateinit var subtitleText: TextView
    private lateinit var switchModeText: TextView
    private lateinit var phonePrefixLayout: View
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var loginAgreementText: TextView
    private lateinit var footerForgotText: TextView
    private lateinit var footerOtherLayout: LinearLayout
    private lateinit var footerOtherText: TextView

    /**
     * The form currently shown; setLoginMode keeps the visible rows, hint and button text in step
     * with this value.
     */
    private var loginMode: LoginMode = LoginMode.PASSWORD
    /**
     * Set once one-click login hands off to the fallback form. From then on, for this activity
     * instance, the one-click button stays hidden, the form is always shown and the automatic
     * one-click is not retried.
     */
    private var loginForced: Boolean = false
    /**
     * Makes tryAutoOneclick launch the automatic one-click attempt at most once per activity
     * instance.
     */
    private var autoLoginScheduled: Boolean = false
    /**
     * Stays null until loaded or when the request fails; applyLoginModeUi treats null as password
     * login on and code login off.
     */
    private var registerSetting: AuthRegisterSettingBean? = null
    /**
     * Derived from registerSetting in applyLoginModeUi. Together with emailLoginEnabled, it
     * decides the phone prefix, the hint text and which account types the code form accepts.
     */
    private var smsLoginEnabled: Boolean = false
    private var emailLoginEnabled: Boolean = false
    /**
     * Set from the separate WeChat switch, which is only fetched when the OAuth platform list has
     * no WeChat entry; other() reads it to add a built-in WeChat item.
     */
    private var wechatLoginEnabled: Boolean = false
    /**
     * Local copy of the capabilities; readers fall back to App.authLoginCapabilities while this is
     * still null.
     */
    private var loginCapabilities: AuthLoginCapabilitiesBean? = null
    private var oauthPlatforms: List<AuthOauthSocialPlatformBean> = emptyList()
    private var agreementTerms: List<AuthTermBean> = emptyList()
    /**
     * Created in initView; onActivityResult, onConfigurationChanged and onDestroy forward to it,
     * so it must exist before any of them run.
     */
    private lateinit var captchaUtils: UnifiedCaptchaUtils

    override fun getLayoutResID(): Int = R.layout.activity_login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // QqAuthHelper receives the launch intent and a recovery hook. A recovered token goes to
        // loginWithQqAccessToken, and an error only shows a toast.
        QqAuthHelper.handleIntent(intent)
        QqAuthHelper.tryRecoverAfterRestart(this, { accessToken, openId ->
            loginWithQqAccessToken(accessToken, openId)
        }, { msg ->
            ToastUtils2.showShort(this, msg)
        })
    }

    override fun initView() {
        super.initView()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)

        backButton = findViewById(R.id.iv_login_back)
        phoneInput = findViewById(R.id.et_login_e1)
        passwordInput = findViewById(R.id.et_login_e2)
        passwordRow = findViewById(R.id.rl_password_row)
        smsCodeRow = findViewById(R.id.ll_sms_code_row)
        smsCodeInput = findViewById(R.id.et_login_code)
        sendSmsButton = findViewById(R.id.tv_send_sms_code)
        oauthLoginLayout = findViewById(R.id.ll_oauth_login)
        oneclickLoginButton = findViewById(R.id.btn_oneclick_login)
        loginButton = findViewById(R.id.btn_login)
        loginTipText = findViewById(R.id.tv_login_tip)
        toRegisterText = findViewById(R.id.tv_to_register)
        footerForgotLayout = findViewById(R.id.ll_footer_forgot)
        titleText = findViewById(R.id.tv_title)
        forceLoginTitle = findViewById(R.id.tv_force_login_title)
        togglePasswordIcon = findViewById(R.id.iv_toggle_password)
        modeTabsLayout = findViewById(R.id.ll_login_mode_tabs)
        passwordTab = findViewById(R.id.tv_tab_password)
        smsTab = findViewById(R.id.tv_tab_sms)
        toRegisterLayout = findViewById(R.id.ll_to_register)
        loginFormLayout = findViewById(R.id.ll_login_form_content)
        subtitleText = findViewById(R.id.tv_login_subtitle)
        switchModeText = findViewById(R.id.tv_switch_login_mode)
        phonePrefixLayout = findViewById(R.id.ll_phone_prefix)
        agreementCheckBox = findViewById(R.id.cb_login_agreement)
        loginAgreementText = findViewById(R.id.tv_login_agreement)
        footerForgotText = findViewById(R.id.tv_footer_forgot)
        footerOtherLayout = findViewById(R.id.ll_footer_other)
        footerOtherText = findViewById(R.id.tv_footer_other)

        setupFormViews()
        // Built after the form views are set up, so the loads and click handlers that follow can
        // use it.
        captchaUtils = UnifiedCaptchaUtils(this)

        // The terms start empty so the agreement text renders at once; loadAgreementTerms replaces
        // them when cached or fetched terms arrive.
        PrivacyTermHelper.setClickableTerms(this, loginAgreementText, emptyList())

        startTitleTypewriter()

        // Any failure while reading the gate config counts as not forced, which keeps the back
        // button available.
        val needForceLogin = try {
            App.authGateConfig?.isForceLoginRequired() == true
        } catch (e: Throwable) {
            false
        }
        // On a forced login with no session, the back button is removed and a title explains why;
        // startMainOrFinish repeats the same check for the other exits.
        if (needForceLogin && !UserSession.hasSession()) {
            backButton.visibility = View.GONE
            forceLoginTitle.visibility = View.VISIBLE
        }
        // The four loads may finish in any order. Each handler therefore recomputes the UI from
        // whatever state has already arrived instead of assuming the others are done.
        loadRegisterSettings()
        loadAgreementTerms()
        loadLoginCapabilities()
        loadOauthPlatforms()

        oneclickLoginButton.setOnClickListener {
            startOneClickLoginFlow(false)
        }

        // 默认隐藏密码
        togglePasswordIcon.tag = false
        // The icon's tag, set to false just above, is the show-password flag that
        // onTogglePasswordClick reads and flips.
        togglePasswordIcon.setOnClickListener {
            onTogglePasswordClick()
        }
    }

    override fun initListener() {
        super.initListener()
        // Back goes through startMainOrFinish, which refuses to leave while a forced login has no
        // session.
        backButton.setOnClickListener { startMainOrFinish() }
        loginButton.setOnClickListener { submitLogin() }
        passwordTab.setOnClickListener { setLoginMode(LoginMode.PASSWORD) }
        smsTab.setOnClickListener { setLoginMode(LoginMode.SMS) }
        // Flips between the two modes; applyLoginModeUi shows this text only when both password
        // and code login are available.
        switchModeText.setOnClickListener {
            setLoginMode(if (loginMode == LoginMode.PASSWORD) LoginMode.SMS else LoginMode.PASSWORD)
        }
        // Calling the ForgotPasswordNavigator object runs its invoke, so both footer views share
        // one launcher.
        val openForgotPassword = { ForgotPasswordNavigator() }
        footerForgotLayout.setOnClickListener { openForgotPassword() }
        footerForgotText.setOnClickListener { openForgotPassword() }
        footerOtherLayout.setOnClickListener { showOtherLoginPicker() }
        footerOtherText.setOnClickListener { showOtherLoginPicker() }
        sendSmsButton.setOnClickListener { sendSmsCodeFromInput() }
        toRegisterText.setOnClickListener { onRegisterClick() }

    }


    override fun onResume() {
        super.onResume()
        // QqAuthHelper is notified before the UI refresh. The refresh repeats on every resume
        // because one-click availability depends on the live mobile-network state, which may have
        // changed while the screen was paused.
        QqAuthHelper.onResume(this)
        // 登录页只在不可一键登录时才直接显示表单
        updateLoginUi()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so later reads see the new intent instead of the one
        // that launched the screen.
        setIntent(intent)
        QqAuthHelper.handleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // QQ results always go to QqAuthHelper first. The OAuth web request code is handled here
        // and returns early; every other code is passed to captchaUtils.
        QqAuthHelper.handleActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_OAUTH) {
            if (resultCode == RESULT_OK && data != null) {
                val platform = data.getStringExtra("oauth_platform") ?: ""
                val code = data.getStringExtra("auth_code") ?: ""
                // A result missing either the platform or the code is dropped without a message.
                if (platform.isNotEmpty() && code.isNotEmpty()) {
                    loginWithOauthCode(platform, code)
                }
            }
            return
        }
        captchaUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The captcha helper is told about configuration changes that this activity handles itself
        // without being recreated.
        captchaUtils.resumeGeetest()
    }

    override fun onDestroy() {
        super.onDestroy()
        captchaUtils.release()
    }

    private fun setupFormViews() {
        val phoneRegionRow = findViewById<View>(R.id.ll_phone_input_row)
        ThemeStyler.setRoundedBackground(phoneRegionRow)
        ThemeStyler.setRoundedBackground(smsCodeInput)
        ThemeStyler.setRoundedBackground(passwordRow)
        ThemeStyler.applyRoundedButtonStyle(loginButton)
        ThemeStyler.applyFilledButtonStyle(sendSmsButton)
        ThemeStyler.applyRoundedButtonStyle(oneclickLoginButton)
        ThemeStyler.tintText(toRegisterText)
        ThemeStyler.tintCheckBox(agreementCheckBox)
        ThemeStyler.tintEditTexts(phoneInput, smsCodeInput, passwordInput)
    }

    /**
     * This is the one place that makes the visible form match loginMode: the rows, eye icon,
     * forgot-password footer, subtitle, button text and hint. Switching clears the field of the
     * mode being left, so a typed password is not kept in code mode, and a typed code is not kept
     * in password mode.
     */
    private fun setLoginMode(mode: LoginMode, showTip: Boolean = true) {
        loginMode = mode
        val isPasswordMode = mode == LoginMode.PASSWORD
        passwordRow.visibility = if (isPasswordMode) View.VISIBLE else View.GONE
        smsCodeRow.visibility = if (isPasswordMode) View.GONE else View.VISIBLE
        togglePasswordIcon.visibility = if (isPasswordMode) View.VISIBLE else View.GONE
        footerForgotLayout.visibility = if (isPasswordMode) View.VISIBLE else View.GONE
        // The phone prefix appears only in code mode when SMS is on and email is off, because only
        // then can the field hold nothing but a phone number.
        phonePrefixLayout.visibility = if (!isPasswordMode && smsLoginEnabled && !emailLoginEnabled) View.VISIBLE else View.GONE
        subtitleText.setText(if (isPasswordMode) R.string.login_subtitle_password else R.string.login_subtitle_sms)
        loginButton.setText(if (isPasswordMode) R.string.login else R.string.login_btn_verify)
        // The label is updated only while it is visible; applyLoginModeUi sets that visibility
        // before calling here.
        if (switchModeText.visibility == View.VISIBLE) {
            switchModeText.setText(if (isPasswordMode) R.string.login_switch_to_sms else R.string.login_switch_to_password)
        }
        phoneInput.hint = if (isPasswordMode) "请输入手机号或邮箱" else "请输入手机号"
        if (isPasswordMode) {
            smsCodeInput.setText("")
        } else {
            passwordInput.setText("")
            // In code mode the hint is overwritten to match the enabled channels: with SMS and
            // email both on it asks for a phone or email, with only email on it asks for an email,
            // and otherwise it asks for a phone.
            phoneInput.hint = when {
                smsLoginEnabled && emailLoginEnabled -> "请输入手机号或邮箱"
                emailLoginEnabled -> "请输入邮箱"
                else -> "请输入手机号"
            }
        }
        if (showTip) {
            ToastUtils2.showShort(this, if (isPasswordMode) "已切换：密码登录" else "已切换：验证码登录")
        }
    }

    private fun loadRegisterSettings() {
        // A cached App setting skips the request. On a network error the UI is still built, with
        // registerSetting left null, which applyLoginModeUi reads as password-only login.
        App.authRegisterSetting?.let {
            registerSetting = it
            applyLoginModeUi()
            updateLoginUi()
            return
        }
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getRegisterSetting(), object : ApiCallback<AuthRegisterSettingBean>() {
            override fun onNext(data: AuthRegisterSettingBean) {
                onSuccess(data)
            }

            override fun onSuccess(data: AuthRegisterSettingBean) {
                App.authRegisterSetting = data
                registerSetting = data
                applyLoginModeUi()
                updateLoginUi()
            }

            override fun onError(e: ApiException) {
                applyLoginModeUi()
                updateLoginUi()
            }
        })
    }

    private fun applyLoginModeUi() {
        val setting = registerSetting
        // Password login counts as available unless both the mobile and email password flags are
        // explicitly false; a null setting or a null flag keeps it on. For example,
        // codeLoginEnabled true, emailCodeLoginEnabled false and both password flags null gives
        // hasPasswordLogin true and hasCodeLogin true, so the switch text appears and the screen
        // starts in PASSWORD mode.
        val hasPasswordLogin = setting == null ||
            !(setting.mobilePasswordEnabled == false && setting.emailPasswordEnabled == false)
        smsLoginEnabled = setting?.codeLoginEnabled == true
        emailLoginEnabled = setting?.emailCodeLoginEnabled == true
        val hasCodeLogin = smsLoginEnabled || emailLoginEnabled
        val hasBothMethods = hasPasswordLogin && hasCodeLogin

        // The tab row is always hidden; switching is offered only through switchModeText.
        modeTabsLayout.visibility = View.GONE
        switchModeText.visibility = if (hasBothMethods) View.VISIBLE else View.GONE
        // Password mode wins whenever password login is available; code mode is chosen only when
        // password login is off and some code login is on.
        loginMode = if (!hasCodeLogin || hasPasswordLogin) LoginMode.PASSWORD else LoginMode.SMS
        // The register link is hidden whenever any code login is enabled.
        toRegisterLayout.visibility = if (hasCodeLogin) View.GONE else View.VISIBLE
        setLoginMode(loginMode, showTip = false)

    }

    private fun resolveLoginModes(caps: AuthLoginCapabilitiesBean): List<String> {
        // Builds the fallback order used after a one-click failure when the server sends no
        // explicit list; a missing value defaults to auto, and the value is lowercased. none
        // yields nothing. sms or auto adds sms only when phone code login is on. password or auto
        // adds password only when no code login exists and mobile password is not explicitly off.
        // With auto and only email code on, hasCodeLogin is true but codeLoginEnabled is false, so
        // the list is empty.
        val fallback = caps.oneclick?.fallback?.lowercase() ?: "auto"
        if (fallback == "none") return emptyList()
        val modes = mutableListOf<String>()
        val setting = registerSetting
        val hasCodeLogin = setting?.codeLoginEnabled == true || setting?.emailCodeLoginEnabled == true

        if ((fallback == "sms" || fallback == "auto") && hasCodeLogin && setting?.codeLoginEnabled == true) {
            modes.add("sms")
        }

        if ((fallback == "password" || fallback == "auto") &&
            !hasCodeLogin &&
            (setting?.mobilePasswordEnabled != false)) {
            modes.add("password")
        }

        return modes
    }

    private fun loadLoginSwitches() {
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getWeChatAppSetting(), object : ApiCallback<Map<String, Any>>() {
            override fun onSuccess(data: Map<String, Any>) {
                // The server may send enabled as a boolean or a number. Any number that truncates
                // to nonzero counts as on, so 1 is on and 0.5 is off; any other type counts as
                // off.
                wechatLoginEnabled = when (val enabled = data["enabled"]) {
                    is Boolean -> enabled
                    is Number -> enabled.toInt() != 0
                    else -> false
                }
                updateLoginUi()
                updateOauthFooter()
            }

            // On error the flag is cleared without a UI refresh, so the footer keeps whatever
            // state it had.
            override fun onError(e: ApiException) {
                wechatLoginEnabled = false
            }
        })
    }

    private fun loadOauthPlatforms() {
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        // Platforms are requested for android. A failure is treated as an empty list, so the
        // footer update and the WeChat switch fetch still run.
        RequestSubscriber.subscribeForActivity(this, api.getOauthSocialPlatforms("android"), object : ApiCallback<List<AuthOauthSocialPlatformBean>>() {
            override fun onSuccess(data: List<AuthOauthSocialPlatformBean>) {
                applyOauthPlatforms(data)
            }

            override fun onError(e: ApiException) {
                applyOauthPlatforms(emptyList())
            }
        })
    }

    private fun loadAgreementTerms() {
        val cached = App.authTerms
        // Only a non-empty cache skips the request. Fetched terms are filtered to those
        // AuthTermPresets can give a title, and only a non-empty result is cached, so an empty
        // answer is requested again next time.
        if (!cached.isNullOrEmpty()) {
            agreementTerms = cached
            PrivacyTermHelper.setClickableTerms(this, loginAgreementText, agreementTerms)
            return
        }
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getAuthTermList(), object : ApiCallback<List<AuthTermBean>>() {
            override fun onNext(data: List<AuthTermBean>) {
                onSuccess(data)
            }

            override fun onSuccess(data: List<AuthTermBean>) {
                agreementTerms = data.filter { AuthTermPresets.resolveTitle(it).isNotEmpty() }
                if (agreementTerms.isNotEmpty()) {
                    App.authTerms = agreementTerms
                }
                PrivacyTermHelper.setClickableTerms(this@LoginActivity, loginAgreementText, agreementTerms)
            }

            override fun onError(e: ApiException) {
                PrivacyTermHelper.setClickableTerms(this@LoginActivity, loginAgreementText, emptyList())
            }
        })
    }

    private fun loadLoginCapabilities() {
        // With a cached value, the UI update and the automatic one-click run at once. On a request
        // error no one-click is tried, and the form is shown directly.
        App.authLoginCapabilities?.let {
            loginCapabilities = it
            updateLoginUi()
            tryAutoOneclick()
            return
        }
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getLoginCapabilities("android"), object : ApiCallback<AuthLoginCapabilitiesBean>() {
            override fun onSuccess(data: AuthLoginCapabilitiesBean) {
                App.authLoginCapabilities = data
                loginCapabilities = data
                updateLoginUi()
                tryAutoOneclick()
            }

            override fun onError(e: ApiException) {
                updateLoginUi()
                showLoginForm()
            }
        })
    }

    /**
     * Runs after one-click fails with a message, or after the token exchange fails. It uses the
     * server's fallbackMethods when non-empty, otherwise resolveLoginModes, and acts only on the
     * first entry. sms switches to code mode only if SMS login is enabled; password always
     * switches to password mode; any other entry, or none, leaves the form as it is.
     */
    private fun onCapabilityReady() {
        val caps = loginCapabilities ?: App.authLoginCapabilities ?: return
        val fallbackModes = caps.fallbackMethods?.takeIf { it.isNotEmpty() } ?: resolveLoginModes(caps)
        when (fallbackModes.firstOrNull()) {
            "sms" -> {
                if (smsLoginEnabled || registerSetting?.codeLoginEnabled == true) {
                    setLoginMode(LoginMode.SMS, showTip = false)
                    ToastUtils2.showShort(this, "请使用短信验证码登录")
                }
            }
            "password" -> {
                setLoginMode(LoginMode.PASSWORD, showTip = false)
                ToastUtils2.showShort(this, "请使用密码登录")
            }
        }
    }

    private fun updateOauthFooter() {
        // The footer entry appears whenever other() returns at least one option, and the one-click
        // item counts as an option.
        val hasEntry = other().isNotEmpty()
        footerOtherLayout.visibility = if (hasEntry) View.VISIBLE else View.GONE
    }

    private fun updateLoginUi() {
        // The one-click controls show only when one-click is possible and no fallback has been
        // forced; in every other case the form is made visible. This method never hides the form;
        // only tryAutoOneclick does.
        val showOneclick = canOneclickLogin() && !loginForced
        oauthLoginLayout.visibility = if (showOneclick) View.VISIBLE else View.GONE
        oneclickLoginButton.visibility = if (showOneclick) View.VISIBLE else View.GONE
        updateOauthFooter()
        if (!canOneclickLogin() || loginForced) {
            showLoginForm()
        }
    }

    // 满足一键登录条件时隐藏表单并自动拉起一次一键登录
    private fun tryAutoOneclick() {
        // Posting to the form's view defers the launch to a later turn of the main thread, after
        // the current callback and the hide have been applied.
        if (!autoLoginScheduled && !loginForced && canOneclickLogin()) {
            autoLoginScheduled = true
            hideLoginForm()
            loginFormLayout.post {
                startOneClickLoginFlow(true)
            }
        }
    }

    private fun isWechatPlatform(platform: String?): Boolean {
        // Only these two exact values count after trimming; wechat_pc and wechat_mp do not match
        // here, and other() excludes them separately.
        val value = platform?.trim().orEmpty()
        return value == "wechat_app" ||
               value == "wechat"
    }

    private fun canOneclickLogin(): Boolean {
        // Needs both server-side availability and an active mobile-data connection, and is checked
        // fresh on each call.
        return isOneclickAvailable() && CastNetworkHelper.isMobileNetworkConnected(this)
    }

    private fun isOneclickAvailable(): Boolean {
        // All three conditions must hold: oneclick is listed in availableLoginMethods,
        // oneclick.enabled is true, and the SDK secret is non-empty.
        val caps = loginCapabilities ?: App.authLoginCapabilities ?: return false
        if (!(caps.availableLoginMethods ?: emptyList()).contains("oneclick")) return false
        if (caps.oneclick?.enabled != true) return false
        return !getOneclickToken().isNullOrEmpty()
    }

    private fun getOneclickToken(): String? {
        // The local capabilities win; the App-level cache supplies the secret only when the local
        // value is null. A blank secret becomes an empty string after trim, and callers treat that
        // as missing.
        loginCapabilities?.oneclick?.androidSdkSecret?.let { return it.trim() }
        return App.authLoginCapabilities
            ?.oneclick
            ?.androidSdkSecret
            ?.trim()
    }

    private fun hideLoginForm() {
        // INVISIBLE keeps the form's space in the layout, so nothing shifts when the form
        // reappears.
        loginFormLayout.visibility = View.INVISIBLE
    }

    private fun showLoginForm() {
        loginFormLayout.visibility = View.VISIBLE
    }

    private fun startTitleTypewriter() {
        // The title animation starts 300 ms after initView.
        titleText.postDelayed({
            val title = getString(R.string.login_title_main)
            titleText.setTextWithAnimation(title)
        }, 300)
    }

    private fun onRegisterClick() {
        // Reading the register flag or the tip can throw. A failure on the flag counts as open,
        // and a failure on the tip uses a fixed message. When registration is closed, the help
        // dialog appears instead of RegisterActivity.
        val registerOpen = try {
            App.getRegisterOpen()
        } catch (e: Throwable) {
            true
        }
        if (!registerOpen) {
            val tips = try {
                App.getRegisterTip()
            } catch (e: Throwable) {
                "暂未开放注册！"
            }
            showHelpDialog(tips)
            return
        }
        ActivityUtils.startActivity(
            RegisterActivity::class.java,
            R.anim.slide_in_right,
            R.anim.no_anim
        )
    }

    private fun submitLogin() {
        // Agreement consent is checked first in both modes. Password mode runs a captcha with
        // scene login before sending the credentials. Code mode sends directly; its captcha step
        // happens in sendSmsCodeFromInput.
        if (!checkAgreementChecked()) return

        if (loginMode == LoginMode.PASSWORD) {
            if (!validatePasswordInput()) return

            val account = phoneInput.text.toString().trim()
            // The password is trimmed, so surrounding spaces are never sent.
            val password = passwordInput.text.toString().trim()
            captchaUtils.verifyCaptcha(
                "login",
                { captchaResult ->
                    loginWithCredentials(account, password, captchaResult)
                },
                {
                    ToastUtils2.showShort(this, "验证失败，请重试")
                }
            )
            return
        }

        if (!validateSmsInput()) return
        submitSmsLogin()
    }

    private fun validatePasswordInput(): Boolean {
        val account = phoneInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        if (StringUtils.isEmpty(account)) {
            ToastUtils2.showShort(this, "请输入账号")
            return false
        }
        if (StringUtils.isEmpty(password)) {
            ToastUtils2.showShort(this, getString(R.string.password_isempty))
            return false
        }
        if (!AccountValidator.isValidAccount(account)) {
            ToastUtils2.showShort(this, "请输入正确的手机号或邮箱")
            return false
        }
        return true
    }

    private fun validateSmsInput(): Boolean {
        val account = phoneInput.text.toString().trim()
        val code = smsCodeInput.text.toString().trim()
        if (account.isEmpty()) {
            ToastUtils2.showShort(this, "请输入手机号或邮箱")
            return false
        }
        // The account type decides which switch applies: a phone needs smsLoginEnabled, an email
        // needs emailLoginEnabled, and any other type is refused. The code itself is only checked
        // for being non-empty.
        val accountType = AccountValidator.classifyAccount(account)
        val allowed = when (accountType) {
            AccountValidator.AccountType.PHONE -> smsLoginEnabled
            AccountValidator.AccountType.EMAIL -> emailLoginEnabled
            else -> false
        }
        if (!allowed) {
            ToastUtils2.showShort(this, "当前未开启该登录方式")
            return false
        }
        if (code.isEmpty()) {
            ToastUtils2.showShort(this, "请输入验证码")
            return false
        }
        return true
    }

    private fun sendSmsCodeFromInput() {
        // The checks run in order: consent, empty account, a disabled channel for the detected
        // type, then an unrecognized format. Only after all of them pass does the captcha with
        // scene sms run; its result and the device details then go into the send request.
        if (!checkAgreementChecked()) return
        val account = phoneInput.text.toString().trim()
        if (account.isEmpty()) {
            ToastUtils2.showShort(this, "请输入手机号或邮箱")
            return
        }
        val type = AccountValidator.classifyAccount(account)
        val isPhone = type == AccountValidator.AccountType.PHONE
        val isEmail = type == AccountValidator.AccountType.EMAIL
        if (isPhone && !smsLoginEnabled) {
            ToastUtils2.showShort(this, "短信验证码登录未开启")
            return
        }
        if (isEmail && !emailLoginEnabled) {
            ToastUtils2.showShort(this, "邮箱验证码登录未开启")
            return
        }
        if (!isPhone && !isEmail) {
            ToastUtils2.showShort(this, "请输入正确的手机号或邮箱")
            return
        }
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        captchaUtils.verifyCaptcha(
            "sms",
            { captchaResult ->
                val deviceParams = DeviceInfo2.getDeviceInfoMap(this)
                // The account goes under mobile or email according to its detected type.
                val params = mutableMapOf<String, Any>("bizScene" to "login", "platform" to "app")
                if (isPhone) params["mobile"] = account
                if (isEmail) params["email"] = account
                applyCaptchaParams(params, captchaResult)
                // Device values are copied only when non-empty and under renamed keys; for
                // example, device_fingerprint becomes deviceId and device_model becomes
                // deviceName.
                deviceParams["device_fingerprint"]?.takeIf { it.isNotEmpty() }?.let { params["deviceId"] = it }
                deviceParams["device_model"]?.takeIf { it.isNotEmpty() }?.let { params["deviceName"] = it }
                deviceParams["device_type"]?.takeIf { it.isNotEmpty() }?.let { params["deviceType"] = it }
                deviceParams["app_version"]?.takeIf { it.isNotEmpty() }?.let { params["appVersion"] = it }
                if (isPhone) {
                    RequestSubscriber.subscribeForActivity(this, api.sendMobileCode(params), object : ApiCallback<SendCodeData>() {
                        override fun onNext(data: SendCodeData) {
                            onSuccess(data)
                        }

                        override fun onSuccess(data: SendCodeData) {
                            val desc = data.desc
                            // Some failures arrive as a successful response whose desc contains
                            // one of these phrases. They are shown as they are and do not start
                            // the countdown.
                            if (desc.contains("发送失败") || desc.contains("验证码接口异常")) {
                                ToastUtils2.showShort(this@LoginActivity, desc)
                                return
                            }
                            // Only sent true starts the countdown through SendCodeCallback;
                            // otherwise the server's desc is shown, or a fixed message when desc
                            // is empty.
                            if (data.sent) {
                                SendCodeCallback(this@LoginActivity).onSuccess(data)
                            } else if (desc.isNotEmpty()) {
                                ToastUtils2.showShort(this@LoginActivity, desc)
                            } else {
                                ToastUtils2.showShort(this@LoginActivity, "验证码发送失败")
                            }
                        }

                        override fun onError(e: ApiException) {
                            ToastUtils2.showShort(this@LoginActivity, e.message ?: getString(R.string.unknow_reason))
                        }
                    })
                } else {
                    // This branch mirrors the phone branch; only the endpoint differs.
                    RequestSubscriber.subscribeForActivity(this, api.sendEmailCode(params), object : ApiCallback<SendCodeData>() {
                            override fun onNext(data: SendCodeData) {
                                onSuccess(data)
                            }

                            override fun onSuccess(data: SendCodeData) {
                                val desc = data.desc
                                if (desc.contains("发送失败") || desc.contains("验证码接口异常")) {
                                    ToastUtils2.showShort(this@LoginActivity, desc)
                                    return
                                }
                                if (data.sent) {
                                    SendCodeCallback(this@LoginActivity).onSuccess(data)
                                } else if (desc.isNotEmpty()) {
                                    ToastUtils2.showShort(this@LoginActivity, desc)
                                } else {
                                    ToastUtils2.showShort(this@LoginActivity, "验证码发送失败")
                                }
                            }

                            override fun onError(e: ApiException) {
                                ToastUtils2.showShort(this@LoginActivity, e.message ?: getString(R.string.unknow_reason))
                            }
                        })
                }
            },
            {
                ToastUtils2.showShort(this, "验证失败，请重试")
            }
        )
    }

    // 将验证码回调的 JSON 结果转换为发送验证码请求参数
    private fun applyCaptchaParams(params: MutableMap<String, Any>, captchaResult: String) {
        // Results that are not JSON objects, such as an empty string, add nothing. Later blocks
        // overwrite captchaProvider, so when several field groups are complete the last one wins;
        // a result with all four gt4 fields sets geetest4 whatever provider it named. A parse
        // error is swallowed and keeps any keys already added.
        if (captchaResult.isBlank() || !captchaResult.trim().startsWith("{")) return
        try {
            val obj = JSONObject(captchaResult)
            val provider = obj.optString("captchaProvider").trim()
            if (provider.isNotEmpty()) {
                params["captchaProvider"] = provider
            }
            val captchaId = obj.optString("captchaId").trim()
            val captchaValue = obj.optString("captchaValue").trim()
            if (provider == "builtin" && captchaId.isNotEmpty() && captchaValue.isNotEmpty()) {
                params["captchaId"] = captchaId
                params["captchaValue"] = captchaValue
            }
            val challenge = obj.optString("geetestChallenge").trim()
            val validate = obj.optString("geetestValidate").trim()
            val seccode = obj.optString("geetestSeccode").trim()
            if (challenge.isNotEmpty() && validate.isNotEmpty() && seccode.isNotEmpty()) {
                params["captchaProvider"] = "geetest3"
                params["geetestChallenge"] = challenge
                params["geetestValidate"] = validate
                params["geetestSeccode"] = seccode
            }
            val lotNumber = obj.optString("gt4LotNumber").trim()
            val captchaOutput = obj.optString("gt4CaptchaOutput").trim()
            val passToken = obj.optString("gt4PassToken").trim()
            val genTime = obj.optString("gt4GenTime").trim()
            if (lotNumber.isNotEmpty() && captchaOutput.isNotEmpty() && passToken.isNotEmpty() && genTime.isNotEmpty()) {
                params["captchaProvider"] = "geetest4"
                params["gt4LotNumber"] = lotNumber
                params["gt4CaptchaOutput"] = captchaOutput
                params["gt4PassToken"] = passToken
                params["gt4GenTime"] = genTime
            }
            val verifyParam = obj.optString("captchaVerifyParam").trim()
            // The aliyun and tencent-official cases need captchaProvider to match already, whereas
            // the geetest groups are detected from their fields alone; for tencent-official only
            // captchaId is sent.
            if (provider == "aliyun" && verifyParam.isNotEmpty()) {
                params["aliyunCaptchaVerifyParam"] = verifyParam
            }
            if (provider == "tencent-official" && captchaId.isNotEmpty()) {
                params["captchaId"] = captchaId
            }
        } catch (e: Exception) {
        }
    }

    private fun loginWithCredentials(account: String, password: String, captchaTicket: String) {
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        // loginType is mobile or email according to AccountValidator, and username for any other
        // type.
        val loginType = when (AccountValidator.classifyAccount(account)) {
            AccountValidator.AccountType.PHONE -> "mobile"
            AccountValidator.AccountType.EMAIL -> "email"
            else -> "username"
        }
        val params = mutableMapOf<String, Any>(
            "loginType" to loginType,
            "account" to account,
            "password" to password,
            "platform" to "app"
        )
        // Captcha fields from a JSON ticket are added with the same precedence as
        // applyCaptchaParams; a ticket that is not JSON, or fails to parse, adds nothing.
        if (captchaTicket.isNotBlank()) {
            val trimmed = captchaTicket.trim()
            if (trimmed.startsWith("{")) {
                try {
                    // Parsing uses the untrimmed ticket. takeUnless turns blank values into null,
                    // so each group is added only when all of its fields are present.
                    val obj = JSONObject(captchaTicket)
                    val captchaId = obj.optString("captchaId").takeUnless { it.isBlank() }
                    val captchaValue = obj.optString("captchaValue").takeUnless { it.isBlank() }
                    val provider = obj.optString("captchaProvider").takeUnless { it.isBlank() }
                    if (provider == "builtin" && captchaId != null && captchaValue != null) {
                        params["captchaProvider"] = "builtin"
                        params["captchaId"] = captchaId
                        params["captchaValue"] = captchaValue
                    }
                    val challenge = obj.optString("geetestChallenge").takeUnless { it.isBlank() }
                    val validate = obj.optString("geetestValidate").takeUnless { it.isBlank() }
                    val seccode = obj.optString("geetestSeccode").takeUnless { it.isBlank() }
                    if (challenge != null && validate != null && seccode != null) {
                        params["captchaProvider"] = "geetest3"
                        params["geetestChallenge"] = challenge
                        params["geetestValidate"] = validate
                        params["geetestSeccode"] = seccode
                    }
                    val lotNumber = obj.optString("gt4LotNumber").takeUnless { it.isBlank() }
                    val captchaOutput = obj.optString("gt4CaptchaOutput").takeUnless { it.isBlank() }
                    val passToken = obj.optString("gt4PassToken").takeUnless { it.isBlank() }
                    val genTime = obj.optString("gt4GenTime").takeUnless { it.isBlank() }
                    if (lotNumber != null && captchaOutput != null && passToken != null && genTime != null) {
                        params["captchaProvider"] = "geetest4"
                        params["gt4LotNumber"] = lotNumber
                        params["gt4CaptchaOutput"] = captchaOutput
                        params["gt4PassToken"] = passToken
                        params["gt4GenTime"] = genTime
                    }
                    val verifyParam = obj.optString("captchaVerifyParam").takeUnless { it.isBlank() }
                    // These two cases compare the raw captchaProvider string, not the
                    // blank-filtered provider value.
                    if (obj.optString("captchaProvider") == "aliyun" && verifyParam != null) {
                        params["captchaProvider"] = "aliyun"
                        params["aliyunCaptchaVerifyParam"] = verifyParam
                    }
                    if (obj.optString("captchaProvider") == "tencent-official") {
                        val tencentTicket = obj.optString("captchaId").trim()
                        if (tencentTicket.isNotEmpty()) {
                            params["captchaProvider"] = "tencent-official"
                            params["captchaId"] = tencentTicket
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        // Device fields are filled last, after all captcha fields.
        DeviceInfo2.fillDeviceParams(this, params, "app")
        // This request is subscribed directly instead of through RequestSubscriber, so
        // onLoginResult can read isSuccess and msg from the raw BaseResult; the disposable is
        // handed to addDisposable.
        val loginDisposable = api.loginByPassword(params)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onLoginResult(loginType, result)
            }, { e ->
                onLoginError(loginType, e)
            })
        addDisposable(loginDisposable)
    }

    private fun submitSmsLogin() {
        val account = phoneInput.text.toString().trim()
        val code = smsCodeInput.text.toString().trim()
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return

        // Phone accounts get a fixed +86 country code and go to the mobile-code endpoint; every
        // non-phone account goes to the email-code endpoint. validateSmsInput has already refused
        // other types before submitLogin reaches here.
        val type = AccountValidator.classifyAccount(account)
        val isPhone = type == AccountValidator.AccountType.PHONE
        val isEmail = type == AccountValidator.AccountType.EMAIL

        val request = mutableMapOf<String, Any>(
            "code" to code,
            "bizScene" to "login",
            "platform" to "app"
        ).apply {
            if (isPhone) {
                put("mobile", account)
                put("countryCode", "+86")
            }
            if (isEmail) put("email", account)
        }

        DeviceInfo2.fillDeviceParams(this, request, "app")

        val call = if (isPhone) api.loginByMobileCode(request) else api.loginByEmailCode(request)
        RequestSubscriber.subscribeForActivity(this, call, object : ApiCallback<LoginData>() {
            override fun onNext(data: LoginData) {
                onSuccess(data)
            }

            override fun onSuccess(data: LoginData) {
                completeLogin(data)
            }

            override fun onError(e: ApiException) {
                // The error is mapped with mobile or email, so an account-not-found message names
                // the right channel.
                ToastUtils2.showShort(this@LoginActivity, toLoginErrorMessage(e.message, if (isPhone) "mobile" else "email"))
            }
        })

    }

    private fun onLoginResult(loginType: String, result: BaseResult<LoginData>) {
        val data = result.data
        // Success needs both isSuccess and non-null data; a success flag with null data falls
        // through to the error toast built from result.msg.
        if (result.isSuccess && data != null) {
            completeLogin(data)
            return
        }
        ToastUtils2.showShort(this, toLoginErrorMessage(result.msg, loginType))
    }


    private fun onLoginError(loginType: String, e: Throwable) {
        // The ApiException's errorMessage is preferred, then the throwable's message; when both
        // are null, the generic failure text is shown.
        ToastUtils2.showShort(this, toLoginErrorMessage((e as? ApiException)?.errorMessage ?: e.message, loginType))
    }

    /**
     * This is the shared end of every login path. The tokens and group are saved first, the push
     * alias is set to the user id as a whole-number string, and LoginBean is posted. The device id
     * from the response is stored under current_device_id before App registers the device.
     * fetchDeviceLimit runs without being awaited, then the startup flags are set and MainActivity
     * replaces the whole task.
     */
    private fun completeLogin(data: LoginData) {
        UserSession.saveTokens(data.accessTokenValue, data.refreshTokenValue)
        UserSession.saveGroupId(data)
        data.userIdValue?.let { App.bindJPushAlias(it.toLong().toString()) }



        ToastUtils2.showShort(this, getString(R.string.login_success))
        EventBus.getDefault().post(LoginBean())

        // 保存设备ID
        data.deviceId?.let { deviceId ->
            Log.d("LoginActivity", "登录成功，设备ID: $deviceId")
            SPUtils.getInstance().put("current_device_id", deviceId)
        }
        App.getInstance()?.registerDevice()

        fetchDeviceLimit()

        val startupManager = StartupManager.getInstance(this)
        startupManager.setUserLoggedIn()
        startupManager.markLaunched()
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()
    }

    private fun fetchDeviceLimit() {
        // Fire-and-forget: the subscription is not kept, and only a successful response with data
        // updates DeviceLimitCache.
        ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
            .getDeviceLimit()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.isSuccess && result.data != null) {
                    DeviceLimitCache.save(result.data)
                }
            }, {
                // 静默失败，不阻塞登录流程
            })
    }

    private fun toLoginErrorMessage(rawMessage: String?, loginType: String): String {
        val message = rawMessage?.trim().orEmpty()
        // Rules are tried top to bottom, so the exact English messages are matched before the
        // substring checks. For example, "Captcha expired" hits the captcha rule and becomes the
        // retry text, a blank message gives the generic failure text, and anything unmatched is
        // shown unchanged.
        return when {
            message.equals("account not found", ignoreCase = true) -> when (loginType) {
                "mobile" -> "该手机号尚未注册或已被禁用"
                "email" -> "该邮箱尚未注册或已被禁用"
                else -> "该账号尚未注册或已被禁用"
            }
            message.equals("password error", ignoreCase = true) -> "密码错误，请重试"
            message.contains("captcha", ignoreCase = true) || message.contains("验证") -> "验证失败，请重试"
            message.contains("locked", ignoreCase = true) || message.contains("锁定") -> "登录尝试过于频繁，请稍后再试"
            message.isEmpty() -> "登录失败，请稍后重试"
            else -> message
        }
    }

    private fun startOneClickLoginFlow(silent: Boolean = false) {
        // silent is true only for the automatic launch from tryAutoOneclick; it suppresses the
        // toasts and the fallback-mode switch, so the user just sees the form. A missing secret or
        // the lack of mobile data shows the form before the helper is called. The helper gets four
        // callbacks: the token goes to loginWithAccessToken, a failure message shows the form, the
        // third enters the code or password fallback, and the fourth calls resumeOrFinish.
        val tokenExtra = getOneclickToken()
        if (tokenExtra.isNullOrEmpty()) {
            showLoginForm()
            if (!silent) ToastUtils2.showShort(this, "请在后台「认证中心 → 一键登录」填写 Android 认证方案密钥")
            return
        }
        if (!CastNetworkHelper.isMobileNetworkConnected(this)) {
            showLoginForm()
            if (!silent) ToastUtils2.showShort(this, "请使用移动数据网络进行本机号码一键登录")
            return
        }

        AliyunOneClickHelper.startOneClickLogin(
            this,
            tokenExtra,
            { token ->
                loginWithAccessToken(token)
            },
            { msg ->
                showLoginForm()
                if (!silent) {
                    ToastUtils2.showShort(this, msg)
                    onCapabilityReady()
                }
            },
            {
                enterSmsFallback()
            },
            {
                resumeOrFinish()
            }
        )
    }

    private fun enterSmsFallback() {
        // Setting loginForced keeps one-click hidden for the rest of this screen. Code mode is
        // chosen when either code channel is on; otherwise password mode is used.
        loginForced = true
        if (smsLoginEnabled || emailLoginEnabled) {
            setLoginMode(LoginMode.SMS, showTip = false)
        } else {
            setLoginMode(LoginMode.PASSWORD, showTip = false)
        }
        showLoginForm()
        updateLoginUi()
        updateOauthFooter()
    }

    fun loginWithAccessToken(accessToken: String) {
        // On failure the message is shown, then onCapabilityReady applies the fallback mode.
        AccessTokenLoginHelper.loginWithAccessToken(
            this,
            accessToken,
            { data -> completeLogin(data) },
            { msg ->
                ToastUtils2.showShort(this, msg)
                onCapabilityReady()
            }
        )
    }

    private fun loginWithQqAccessToken(accessToken: String, openId: String) {
        OAuthLoginHelper.loginWithToken(
            this,
            accessToken,
            openId,
            { data -> completeLogin(data) },
            { msg -> ToastUtils2.showShort(this, msg) }
        )
    }

    private fun loginWithOauthCode(platformRaw: String, code: String) {
        // Platform names are normalised first, so wechat, wechat_mp and wechat_pc all take the
        // wechat_app path. qq uses the auth-code call, which takes no platform argument, and any
        // other name is refused.
        val platform = resolvePlatformName(platformRaw)
        if (platform == "qq") {
            OAuthLoginHelper.loginWithAuthCode(
                this,
                code,
                { data -> completeLogin(data) },
                { msg -> ToastUtils2.showShort(this, msg) }
            )
        } else if (platform == "wechat_app") {
            OAuthLoginHelper.loginWithOAuthCode(
                this,
                platform,
                code,
                { data -> completeLogin(data) },
                { msg -> ToastUtils2.showShort(this, msg) }
            )
        } else {
            ToastUtils2.showShort(this, "暂不支持该登录方式")
        }
    }

    private fun showOtherLoginPicker() {
        // The dialog lists what other() returns. The non-social item restarts one-click with
        // toasts enabled, and social items are normalised before reaching
        // selectOtherLoginPlatform.
        val options = other()
        if (options.isEmpty()) {
            ToastUtils2.showShort(this, "暂无其他登录方式")
            return
        }
        OtherLoginMethodsDialog(this, options) { item ->
            when (item) {
                is SocialLoginEntry.OtherItem -> startOneClickLoginFlow(false)
                is SocialLoginEntry.Social -> selectOtherLoginPlatform(resolvePlatformName(item.type))
            }
        }.show()
    }

    private fun other(): List<SocialLoginEntry> {
        // The list is built in a fixed order: at most one WeChat entry first, then every other
        // named platform except the WeChat variants, then the one-click item when it is possible.
        // A WeChat bean from the server is preferred; the built-in wechat_app entry appears only
        // when the server has none and the separate switch is on. For example, platforms qq and
        // wechat_pc, with the switch off and no mobile data, give just qq.
        val entries = mutableListOf<SocialLoginEntry>()
        val wechatBean = oauthPlatforms.firstOrNull { isWechatPlatform(it.platform) }
        if (wechatBean != null) {
            entries.add(SocialLoginEntry.Social(wechatBean))
        } else if (wechatLoginEnabled) {
            entries.add(SocialLoginEntry.Social(AuthOauthSocialPlatformBean("wechat_app", "微信登录")))
        }
        oauthPlatforms.forEach { bean ->
            val platform = bean.platform?.trim().orEmpty()
            if (platform.isNotEmpty()
                && !isWechatPlatform(platform)
                && platform != "wechat_pc"
                && platform != "wechat_mp") {
                entries.add(SocialLoginEntry.Social(bean))
            }
        }
        if (canOneclickLogin()) {
            entries.add(SocialLoginEntry.OtherItem)
        }
        return entries
    }

    private fun applyOauthPlatforms(platforms: List<AuthOauthSocialPlatformBean>) {
        // Clears wechatLoginEnabled and refreshes the UI, then fetches the separate WeChat switch
        // only when the list has no WeChat platform; that fetch refreshes the footer again when it
        // answers.
        oauthPlatforms = platforms
        wechatLoginEnabled = false
        updateLoginUi()
        updateOauthFooter()
        val hasWechatPlatform = platforms.any { isWechatPlatform(it.platform) }
        if (!hasWechatPlatform) {
            loadLoginSwitches()
        }
    }

    private fun resolvePlatformName(platformRaw: String): String {
        // For example, " wechat_pc " trims and maps to wechat_app, while "qq " becomes qq.
        return when (platformRaw.trim()) {
            "wechat",
            "wechat_mp",
            "wechat_pc",
            "wechat_app" -> "wechat_app"
            else -> platformRaw.trim()
        }
    }

    private fun selectOtherLoginPlatform(platformRaw: String) {
        // Consent is required first, and the value from getBaseUrl is passed as state. For qq, a
        // response with a client id starts the QQ SDK; otherwise its redirectUrl opens
        // OAuthWebActivity, whose result comes back through onActivityResult under
        // REQUEST_CODE_OAUTH. For wechat_app, the response configures the WeChat SDK; every other
        // platform is refused.
        if (!checkAgreementChecked()) return
        val platform = resolvePlatformName(platformRaw)
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(api)) return
        val state = OAuthLoginHelper.getBaseUrl()
        if (platform == "qq") {
            val callback = object : ApiCallback<Map<String, Any>>() {
                override fun onSuccess(data: Map<String, Any>) {
                    if (hasQqAppId(data)) {
                        startQqSdkLogin(data)
                        return
                    }
                    val redirectUrl = (data["redirectUrl"] as? String)?.trim().orEmpty()
                    if (redirectUrl.isEmpty()) {
                        ToastUtils2.showShort(this@LoginActivity, "未获取到授权地址")
                        return
                    }
                    OAuthWebActivity.start(this@LoginActivity, platform, redirectUrl, REQUEST_CODE_OAUTH)
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@LoginActivity, e.message ?: "获取授权地址失败")
                }
            }
            RequestSubscriber.subscribeForActivity(this, api.getQQOAuthStart(state, platform = "android"), callback)
        } else if (platform == "wechat_app") {
            RequestSubscriber.subscribeForActivity(this, api.getWeChatAppOAuthStart(state),
                object : ApiCallback<Map<String, Any>>() {
                    override fun onSuccess(data: Map<String, Any>) {
                        startWechatLogin(data)
                    }

                    override fun onError(e: ApiException) {
                        ToastUtils2.showShort(this@LoginActivity, e.message ?: "获取微信登录配置失败")
                    }
                })
        } else {
            ToastUtils2.showShort(this, "暂不支持该登录方式")
        }
    }

    private fun startQqSdkLogin(map: Map<String, Any>) {
        val appId = OAuthLoginHelper.extractClientId(map)
        // The scope may be empty, but an empty app id stops before the SDK is called.
        if (appId.isEmpty()) {
            ToastUtils2.showShort(this, "QQ AppID 未配置")
            return
        }
        val scope = (map["scope"] as? String)?.trim().orEmpty()
        QqAuthHelper.startLogin(this, appId, scope, { accessToken, openId ->
            loginWithQqAccessToken(accessToken, openId)
        }, { msg ->
            ToastUtils2.showShort(this, msg)
        })
    }

    private fun startWechatLogin(map: Map<String, Any>) {
        // The appId, scope and state all come from the server response; the returned code goes
        // through loginWithOauthCode as wechat_app.
        val appId = (map["appId"] as? String)?.trim().orEmpty()
        if (appId.isEmpty()) {
            ToastUtils2.showShort(this, "微信 AppID 未配置")
            return
        }
        val scope = (map["scope"] as? String)?.trim().orEmpty()
        val state = (map["state"] as? String)?.trim().orEmpty()
        WeChatLogin.login(this, appId, scope, state, { code ->
            loginWithOauthCode("wechat_app", code)
        }, { msg ->
            ToastUtils2.showShort(this, msg)
        })
    }

    private fun checkAgreementChecked(): Boolean {
        if (!agreementCheckBox.isChecked) {
            // The toast text is built from the loaded terms, so it names whichever agreements are
            // currently shown.
            ToastUtils2.showShort(this, PrivacyTermHelper.buildConsentText(this, agreementTerms))
            return false
        }
        return true
    }

    private fun showHelpDialog(msg: String) {
        // Called from onRegisterClick when registration is closed; both the confirm button and the
        // close icon only dismiss the dialog.
        AlertDialog.Builder(this, R.style.CustomDialogTheme).apply {
            val view = LayoutInflater.from(this@LoginActivity).inflate(R.layout.dialog_help_info, null)
            setView(view)
            val dialogInstance = create()

            val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
            val tvDialogContent = view.findViewById<TextView>(R.id.tv_dialog_content)
            val btnConfirm = view.findViewById<Button>(R.id.btn_dialog_confirm)
            val ivClose = view.findViewById<ImageView>(R.id.iv_dialog_close)

            tvDialogTitle.text = getString(R.string.register_closed_title)
            tvDialogContent.text = msg
            btnConfirm.text =getString(R.string.i_know)

            btnConfirm.setOnClickListener {
                dialogInstance.dismiss()
            }

            ivClose.setOnClickListener {
                dialogInstance.dismiss()
            }

            dialogInstance.show()
        }
    }

    private fun hasQqAppId(map: Map<String, Any>): Boolean =
        OAuthLoginHelper.extractClientId(map).isNotEmpty()

    private fun onTogglePasswordClick() {
        // The tag holds the current visibility. Each click flips it and swaps the transformation
        // and icon, then moves the cursor to the end, because changing the transformation resets
        // the selection.
        val isShow = togglePasswordIcon.tag as? Boolean ?: false
        if (isShow) {
            // 隐藏密码
            passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
            togglePasswordIcon.setImageResource(R.drawable.ic_eye_off)
            togglePasswordIcon.tag = false
        } else {
            // 显示密码
            passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            togglePasswordIcon.setImageResource(R.drawable.ic_eye_on)
            togglePasswordIcon.tag = true
        }
        passwordInput.setSelection(passwordInput.text?.length ?: 0)
    }

    private fun resumeOrFinish() {
        // After a forced fallback, leaving the one-click flow returns to the form instead of
        // closing the screen.
        if (loginForced) {
            showLoginForm()
            updateLoginUi()
            return
        }
        startMainOrFinish()
    }

    private fun startMainOrFinish() {
        // Refuses to leave while a forced login has no session. On first launch it marks the app
        // launched and opens MainActivity in a fresh task; otherwise it just finishes, returning
        // to whatever screen opened the login page.
        val isForce = try {
            App.authGateConfig?.isForceLoginRequired() == true
        } catch (e: Throwable) {
            false
        }
        if (isForce && !UserSession.hasSession()) {
            ToastUtils2.showShort(this, "请先登录")
            return
        }

        // 更新启动管理器状态
        val startupManager = StartupManager.getInstance(this)
        if (startupManager.isFirstLaunch()) {
            // 首次启动，标记已启动并进入首页
            startupManager.markLaunched()
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            finish()
        } else {
            // 非首次启动，直接关闭登录页
            finish()
        }
    }

    enum class LoginMode {
        PASSWORD,
        SMS
    }

    /**
     * Holds the activity so it can reach the private sendSmsButton. Its onSuccess is called
     * directly after a successful send, showing the toast and starting a 60-second countdown.
     */
    class SendCodeCallback(private val activity: LoginActivity) : ApiCallback<Any>() {
        override fun onNext(data: Any) {
            onSuccess(data)
        }

        override fun onSuccess(data: Any) {
            ToastUtils2.showShort(activity, "验证码已发送")
            activity.sendSmsButton.startCountDownFor(60L)
        }

        override fun onError(e: ApiException) {
            // 忽略错误
        }
    }

    object ForgotPasswordNavigator : () -> Unit {
        override fun invoke() {
            ActivityUtils.startActivity(
                ForgotPasswordActivity::class.java,
                R.anim.slide_in_right,
                R.anim.no_anim
            )
        }
    }

    companion object {
        /**
         * The request code that onActivityResult matches for OAuthWebActivity results.
         */
        const val REQUEST_CODE_OAUTH = 9101

        fun start() {
            ActivityUtils.startActivity(
                LoginActivity::class.java,
                R.anim.slide_in_right,
                R.anim.no_anim
            )
        }
    }
}
