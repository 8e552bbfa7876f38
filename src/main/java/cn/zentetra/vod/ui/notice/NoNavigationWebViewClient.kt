/*
 * Cancels every link click in the message WebView by reporting each URL load as handled, so
 * nothing opens.
 */
package cn.zentetra.vod.ui.notice

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** 拦截所有跳转，正文中的链接不在 WebView 内打开。 */
class NoNavigationWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
}
