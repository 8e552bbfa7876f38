/*
 * Shows a Geetest v4 captcha inside a WebView and returns the pass result to the activity that
 * started it. The caller uses start with a captcha id, a scene tag and an optional API server.
 * initView reads those extras and closes at once when the id is blank; otherwise it builds a
 * WebView, loads an inline HTML page that pulls in gt4.js, and exposes JsBridge to the page under
 * the name Android. JsBridge turns a success into a JSON ticket stored under EXTRA_GT4_TICKET with
 * RESULT_OK, while close, errors and the back button all finish with RESULT_CANCELED.
 */
package cn.zentetra.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import com.blankj.utilcode.util.BarUtils
import org.json.JSONObject
import app.session.ToastUtils2

class Geetest4CaptchaActivity : BaseActivity() {

    companion object {
        const val TAG = "Geetest4CaptchaActivity"

        const val EXTRA_SCENE = "extra_scene"
        const val EXTRA_CAPTCHA_ID = "extra_captcha_id"
        const val EXTRA_API_SERVER = "extra_api_server"

        /**
         * These mirror the platform codes, so callers can compare onActivityResult codes against
         * this class's own constants.
         */
        const val RESULT_OK = Activity.RESULT_OK
        const val RESULT_CANCELED = Activity.RESULT_CANCELED

        /**
         * The ticket JSON holds gt4LotNumber, gt4CaptchaOutput, gt4PassToken, gt4GenTime and
         * scene, the same gt4 keys that LoginActivity reads when it turns captcha results into
         * request parameters.
         */
        const val EXTRA_GT4_TICKET = "extra_gt4_ticket" // JSON string

        fun start(activity: Activity, scene: String, captchaId: String, apiServer: String?, requestCode: Int) {
            val intent = Intent(activity, Geetest4CaptchaActivity::class.java).apply {
                putExtra(EXTRA_SCENE, scene)
                putExtra(EXTRA_CAPTCHA_ID, captchaId)
                // A null server is stored as an empty string, which parseApiHost later treats as
                // having no server override.
                putExtra(EXTRA_API_SERVER, apiServer ?: "")
            }
            // Because startActivityForResult is used, the caller receives the ticket in
            // onActivityResult under the requestCode it passed.
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView

    private lateinit var container: FrameLayout
    /**
     * The field is nullable so onDestroy can drop the reference after destroying the view, and any
     * later call through it does nothing.
     */
    private var webView: WebView? = null

    private var scene: String = ""
    private var captchaId: String = ""
    private var apiServer: String = ""

    override fun getLayoutResID() = R.layout.activity_tencent_captcha

    override fun initView() {
        super.initView()

        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)

        scene = intent.getStringExtra(EXTRA_SCENE) ?: ""
        captchaId = intent.getStringExtra(EXTRA_CAPTCHA_ID) ?: ""
        apiServer = intent.getStringExtra(EXTRA_API_SERVER) ?: ""

        // The page cannot start without a captcha id, so the screen closes before any view is
        // bound; initListener checks isFinishing to handle this case.
        if (captchaId.isBlank()) {
            ToastUtils2.showShort(this, "参数错误")
            finish()
            return
        }

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        container = findViewById(R.id.container)

        tvTitle.text = "安全验证"

        setupWebView()
        loadCaptcha()
    }

    override fun initListener() {
        super.initListener()
        if (isFinishing) return // closed in initView for missing extras: no view was bound
        ivBack.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The interface is removed before destroy, so the page can no longer reach JsBridge; any
        // error during teardown is swallowed, and the reference is cleared either way.
        try {
            webView?.removeJavascriptInterface("Android")
            webView?.destroy()
        } catch (e: Throwable) {
        }
        webView = null
    }

    private fun setupWebView() {
        val wv = WebView(this)
        webView = wv

        wv.settings.apply {
            // JavaScript and DOM storage are needed for the gt4.js script to run; the last flag
            // lets window.open run without a user gesture.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        wv.setBackgroundColor(Color.TRANSPARENT)

        wv.webChromeClient = WebChromeClient()
        // Every navigation is cancelled, so the inline captcha page is never replaced by another
        // URL.
        wv.webViewClient = GeetestWebViewClient()
        // Android is the global name the inline script calls for onSuccess, onClose and onError,
        // so both sides must use the same string.
        wv.addJavascriptInterface(JsBridge(), "Android")

        // The WebView is created in code and added to the container at full size; it is not
        // declared in the layout.
        container.addView(
            wv,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    private fun loadCaptcha() {
        val api = parseApiHost(apiServer)
        val html = buildHtml(captchaId, api)

        // The HTML is loaded with an https base URL so the page has a real origin for loading the
        // remote script; the final null argument leaves no history URL.
        webView?.loadDataWithBaseURL(
            "https://localhost/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Accepts a full URL or a bare host and returns only the host, or null when the value is
     * blank. When there is a scheme, Uri gives the host directly. For a bare value such as
     * host/path, Uri finds no scheme and returns no host, so the fallback strips any http or https
     * prefix and cuts at the first slash, leaving just the host.
     */
    private fun parseApiHost(apiServer: String?): String? {
        val s = (apiServer ?: "").trim()
        if (s.isBlank()) return null
        // 兼容带 http(s):// 前缀的地址或纯域名
        return try {
            val u = Uri.parse(s)
            u.host ?: s.removePrefix("https://").removePrefix("http://").trim().substringBefore('/')
        } catch (e: Throwable) {
            s.removePrefix("https://").removePrefix("http://").trim().substringBefore('/')
        }
    }

    /**
     * 标准 gt4.js：initGeetest4(config, callback)
     * 支持：onReady / onSuccess / onError / onClose
     */
    private fun buildHtml(captchaId: String, apiHost: String?): String {
        // With no host, the script receives the literal undefined and leaves apiServers unset;
        // with a host, it receives a one-element JavaScript array.
        val apiServersJs = if (apiHost.isNullOrBlank()) "undefined" else "['$apiHost']"
        // The page stops early with an error when initGeetest4 is missing. It sets product bind
        // and calls showCaptcha itself once the captcha object is ready. Its success, close and
        // error events map to the matching JsBridge methods; on success it passes the JSON of
        // getValidate(), or an empty object, and then destroys the captcha.
        return """
<!DOCTYPE html>
<html lang="zh-CN">
<head>
  <meta charset="utf-8"/>
  <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0"/>
  <title>GT4</title>
  <script src="https://static.geetest.com/v4/gt4.js"></script>
  <style>
    html,body{height:100%;margin:0;background:transparent;}
    #box{height:100%;display:flex;align-items:center;justify-content:center;}
    #captcha{width:320px;}
  </style>
</head>
<body>
  <div id="box"><div id="captcha"></div></div>
  <script>
    (function() {
      function fail(msg) {
        try { Android.onError(JSON.stringify({msg: msg||'unknown'})); } catch(e) {}
      }
      if (typeof initGeetest4 !== 'function') {
        fail('gt4 js not loaded');
        return;
      }
      var cfg = { captchaId: '$captchaId', product: 'bind', language: 'zho' };
      if ($apiServersJs !== undefined) { cfg.apiServers = $apiServersJs; }
      initGeetest4(cfg, function(captchaObj) {
        window.__gt4 = captchaObj;
        captchaObj.onReady(function() {
          try { captchaObj.showCaptcha(); } catch(e) { fail('showCaptcha failed'); }
        }).onSuccess(function() {
          try {
            var r = captchaObj.getValidate();
            Android.onSuccess(JSON.stringify(r || {}));
            try { captchaObj.destroy(); } catch(e) {}
          } catch(e) { fail('getValidate failed'); }
        }).onClose(function() {
          try { Android.onClose(); } catch(e) {}
        }).onError(function(err) {
          try { Android.onError(JSON.stringify(err || {})); } catch(e) {}
        });
      });
    })();
  </script>
</body>
</html>
        """.trimIndent()
    }

    class GeetestWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // 拦截所有跳转，页面不离开当前 WebView
            return true
        }
    }

    /**
     * This is an inner class so its methods can read scene and call setResult and finish on the
     * activity. JavascriptInterface methods are invoked on a WebView background thread, not on the
     * main thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun onSuccess(resultJson: String?) {
            try {
                // A null payload becomes an empty object, and optString turns each missing key
                // into an empty string; only malformed JSON reaches the catch.
                val j = JSONObject(resultJson ?: "{}")

                // The snake_case fields from getValidate are renamed to camelCase keys with a gt4
                // prefix, and the scene passed to start is added, so the caller receives one flat
                // JSON string.
                val payload = JSONObject().apply {
                    put("gt4LotNumber", j.optString("lot_number"))
                    put("gt4CaptchaOutput", j.optString("captcha_output"))
                    put("gt4PassToken", j.optString("pass_token"))
                    put("gt4GenTime", j.optString("gen_time"))
                    put("scene", scene)
                }

                val ticket = payload.toString()

                val data = Intent().apply {
                    putExtra(EXTRA_GT4_TICKET, ticket)
                }
                // This is the only exit that reports RESULT_OK; every other path out of this
                // screen reports RESULT_CANCELED.
                setResult(RESULT_OK, data)
                finish()
            } catch (e: Throwable) {
                Log.e(TAG, "onSuccess parse failed: ${e.message}")
                ToastUtils2.showShort(this@Geetest4CaptchaActivity, "验证结果解析失败")
                setResult(RESULT_CANCELED)
                finish()
            }
        }

        @JavascriptInterface
        fun onClose() {
            setResult(RESULT_CANCELED)
            finish()
        }

        @JavascriptInterface
        fun onError(errorJson: String?) {
            // The raw error JSON is only logged; the user sees a generic message and the caller
            // sees a cancel.
            Log.e(TAG, "gt4 error: $errorJson")
            ToastUtils2.showShort(this@Geetest4CaptchaActivity, "验证加载失败，请重试")
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
