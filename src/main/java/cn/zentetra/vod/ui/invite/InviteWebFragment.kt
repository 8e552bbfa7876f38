/*
 * Shows the same invite center WebView as a main-navigation tab, but loading is deferred.
 * onViewCreated only sets up the WebView, bridge and navigation filter, and nothing is requested
 * until loadIfNeeded runs. That call fetches link_base_url and stores its host, then fetchTicket
 * loads profile/invite with the ticket, and loginAndLoad retries the ticket once. The loading flag
 * spans the whole chain and is cleared at each end: page loaded, bad address, host error or second
 * ticket failure. This keeps repeated loadIfNeeded calls from stacking requests. The WebView is
 * released in onDestroyView, so it lives only as long as the view.
 */
package cn.zentetra.vod.ui.invite

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import api.VodApi

import app.config.PageHeaderNav
import app.net.RequestSubscriber
import app.net.callback.LoadingSubscriber
import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.base.BaseMainFragment

import exception.ApiException

import org.json.JSONObject

/** 主导航「邀请中心」— 与独立邀请页相同 WebView / bridge / ticket / invite host 逻辑。 */
class InviteWebFragment : BaseMainFragment() {

    private var webView: WebView? = null
    /**
     * A fragment field, so it outlives onDestroyView and keeps the last fetched host.
     */
    private var inviteHost: String? = null
    /**
     * Not reset in onDestroyView, so after one retry any later ticket failure in this fragment
     * instance goes straight to the expired toast.
     */
    private var ticketRequested = false
    /**
     * True from the start of loadIfNeeded until the request chain ends; it blocks overlapping
     * loads.
     */
    private var loading = false

    override fun getLayoutResID(): Int = R.layout.fragment_nav_web

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PageHeaderNav.applyPageHeader(view, "invite")
        webView = view.findViewById(R.id.nav_webview)
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        // Same bridge name as the activity screen, so one page script works in both hosts.
        webView?.addJavascriptInterface(FragmentShareBridge(), "IQTVInviteBridge")
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels loads that are not https on the invite host; invite links
                // stay in this WebView.
                return !isInviteUrl(request.url)
            }
        }
    }

    override fun onDestroyView() {
        // After this webView is null, so loadIfNeeded returns early until a new view is created.
        webView?.removeJavascriptInterface("IQTVInviteBridge")
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    /**
     * Three guards: no view yet, a request chain in flight, or a page already loaded (non-null
     * url).
     */
    fun loadIfNeeded() {
        if (webView == null || loading || webView?.url != null) return
        val api = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        loading = true
        RequestSubscriber.subscribeForActivity(
            requireActivity() as BaseActivity,
            api.getInviteShareInfo(),
            object : LoadingSubscriber<Map<String, Any?>>(requireActivity() as BaseActivity) {
                override fun onSuccess(result: Map<String, Any?>) {
                    val raw = result["link_base_url"]?.toString()?.trim().orEmpty()
                    val parsed = runCatching {
                        val withScheme = if (raw.contains("://")) raw else "https://$raw"
                        Uri.parse(withScheme)
                    }.getOrNull()
                    if (parsed == null || parsed.scheme != "https" || parsed.host.isNullOrBlank()) {
                        loading = false
                        showToast("邀请中心地址无效")
                        return
                    }
                    inviteHost = parsed.host
                    fetchTicket(api, parsed)
                }

                override fun onError(e: ApiException) {
                    loading = false
                    showToast(e.errorMessage ?: "无法加载邀请中心")
                }
            },
        )
    }

    override fun onBackPressedSupport(): Boolean {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return super.onBackPressedSupport()
    }

    private fun isInviteUrl(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == inviteHost

    private fun fetchTicket(api: VodApi, parsed: Uri) {
        RequestSubscriber.subscribeForActivity(
            requireActivity() as BaseActivity,
            api.getInviteWebSessionTicket(),
            object : LoadingSubscriber<Map<String, Any?>>(requireActivity() as BaseActivity) {
                override fun onSuccess(data: Map<String, Any?>) {
                    val ticket = data["ticket"]?.toString().orEmpty()
                    if (ticket.isBlank()) {
                        loginAndLoad(parsed)
                        return
                    }
                    // Cleared only once a ticket exists; on the blank-ticket path loading stays
                    // set while the retry runs.
                    loading = false
                    val url = parsed.buildUpon()
                        .appendPath("profile")
                        .appendPath("invite")
                        .appendQueryParameter("ticket", ticket)
                        .build()
                    // Once the WebView reports a url, loadIfNeeded treats the tab as loaded and
                    // does not request again.
                    webView?.loadUrl(url.toString())
                }

                override fun onError(e: ApiException) {
                    loginAndLoad(parsed)
                }
            },
        )
    }

    private fun loginAndLoad(parsed: Uri) {
        // First failure retries with a new service; a second failure clears loading so a later
        // loadIfNeeded can start over.
        if (!ticketRequested) {
            ticketRequested = true
            val api = ServiceLocator.createJsonService(VodApi::class.java)
            fetchTicket(api, parsed)
        } else {
            loading = false
            showToast("邀请中心登录已过期，请稍后重试")
        }
    }

    private fun showToast(message: String) {
        // requireContext throws if a callback arrives after the fragment has detached.
        ToastUtils2.showShort(requireContext(), message)
    }

    private inner class FragmentShareBridge {
        @JavascriptInterface
        fun share(payload: String) {
            // With no activity attached, the share request is dropped.
            activity?.runOnUiThread {
                val obj = runCatching { JSONObject(payload) }.getOrNull() ?: return@runOnUiThread
                val text = obj.optString("text").take(500)
                val shareUrl = obj.optString("url").take(2048)
                // A non-empty URL must be https on the invite host; an empty URL still allows a
                // text-only share.
                if (shareUrl.isNotBlank() && !isInviteUrl(Uri.parse(shareUrl))) return@runOnUiThread
                val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain" }
                val body = listOf(text, shareUrl).filter { it.isNotBlank() }.joinToString("\n")
                startActivity(
                    Intent.createChooser(
                        intent.putExtra(Intent.EXTRA_TEXT, body),
                        getString(R.string.invite_share_title),
                    ),
                )
            }
        }
    }

    companion object {
        /**
         * Lets Java callers write InviteWebFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance(): InviteWebFragment = InviteWebFragment()
    }
}
