/*
 * Loads a third-party authorization page in a WebView and hands the resulting authorization code
 * back to the activity that launched it with start. Every navigation, page start and main-frame
 * load error passes its URL to handleUrl. handleUrl first looks for the platform's callback path,
 * and failing that sends any non-http(s) scheme to an external app. When the callback URL carries
 * a non-empty code, the activity sets RESULT_OK with the platform and the code, then finishes. The
 * platform field is set in initView before the client is attached, and it decides both the
 * callback path and whether the fixed user agent is used.
 */
package cn.zentetra.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.config.ThemeUtils
import app.session.ToastUtils2
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import java.util.Locale

/**
 * 通用第三方 OAuth WebView 页面。
 *
 * 流程：
 * 1. 接收 [EXTRA_AUTHORIZE_URL] 并直接加载。
 * 2. 登录成功后拦截回调 URL，提取 `code` 并以 [EXTRA_AUTH_CODE] 返回调用方。
 */
class OAuthWebActivity : BaseActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: View

    /**
     * This is only the default, because initView overwrites it before any URL reaches handleUrl.
     */
    private var platform: String = PLATFORM_QQ

    override fun getLayoutResID(): Int = R.layout.activity_oauth_web

    override fun initView() {
        super.initView()

        // A missing or blank extra falls back to PLATFORM_QQ, so a value of "  " trims to "" and
        // becomes "qq".
        platform = intent.getStringExtra(EXTRA_OAUTH_PLATFORM)?.trim().orEmpty().ifEmpty { PLATFORM_QQ }
        val authorizeUrl = intent.getStringExtra(EXTRA_AUTHORIZE_URL).orEmpty()

        webView = findViewById(R.id.web_oauth)
        progressBar = findViewById(R.id.pb_oauth)
        (progressBar as? ProgressBar)?.indeterminateTintList =
            ColorStateList.valueOf(ThemeUtils.getThemeColor(this))

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Only the QQ platform gets the fixed USER_AGENT, and the other platforms keep the
        // WebView's default agent.
        if (platform == PLATFORM_QQ) {
            webView.settings.userAgentString = USER_AGENT
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own load, so a matched callback or an external
            // scheme is never rendered in the page.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrl(request?.url?.toString())
            }

            // This is the older string-based overload, and it is routed through the same handleUrl
            // so both API levels behave alike.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUrl(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Redirects that skip shouldOverrideUrlLoading still arrive here, and when one is
                // handled the progress bar stays hidden.
                if (handleUrl(url)) return
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // If the callback URL itself fails to load in the main frame, its code is still
                // extracted, while sub-resource errors fall through to the default handling.
                if (request?.isForMainFrame == true && handleUrl(request.url?.toString())) {
                    return
                }
                super.onReceivedError(view, request, error)
            }
        }

        // Without an authorize URL there is nothing to show, so the caller receives
        // RESULT_CANCELED with no data.
        if (authorizeUrl.isNotEmpty()) {
            webView.loadUrl(authorizeUrl)
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * @return true 表示调用方已处理（回调/自定义 scheme），WebView 不再继续加载。
     */
    private fun handleUrl(url: String?): Boolean {
        // A null or blank URL returns false, so the WebView loads it normally.
        val target = url?.trim().orEmpty()
        if (target.isEmpty()) return false
        // The callback check runs before the scheme check, so an https callback is captured
        // instead of being loaded.
        if (handleCallbackUrl(target)) return true
        return openExternalApp(target)
    }

    private fun handleCallbackUrl(url: String): Boolean {
        val target = url.trim()
        if (target.isEmpty()) return false
        // An unrecognised platform string uses the QQ callback path.
        val callbackPath = when (platform) {
            PLATFORM_QQ -> "/user-center/auth/oauth/qq/callback"
            PLATFORM_WECHAT_PC -> "/user-center/auth/oauth/wechat-pc/callback"
            PLATFORM_WECHAT_APP -> "/user-center/auth/oauth/wechat-app/callback"
            PLATFORM_WECHAT_MP -> "/user-center/auth/oauth/wechat-mp/callback"
            else -> "/user-center/auth/oauth/qq/callback"
        }
        if (!target.contains(callbackPath) && !target.contains("/api$callbackPath")) {
            return false
        }
        // Given "...callback?code=abc&state=x" this yields "abc", but a callback with no code
        // returns false and the page keeps loading.
        val code = Uri.parse(target).getQueryParameter("code").orEmpty().trim()
        if (code.isEmpty()) return false
        val data = Intent().apply {
            putExtra(EXTRA_OAUTH_PLATFORM, platform)
            putExtra(EXTRA_AUTH_CODE, code)
        }
        // The caller reads EXTRA_AUTH_CODE and EXTRA_OAUTH_PLATFORM from this intent in its
        // activity result.
        setResult(Activity.RESULT_OK, data)
        finish()
        return true
    }

    private fun openExternalApp(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme == "http" || scheme == "https") return false
        try {
            // A custom scheme is offered to the system through ACTION_VIEW so an installed app can
            // take it over.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            progressBar.visibility = View.GONE
        } catch (_: Exception) {
            // If no app can open the URL, only the QQ platform shows a prompt, and the other
            // platforms get no message.
            if (platform == PLATFORM_QQ) {
                ToastUtils2.showShort(this, "请先安装 QQ 客户端")
            }
        }
        // Returning true in both branches stops the WebView from trying to load a non-web scheme.
        return true
    }

    companion object {
        const val PLATFORM_QQ = "qq"
        const val PLATFORM_WECHAT_PC = "wechat_pc"
        const val PLATFORM_WECHAT_APP = "wechat_app"
        const val PLATFORM_WECHAT_MP = "wechat_mp"

        const val EXTRA_OAUTH_PLATFORM = "oauth_platform"
        const val EXTRA_AUTHORIZE_URL = "authorize_url"
        const val EXTRA_AUTH_CODE = "auth_code"

        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        /**
         * The result comes back to the caller's onActivityResult under requestCode.
         */
        fun start(activity: Activity, oauthPlatform: String, authorizeUrl: String, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, OAuthWebActivity::class.java).apply {
                    putExtra(EXTRA_OAUTH_PLATFORM, oauthPlatform)
                    putExtra(EXTRA_AUTHORIZE_URL, authorizeUrl)
                },
                requestCode
            )
        }
    }
}
