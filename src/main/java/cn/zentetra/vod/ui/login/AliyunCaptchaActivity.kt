/*
 * Hosts a web captcha inside a WebView and returns its result to the launching activity. initView
 * reads scene, sceneId, prefix and region from the intent, then setupWebView builds the WebView
 * with a JavaScript bridge and loadCaptchaPage loads an inline page that runs initAliyunCaptcha in
 * embed mode. The page reports back through the bridge named "Android": onSuccess packs the page's
 * result and the launch parameters into a JSON ticket returned under EXTRA_ALIYUN_TICKET with
 * RESULT_OK. Failures, errors, parse problems and the back button all finish with RESULT_CANCELED,
 * and onDestroy detaches the bridge and destroys the WebView.
 */
package cn.zentetra.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import com.blankj.utilcode.util.BarUtils

import org.json.JSONObject

class AliyunCaptchaActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var container: FrameLayout

    /**
     * Nullable because it is created only after the extras pass validation and is cleared in
     * onDestroy; the safe calls in loadCaptchaPage and onDestroy rely on this.
     */
    private var webView: WebView? = null

    private var scene: String = ""
    private var sceneId: String = ""
    private var prefix: String = ""
    /**
     * Same default as the fallback in initView and the default of start, so a missing region extra
     * still yields "cn".
     */
    private var region: String = "cn"

    override fun getLayoutResID(): Int {
        return R.layout.activity_tencent_captcha
    }

    override fun initListener() {
        super.initListener()
        if (isFinishing) return // closed in initView for missing extras: no view was bound
        ivBack.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun initView() {
        super.initView()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)

        scene = intent.getStringExtra(EXTRA_SCENE) ?: ""
        sceneId = intent.getStringExtra(EXTRA_SCENE_ID) ?: ""
        prefix = intent.getStringExtra(EXTRA_PREFIX) ?: ""
        region = intent.getStringExtra(EXTRA_REGION) ?: "cn"

        // Both values are written into the page's captcha config, so the activity stops here;
        // returning before findViewById leaves the lateinit views unbound, which is why
        // initListener checks isFinishing.
        if (sceneId.isBlank() || prefix.isBlank()) {
            ToastUtils2.showShort(this, "参数错误")
            finish()
            return
        }

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        container = findViewById(R.id.container)

        tvTitle.text = "安全验证"

        // Order matters: setupWebView needs container bound and assigns webView, and
        // loadCaptchaPage does nothing while webView is still null.
        setupWebView()
        loadCaptchaPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The bridge is removed before destroy, and any exception is swallowed so webView is
            // still set to null.
            webView?.removeJavascriptInterface("Android")
            webView?.destroy()
        } catch (_: Throwable) {}
        webView = null
    }

    /**
     * Methods are called from the page's JavaScript helpers; every one ends by setting a result
     * and finishing the activity.
     */
    inner class AliyunJsBridge {

        @JavascriptInterface
        fun onSuccess(captchaVerifyParamJson: String?) {
            try {
                // A null argument is parsed as an empty object, so every optString below yields an
                // empty string.
                val obj = JSONObject(captchaVerifyParamJson ?: "{}")
                // Falls back to sessionId when captchaVerifyParam is blank; e.g.
                // {"sessionId":"s1"} gives captchaVerifyParam "s1" and sessionId "s1", with sig
                // and token empty.
                val captchaVerifyParam = obj.optString("captchaVerifyParam").ifBlank {
                    obj.optString("sessionId")
                }

                // The ticket merges the page's fields with the sceneId, prefix and scene this
                // activity was started with.
                val ticketJson = JSONObject().apply {
                    put("captchaProvider", "aliyun")
                    put("captchaVerifyParam", captchaVerifyParam)
                    put("sessionId", obj.optString("sessionId"))
                    put("sig", obj.optString("sig"))
                    put("token", obj.optString("token"))

                    put("sceneId", sceneId)
                    put("prefix", prefix)
                    put("scene", scene)
                }.toString()

                val data = Intent().apply {
                    putExtra(EXTRA_ALIYUN_TICKET, ticketJson)
                }

                setResult(Activity.RESULT_OK, data)
                finish()
            } catch (t: Throwable) {
                Log.e(TAG, "onSuccess parse failed: ${t.message}")
                ToastUtils2.showShort(this@AliyunCaptchaActivity, "验证结果解析失败")
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        @JavascriptInterface
        fun onFail(err: String?) {
            // err is the JSON string the page's onFail builds, "{}" when the captcha passed
            // nothing.
            Log.e(TAG, "aliyun fail: $err")
            ToastUtils2.showShort(this@AliyunCaptchaActivity, "验证失败，请重试")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        @JavascriptInterface
        fun onError(msg: String?) {
            Log.e(TAG, "aliyun error: $msg")
            ToastUtils2.showShort(this@AliyunCaptchaActivity, "验证加载失败，请重试")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    fun setupWebView() {
        webView = WebView(this).apply {
            // JavaScript must be on for the captcha script and for the page to reach the Android
            // bridge.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.javaScriptCanOpenWindowsAutomatically = true

            setBackgroundColor(Color.TRANSPARENT)

            webChromeClient = WebChromeClient()
            webViewClient = CaptchaWebViewClient()

            // The name "Android" must match the page's Android.onSuccess/onFail/onError calls and
            // the removal in onDestroy.
            addJavascriptInterface(AliyunJsBridge(), "Android")
        }

        // -1 is MATCH_PARENT, so the WebView fills the container in both directions.
        container.addView(webView, FrameLayout.LayoutParams(-1, -1))
    }

    fun loadCaptchaPage() {
        val html = buildHtml(region, prefix, sceneId)
        webView?.loadDataWithBaseURL(
            "https://localhost/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * On window.onload the page checks that initAliyunCaptcha exists, otherwise calls fail; the
     * captcha's success and fail callbacks map to onSuccess and onFail, and trimIndent strips the
     * shared leading indentation.
     */
    fun buildHtml(region: String, prefix: String, sceneId: String): String {
        // - #captcha-element / #captcha-button：embed 模式的验证码容器
        // - success/fail/onFail：通过 Android 接口回调到原生
        // - region / prefix / sceneId：拼入 AliyunCaptchaConfig 与 initAliyunCaptcha 配置
        return """
<!doctype html>
<html>
  <head>
    <meta charset="utf-8"/>
    <meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no" />
    <script>
      window.AliyunCaptchaConfig = { region: '${region}', prefix: '${prefix}' };
    </script>
    <script type="text/javascript" src="https://o.alicdn.com/captcha-frontend/aliyunCaptcha/AliyunCaptcha.js"></script>
    <style>
      html, body { margin:0; padding:0; width:100%; height:100%; background:transparent; }
      #captcha-container { width:100%; height:100%; display:flex; flex-direction:column; justify-content:center; align-items:center; background:transparent; }
      #captcha-element { display:flex; justify-content:center; align-items:center; }
      #captcha-button { margin-top: 12px; }
    </style>
  </head>
  <body>
    <div id="captcha-container">
      <div id="captcha-element"></div>
      <div id="captcha-button"></div>
    </div>
    <script type="text/javascript">
      function fail(msg) {
        try { Android.onError(JSON.stringify({msg: msg || 'unknown'})); } catch(e) {}
      }
      function success(captchaVerifyParam) {
        try { Android.onSuccess(JSON.stringify(captchaVerifyParam || {})); } catch(e) {}
      }
      function onFail(err) {
        try { Android.onFail(JSON.stringify(err || {})); } catch(e) {}
      }
      function getInstance(instance) {
        window.__aliyunCaptcha = instance;
      }
      window.onload = function() {
        try {
          if (typeof window.initAliyunCaptcha !== 'function') {
            fail('AliyunCaptcha.js not loaded');
            return;
          }
          window.initAliyunCaptcha({
            SceneId: '${sceneId}',
            mode: 'embed',
            element: '#captcha-element',
            button: '#captcha-button',
            success: success,
            fail: onFail,
            getInstance: getInstance,
            slideStyle: { width: 320, height: 40 },
            language: 'cn',
            timeout: 10000
          });
        } catch (e) {
          fail('initAliyunCaptcha failed');
        }
      }
    </script>
  </body>
</html>
        """.trimIndent()
    }

    fun parseHost(url: String?): String? {
        val u = url?.trim() ?: ""
        if (u.isBlank()) return null
        return try {
            Uri.parse(u).host
        } catch (_: Throwable) {
            null
        }
    }

    class CaptchaWebViewClient : WebViewClient() {

        /**
         * Returning true for every URL keeps the WebView on the inline page.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // 拦截所有页面跳转
            return true
        }
    }

    companion object {
        /**
         * Aliases of the platform result codes.
         */
        const val RESULT_OK = Activity.RESULT_OK
        const val RESULT_CANCELED = Activity.RESULT_CANCELED

        const val TAG = "AliyunCaptchaActivity"

        // 启动参数
        const val EXTRA_SCENE = "extra_scene"
        const val EXTRA_SCENE_ID = "extra_scene_id"
        const val EXTRA_PREFIX = "extra_prefix"
        const val EXTRA_REGION = "extra_region"

        // 回传结果
        const val EXTRA_ALIYUN_TICKET = "extra_aliyun_ticket"

        /**
         * Launches for a result delivered to the caller's onActivityResult with requestCode; a
         * blank sceneId or prefix makes the activity close immediately after a toast.
         */
        fun start(
            activity: Activity,
            scene: String,
            sceneId: String,
            prefix: String,
            region: String = "cn",
            requestCode: Int
        ) {
            val intent = Intent(activity, AliyunCaptchaActivity::class.java).apply {
                putExtra(EXTRA_SCENE, scene)
                putExtra(EXTRA_SCENE_ID, sceneId)
                putExtra(EXTRA_PREFIX, prefix)
                putExtra(EXTRA_REGION, region)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
