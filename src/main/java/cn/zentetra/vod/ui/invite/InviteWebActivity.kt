package cn.zentetra.vod.ui.invite

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import api.VodApi

import app.net.RequestSubscriber
import app.net.callback.LoadingSubscriber
import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import exception.ApiException

import org.json.JSONObject

/** 邀请中心 WebView：由 link_base_url 得到 host，加载 https://{host}/profile/invite?ticket=…；页面经 JS `IQTVInviteBridge.share(json)` 调起系统分享（text、url）。 */
class InviteWebActivity : BaseActivity() {

    private var webView: WebView? = null
    /**
     * Null until fetchInviteHost succeeds; navigation filtering and share URL checks both compare
     * against it.
     */
    private var inviteHost: String? = null
    /**
     * Set on the first fallback in loginAndLoad and never cleared, so the ticket request is
     * retried at most once per activity instance.
     */
    private var ticketRequested = false

    override fun getLayoutResID(): Int =
        R.layout.activity_web_layout

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.invite_center)
        findViewById<View>(cn.zhuzhumeiju.android.R.id.rlBack)?.setOnClickListener { finish() }

        webView = findViewById(R.id.h5_webview)
        // JavaScript is needed for the page and its bridge; the remaining settings turn off file
        // and content URLs, mixed http content and script-opened windows.
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        // Page script calls share through this name; onDestroy removes it under the same name.
        webView?.addJavascriptInterface(ShareBridge(), "IQTVInviteBridge")
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Returning true cancels the load, so links that are not https on the invite host
                // go nowhere and invite links load in this WebView.
                return !isInviteUrl(uri)
            }
        }
        fetchInviteHost()
    }

    override fun onDestroy() {
        // The bridge is removed and the WebView destroyed before the reference is cleared, after
        // which every webView?. call is a no-op.
        webView?.removeJavascriptInterface("IQTVInviteBridge")
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the WebView history first; only with no history left does the activity handle
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN && webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun isInviteUrl(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == inviteHost

    private fun fetchInviteHost() {
        val api = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForActivity(
            this,
            api.getInviteShareInfo(),
            object : LoadingSubscriber<Map<String, Any?>>(this) {
                override fun onSuccess(result: Map<String, Any?>) {
                    val raw = result["link_base_url"]?.toString()?.trim().orEmpty()
                    val parsed = runCatching {
                        val withScheme = if (raw.contains("://")) raw else "https://$raw"
                        Uri.parse(withScheme)
                    }.getOrNull()
                    if (parsed == null || parsed.scheme != "https" || parsed.host.isNullOrBlank()) {
                        showToast("邀请中心地址无效")
                        return
                    }
                    // Set before any page loads, because shouldOverrideUrlLoading and the bridge
                    // compare against it.
                    inviteHost = parsed.host
                    fetchTicket(api, parsed)
                }

                override fun onError(e: ApiException) {
                    showToast(e.errorMessage ?: "无法加载邀请中心")
                }
            },
        )
    }

    private fun fetchTicket(api: VodApi, parsed: Uri) {
        RequestSubscriber.subscribeForActivity(
            this,
            api.getInviteWebSessionTicket(),
            object : LoadingSubscriber<Map<String, Any?>>(this) {
                override fun onSuccess(data: Map<String, Any?>) {
                    val ticket = data["ticket"]?.toString().orEmpty()
                    // A missing or blank ticket takes the same fallback as a request error.
                    if (ticket.isBlank()) {
                        loginAndLoad(parsed)
                        return
                    }
                    val url = parsed.buildUpon()
                        .appendPath("profile")
                        .appendPath("invite")
                        .appendQueryParameter("ticket", ticket)
                        .build()
                    webView?.loadUrl(url.toString())
                }

                override fun onError(e: ApiException) {
                    loginAndLoad(parsed)
                }
            },
        )
    }

    private fun loginAndLoad(parsed: Uri) {
        // First failure retries with a new service instance; a second failure shows a toast and
        // stops.
        if (!ticketRequested) {
            ticketRequested = true
            val api = ServiceLocator.createJsonService(VodApi::class.java)
            fetchTicket(api, parsed)
        } else {
            showToast("邀请中心登录已过期，请稍后重试")
        }
    }

    private fun showToast(message: String) {
        ToastUtils2.showShort(this, message)
    }

    private inner class ShareBridge {
        @JavascriptInterface
        fun share(payload: String) {
            runOnUiThread {
                // Malformed JSON is dropped without feedback.
                val obj = runCatching { JSONObject(payload) }.getOrNull() ?: return@runOnUiThread
                // optString gives an empty string for a missing key; text is capped at 500
                // characters and the URL at 2048.
                val text = obj.optString("text").take(500)
                val shareUrl = obj.optString("url").take(2048)
                // A non-empty URL must be https on the invite host or nothing is shared; an empty
                // URL lets a text-only share through.
                if (shareUrl.isNotBlank()) {
                    val parsed = Uri.parse(shareUrl)
                    if (!isInviteUrl(parsed)) return@runOnUiThread
                }
                val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain" }
                // Blank parts drop out, so text alone is shared with no trailing newline.
                val body = listOf(text, shareUrl).filter { it.isNotBlank() }.joinToString("\n")
                startActivity(Intent.createChooser(intent.putExtra(Intent.EXTRA_TEXT, body), getString(R.string.invite_share_title)))
            }
        }
    }

}
