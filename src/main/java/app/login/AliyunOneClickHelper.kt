/*
 * Runs one one-click login attempt through the number-authentication SDK: check the secret, create
 * the helper with a token listener, register a click handler, apply a themed auth page config,
 * then request the token. Token results arrive in AliyunTokenListener, which moves to the UI
 * thread and routes them to handleTokenSuccess or handleTokenFailed. Clicks on the auth page
 * arrive in handleUiClick. Both paths close the page through the shared authHelper field, which
 * each start call overwrites, and pass the outcome to the caller's callbacks.
 */
package app.login

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import androidx.core.content.ContextCompat
import app.config.ThemeUtils
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import org.json.JSONObject

/**
 * 阿里云号码认证一键登录助手
 *
 * 负责初始化 SDK、配置授权页 UI 并获取 token。
 */
object AliyunOneClickHelper {

    private const val TAG = "AliyunOneclick"
    /**
     * Only a result whose JSON code equals this value yields a token; handleTokenSuccess ignores
     * every other code.
     */
    private const val SUCCESS_CODE = "600000"
    /**
     * Passed to getLoginToken as its timeout in milliseconds.
     */
    private const val TIMEOUT_MS = 8000

    // 授权页各控件的纵向位置
    private const val SLOGAN_OFFSET_Y = 112
    private const val NUMBER_OFFSET_Y = 197
    private const val LOG_BTN_OFFSET_Y = 277
    private const val PRIVACY_OFFSET_Y = 345
    private const val SWITCH_OFFSET_Y = 40

    private val LOG_BTN_TEXT_COLOR = Color.parseColor("#FFFFFF")

    /**
     * Volatile so the helper written in startOneClickLogin is visible to readers on other threads;
     * it always holds the helper from the latest start call.
     */
    @Volatile
    private var authHelper: PhoneNumberAuthHelper? = null

    fun startOneClickLogin(
        activity: BaseActivity,
        sdkSecret: String,
        onToken: (String) -> Unit,
        onError: (String) -> Unit,
        onSwitchOtherLogin: () -> Unit,
        onAuthPageClosed: () -> Unit
    ) {
        // A blank secret fails before the SDK is touched; otherwise the trimmed secret is used
        // below.
        if (sdkSecret.trim().isEmpty()) {
            onError.invoke("后台未配置 Android 认证方案密钥")
            return
        }

        val listener = AliyunTokenListener(
            activity = activity,
            onToken = onToken,
            onError = onError,
            onAuthPageClosed = onAuthPageClosed
        )
        val helper = PhoneNumberAuthHelper.getInstance(activity.applicationContext, listener)
        helper.reporter.setLoggerEnable(false)
        helper.setAuthSDKInfo(sdkSecret.trim())
        helper.setAuthListener(listener)
        // Clicks are routed by their code alone; the other two callback arguments are ignored.
        helper.setUIClickListener { code, _, _ ->
            handleUiClick(
                activity = activity,
                onSwitchOtherLogin = onSwitchOtherLogin,
                onAuthPageClosed = onAuthPageClosed,
                code = code
            )
        }
        helper.setAuthUIConfig(buildAuthUiConfig(activity))
        // The helper is stored before getLoginToken so that callbacks from that call can already
        // reach it through authHelper.
        authHelper = helper
        helper.getLoginToken(activity, TIMEOUT_MS)
    }

    private fun handleUiClick(
        activity: BaseActivity,
        onSwitchOtherLogin: () -> Unit,
        onAuthPageClosed: () -> Unit,
        code: String?
    ) {
        // Code 700001 leads to onSwitchOtherLogin and the other three listed codes to
        // onAuthPageClosed, each after quitting the page on the UI thread; any other code,
        // including null, is ignored.
        when (code) {
            "700001" -> activity.runOnUiThread {
                quitAndSwitchLogin(onSwitchOtherLogin)
            }

            "700000", "700010", "700011" -> activity.runOnUiThread {
                quitAndClose(onAuthPageClosed)
            }
        }
    }

    private fun quitAndSwitchLogin(onSwitchOtherLogin: () -> Unit) {
        // If no helper was stored, the callback still runs without closing anything.
        authHelper?.quitLoginPage()
        onSwitchOtherLogin.invoke()
    }

    private fun quitAndClose(onAuthPageClosed: () -> Unit) {
        authHelper?.quitLoginPage()
        onAuthPageClosed.invoke()
    }

    private fun buildAuthUiConfig(activity: BaseActivity): AuthUIConfig {
        val primary = ThemeUtils.getPrimaryColor(activity)
        val bg = ContextCompat.getColor(activity, R.color.color_surface_background)
        val textPrimary = ContextCompat.getColor(activity, R.color.color_text_primary)
        val textSecondary = ContextCompat.getColor(activity, R.color.color_text_secondary)
        // isLightUi is false only when uiMode masked with 48 equals 32; it feeds setLightColor.
        val isLightUi = (activity.resources.configuration.uiMode and 48) != 32

        // Colors come from the theme and resources, so the page follows the app palette; vertical
        // positions use the constants above.
        return AuthUIConfig.Builder()
            .setPageBackgroundPath("login_auth_page_bg")
            .setNavColor(bg)
            .setStatusBarColor(bg)
            .setWebViewStatusBarColor(bg)
            .setBottomNavColor(bg)
            .setLightColor(isLightUi)
            .setNavHidden(false)
            .setNavText(activity.getString(cn.zentetra.av.R.string.login_oneclick_title))
            .setNavReturnHidden(false)
            .setLogoHidden(true)
            .setSloganHidden(false)
            .setSloganText(activity.getString(cn.zentetra.av.R.string.login_title_main))
            .setSloganTextColor(textPrimary)
            .setSloganTextSizeDp(24)
            .setSloganOffsetY(SLOGAN_OFFSET_Y)
            .setNumberColor(textPrimary)
            .setNumberSizeDp(28)
            .setNumFieldOffsetY(NUMBER_OFFSET_Y)
            .setLogBtnText(activity.getString(cn.zentetra.av.R.string.login_oneclick_title))
            .setLogBtnTextColor(LOG_BTN_TEXT_COLOR)
            .setLogBtnTextSizeDp(17)
            .setLogBtnHeight(48)
            .setLogBtnMarginLeftAndRight(28)
            .setLogBtnBackgroundDrawable(ThemeStyler.createThemeDrawable(activity, 28f))
            .setLogBtnOffsetY(LOG_BTN_OFFSET_Y)
            .setSwitchAccHidden(false)
            .setSwitchAccText("登录其他账号")
            .setSwitchAccTextColor(primary)
            .setSwitchAccTextSizeDp(14)
            .setSwitchOffsetY_B(SWITCH_OFFSET_Y)
            .setPrivacyState(false)
            .setAppPrivacyColor(textSecondary, primary)
            .setVendorPrivacyPrefix("《")
            .setVendorPrivacySuffix("》")
            .setPrivacyOffsetY(PRIVACY_OFFSET_Y)
            .setPrivacyMargin(28)
            .setProtocolGravity(Gravity.CENTER_HORIZONTAL)
            .setPrivacyTextSizeDp(12)
            .create()
    }

    private fun handleTokenFailed(
        result: String,
        onError: (String) -> Unit,
        onAuthPageClosed: () -> Unit
    ) {
        // A result that is not valid JSON yields an empty code, which matches neither branch
        // below.
        val code = try {
            JSONObject(result).optString("code")
        } catch (e: Exception) {
            ""
        }
        // 切换其他登录方式由授权页点击回调处理
        if (code == "700001") {
            // No callback runs here because handleUiClick handles this code; dispatchTokenFailed
            // still quits the page afterwards.
            return
        }
        // 这些返回码视为授权页已关闭
        if (code == "700000" || code == "700010" || code == "700011") {
            onAuthPageClosed.invoke()
            return
        }

        // The message uses msg if it is not blank, then the code field, then the default. For
        // example, {"code":"123","msg":""} gives "123", and unparseable text gives the default.
        val message = try {
            val json = JSONObject(result)
            json.optString("msg").ifBlank { json.optString("code", "一键登录失败") }
        } catch (e: Exception) {
            "一键登录失败"
        }

        Log.w(TAG, "token failed: $result")
        onError.invoke(message)
    }

    private fun handleTokenSuccess(
        result: String,
        onToken: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val json = JSONObject(result)
            // Any other code returns without calling either callback and leaves the page open.
            if (json.optString("code") != SUCCESS_CODE) {
                return
            }

            val accessToken = json.optString("token").trim()
            // An empty token reports an error but does not quit the page.
            if (accessToken.isEmpty()) {
                onError.invoke("未获取到登录凭证")
                return
            }

            // The page is closed before the token is handed over; the error paths in this method
            // leave it open.
            authHelper?.quitLoginPage()
            onToken.invoke(accessToken)
        } catch (throwable: Exception) {
            // A parsing failure is logged and reported through onError without quitting the page.
            Log.e(TAG, "parse token success failed", throwable)
            onError.invoke("解析认证结果失败")
        }
    }

    /**
     * Each SDK result is reposted to the UI thread of the activity it was built with, so the
     * handlers and the caller's callbacks run there.
     */
    private class AliyunTokenListener(
        private val activity: BaseActivity,
        private val onToken: (String) -> Unit,
        private val onError: (String) -> Unit,
        private val onAuthPageClosed: () -> Unit
    ) : TokenResultListener {

        override fun onTokenSuccess(result: String) {
            activity.runOnUiThread {
                dispatchTokenSuccess(result)
            }
        }

        override fun onTokenFailed(result: String) {
            activity.runOnUiThread {
                dispatchTokenFailed(result)
            }
        }

        private fun dispatchTokenFailed(result: String) {
            handleTokenFailed(result, onError, onAuthPageClosed)
            // Quitting after handling means every failure closes the auth page, including the
            // codes that return early.
            authHelper?.quitLoginPage()
        }

        private fun dispatchTokenSuccess(result: String) {
            handleTokenSuccess(result, onToken, onError)
        }
    }
}
