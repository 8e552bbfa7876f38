package cn.zentetra.vod.jiexi

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.zentetra.av.play.PlayableUrlUtils
import com.blankj.utilcode.util.Utils

/**
 * WebView parse: loads the parse page for a play url in an off-screen WebView and reports the
 * first playable media request the page makes, or an error when none comes within [timeoutMs].
 */
object JieXiUtils2 {

    private val mainHandler = Handler(Looper.getMainLooper())

    @SuppressLint("SetJavaScriptEnabled")
    fun getPlayUrl(parseApi: String, url: String, curParseIndex: Int, listener: BackListener, timeoutMs: Long) {
        mainHandler.post {
            val webView = WebView(Utils.getApp())
            var done = false
            val finish: (String?, Map<String, String>) -> Unit = { parsed, headers ->
                if (!done) {
                    done = true
                    webView.stopLoading()
                    webView.destroy()
                    if (parsed != null) listener.onSuccess(parsed, curParseIndex, headers) else listener.onError()
                }
            }
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val requested = request.url.toString()
                    if (PlayableUrlUtils.isResolvedPlayableUrl(requested)) {
                        val headers = HashMap(request.requestHeaders ?: emptyMap())
                        mainHandler.post { finish(requested, headers) }
                    }
                    return null
                }
            }
            listener.onProgressUpdate("正在加载解析页面...")
            webView.loadUrl(parseApi + url)
            // A negative timeout means the default wait of 30 s.
            mainHandler.postDelayed({ finish(null, emptyMap()) }, if (timeoutMs > 0) timeoutMs else 30_000L)
        }
    }
}
