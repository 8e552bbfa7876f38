/*
 * Runs a captcha challenge inside a WebView and hands a verification ticket back to the activity
 * that started it for a result. The caller passes scene, app id and mode as extras through
 * start(). initView checks them, binds the views, creates the API service, builds the WebView and
 * loads generated HTML that shows the captcha widget. The page reports back through a JavaScript
 * bridge named "Android". A solved challenge is sent to the server with the scene, and the
 * server's reply decides between RESULT_OK with a JSON ticket under EXTRA_VERIFY_TICKET and
 * RESULT_CANCELED. Each outcome set in this class calls setResult before finish().
 */
package cn.zentetra.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.http.SslError
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.RetrofitManager
import app.session.ToastUtils2

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.TencentCaptchaVerifyBean
import cn.zentetra.vod.bean.TencentCaptchaVerifyRequest

import com.blankj.utilcode.util.BarUtils

import exception.ApiException

import org.json.JSONObject

class TencentCaptchaActivity : BaseActivity() {

    /**
     * Extra keys shared with callers; EXTRA_VERIFY_TICKET is the only key written to the result
     * intent rather than read from the launch intent.
     */
    companion object {
        const val TAG = "TencentCaptchaActivity"
        const val EXTRA_SCENE = "extra_scene"
        const val EXTRA_APP_ID = "extra_app_id"
        const val EXTRA_MODE = "extra_mode"
        const val EXTRA_VERIFY_TICKET = "extra_verify_ticket"
        /**
         * Aliases of the Activity constants, so callers can compare resultCode against this class
         * without importing Activity.
         */
        const val RESULT_OK = Activity.RESULT_OK
        const val RESULT_CANCELED = Activity.RESULT_CANCELED

        /**
         * Uses startActivityForResult, so the outcome arrives in the caller's onActivityResult
         * under requestCode; mode is passed through unchecked and may be empty.
         */
        fun start(activity: Activity, scene: String, appId: String, mode: String, requestCode: Int) {
            val intent = Intent(activity, TencentCaptchaActivity::class.java)
            intent.putExtra(EXTRA_SCENE, scene)
            intent.putExtra(EXTRA_APP_ID, appId)
            intent.putExtra(EXTRA_MODE, mode)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var container: android.widget.FrameLayout
    /**
     * Nullable because it exists only between initWebView and onDestroy; every use goes through ?.
     * so calls after destruction do nothing.
     */
    private var webView: WebView? = null

    /**
     * Empty defaults let initView detect a missing extra with isEmpty() after the null fallback.
     */
    private var scene: String = ""
    private var appId: String = ""
    private var mode: String = ""
    /**
     * Stays null until initView gets past validation; submitVerify checks for null before using
     * it.
     */
    private var service: VodApi? = null

    override fun getLayoutResID(): Int = R.layout.activity_tencent_captcha

    override fun initListener() {
        super.initListener()
        if (isFinishing) return // closed in initView for missing extras: no view was bound
        // ivBack is lateinit and bound only in initView, so this line depends on initView having
        // already run and not finished early.
        ivBack.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun initView() {
        super.initView()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)

        // A missing extra reads as null and becomes "", which the check below treats the same as
        // an explicitly empty value.
        scene = intent.getStringExtra(EXTRA_SCENE) ?: ""
        appId = intent.getStringExtra(EXTRA_APP_ID) ?: ""
        mode = intent.getStringExtra(EXTRA_MODE) ?: ""

        // Only scene and appId are required; an empty mode still loads the page and is embedded as
        // an empty JS string. Finishing without setResult leaves the default RESULT_CANCELED for
        // the caller.
        if (scene.isEmpty() || appId.isEmpty()) {
            ToastUtils2.showShort(this, "参数错误")
            finish()
            return
        }

        // Views are bound only after validation passes, which is why initListener must skip its
        // work when the activity is already finishing.
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        container = findViewById(R.id.container)

        tvTitle.text = "安全验证"

        service = RetrofitManager.createJsonService(VodApi::class.java)

        // The order matters: loadCaptchaPage uses webView?., so calling it before initWebView
        // would load nothing and raise no error.
        initWebView()
        loadCaptchaPage()
    }

    /**
     * Blanking the page before destroy() stops the captcha scripts and the bridge from acting on a
     * closing activity; nulling the field turns later webView?. calls into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        webView?.let { webView ->
            webView.loadUrl("about:blank")
            webView.destroy()
        }
        webView = null
    }

    private fun escapeJs(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\'' -> sb.append("\\'")
                c == '"' -> sb.append("\\\"")
                c < ' ' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029' ->
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Builds the whole page as one string; appId and mode are escaped first because both land
     * inside single-quoted JS literals.
     */
    private fun buildHtml(appId: String, mode: String): String {
        val jsAppId = escapeJs(appId)
        val jsMode = escapeJs(mode)
        // The ${jsMode} and ${jsAppId} placeholders are Kotlin interpolation, filled in before the
        // WebView sees the page. In the page, globalCallback calls Android.onSuccess only when no
        // nonzero errorCode is present and ret === 0; every other result calls Android.onError. An
        // exception during setup goes through errorCallback, which fakes a ret -1 result and so
        // also ends in onError. The close button calls Android.onClose.
        return """
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>腾讯云验证码</title>
                <!-- 验证码程序依赖(必须)。请勿修改以下程序依赖，如通过其他手段规避加载，会导致验证码无法正常更新，对抗能力无法保证，甚至引起误拦截。 -->
                <script src="https://ssl.captcha.qq.com/TCaptcha.js"></script>
                <style>
                    body {
                        margin: 0;
                        padding: 0;
                        background: #000000;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        min-height: 100vh;
                        font-family: Arial, sans-serif;
                        color: #ffffff;
                    }
                    .captcha-container {
                        background: #1a1a1a;
                        border-radius: 16px;
                        padding: 32px;
                        box-shadow: 0 8px 32px rgba(0, 0, 0, 0.5);
                        max-width: 90%;
                        width: 360px;
                        position: relative;
                        margin: 20px;
                        border: 1px solid #333333;
                    }
                    .captcha-title {
                        text-align: center;
                        margin-bottom: 24px;
                        color: #ffffff;
                        font-size: 20px;
                        font-weight: bold;
                    }
                    .captcha-subtitle {
                        text-align: center;
                        margin-bottom: 24px;
                        color: #cccccc;
                        font-size: 14px;
                        line-height: 1.5;
                    }
                    .close-btn {
                        position: absolute;
                        top: 16px;
                        right: 16px;
                        width: 36px;
                        height: 36px;
                        background: #333333;
                        border: none;
                        border-radius: 50%;
                        font-size: 20px;
                        cursor: pointer;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        color: #ffffff;
                        transition: background-color 0.2s;
                    }
                    .close-btn:hover {
                        background: #444444;
                    }
                    .loading {
                        text-align: center;
                        padding: 24px;
                        color: #cccccc;
                    }
                    .loading::after {
                        content: '';
                        display: inline-block;
                        width: 20px;
                        height: 20px;
                        border: 2px solid #333333;
                        border-radius: 50%;
                        border-top-color: #ffffff;
                        animation: spin 1s ease-in-out infinite;
                        margin-left: 8px;
                    }
                    @keyframes spin {
                        to { transform: rotate(360deg); }
                    }
                </style>
            </head>
            <body>
                <div class="captcha-container">
                    <button class="close-btn" onclick="closeCaptcha()">×</button>
                    <div class="captcha-title">安全验证</div>
                    <div class="captcha-subtitle">请完成下方验证，确保您的账户安全</div>
                    <div id="captcha-container">
                        <div class="loading">正在加载验证码</div>
                    </div>
                </div>
                
                <script type="text/javascript">
                    // 全局回调函数
                    function globalCallback(res) {
                        console.log('验证码回调结果:', JSON.stringify(res));
                        
                        // 检查是否有错误
                        if (res.errorCode && res.errorCode !== 0) {
                            console.log('验证码错误:', res.errorMessage);
                            Android.onError();
                            return;
                        }
                        
                        if (res.ret === 0) {
                            // 验证成功
                            console.log('验证成功:', res);
                            Android.onSuccess(res.ticket, res.randstr);
                        } else {
                            // 验证失败
                            console.log('验证失败:', res);
                            Android.onError();
                        }
                    }
                    
                    // 验证码js加载错误处理
                    function errorCallback() {
                        console.error('验证码JS加载失败');
                        globalCallback({
                            ret: -1,
                            randstr: '@' + Math.random().toString(36).substr(2),
                            ticket: '',
                            errorCode: 1001,
                            errorMessage: 'jsload_error',
                        });
                    }
                    
                    // 关闭验证码
                    function closeCaptcha() {
                        Android.onClose();
                    }
                    
                    // 页面加载完成后初始化
                    window.onload = function () {
                        try {
                            console.log('开始初始化腾讯云验证码，模式: ${jsMode}');
                            
                            // 根据模式选择App ID
                            var appId = '${jsAppId}';
                            var mode = '${jsMode}';
                            
                    console.log('使用官方模式，App ID:', appId);
                            
                            const sdkOptions = {
                                needFeedBack: false,
                                enableDarkMode: true, // 启用深色模式
                                loading: false,
                                ready: function (size) {
                                    // 与Android通信
                                    console.log('验证码准备完成，尺寸:', JSON.stringify(size));
                                }
                            };
                            
                            const captcha = new TencentCaptcha(appId, globalCallback, sdkOptions);
                            // 调用方法，显示验证码
                            captcha.show();
                            
                            console.log('验证码初始化完成');
                        } catch (error) {
                            console.error('验证码初始化失败:', error);
                            errorCallback();
                        }
                    }
                </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Creates the WebView in code, not from the layout, wires its clients and the bridge, then
     * attaches it to container at full size.
     */
    private fun initWebView() {
        webView = WebView(this).apply {
            settings.apply {
                // JavaScript is required both for the remote captcha script and for the page to
                // call the "Android" bridge.
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                // The page and its captcha script are fetched fresh on each launch instead of from
                // the HTTP cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
                // 允许混合内容
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                setAllowFileAccessFromFileURLs(true)
                setAllowUniversalAccessFromFileURLs(true)
                // 设置用户代理
                userAgentString = settings.userAgentString + " Android"
            }
            // Navigation and load errors are handled here; the ready callback and console output
            // go through ConsoleChromeClient instead.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "腾讯云验证码页面加载完成")
                }

                // Any load error this overload reports ends the activity as canceled with a toast,
                // so the caller never waits on a page that did not load.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    Log.e(TAG, "WebView加载错误: $errorCode, $description, URL: $failingUrl")
                    runOnUiThread {
                        ToastUtils2.showShort(this@TencentCaptchaActivity, "验证码加载失败，请重试")
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }

                // cancel() aborts the load that hit the certificate error instead of continuing
                // with it.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // 证书校验失败时取消加载
                    Log.w(TAG, "SSL错误: ${error?.toString()}")
                    handler?.cancel()
                }

                // Loads each requested URL in this same WebView and returns true, so links open
                // here rather than being handed to another app.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // 允许加载所有URL
                    url?.let {
                        Log.d(TAG, "WebView加载URL: $url")
                        view?.loadUrl(it)
                    }
                    return true
                }
            }
            webChromeClient = ConsoleChromeClient()

            // The object is exposed to page scripts as window.Android; its method names must match
            // the calls in buildHtml's script. These methods run on a WebView background thread,
            // so the ones that touch UI or call finish() hop to the main thread with
            // runOnUiThread.
            addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun onSuccess(ticket: String, randstr: String) {
                    Log.d(TAG, "腾讯云验证码验证成功: ticket=$ticket, randstr=$randstr")
                    submitVerify(ticket, randstr)
                }

                @JavascriptInterface
                fun onError() {
                    Log.e(TAG, "腾讯云验证码验证失败")
                    runOnUiThread {
                        ToastUtils2.showShort(this@TencentCaptchaActivity, "验证失败，请重试")
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }

                @JavascriptInterface
                fun onClose() {
                    Log.d(TAG, "腾讯云验证码关闭")
                    runOnUiThread {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }
            }, "Android")

            // 设置WebView布局参数，确保填满父容器
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // container must already be bound, which initView does before it calls this method.
        webView?.let { container.addView(it) }
    }

    /**
     * With a null base URL the generated page has no origin of its own; the captcha script still
     * loads because buildHtml references it by absolute https URL.
     */
    private fun loadCaptchaPage() {
        val html = buildHtml(appId, mode)
        webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** The ticket as LoginActivity and addCaptchaFields read it: JSON, provider "tencent-official", ticket as captchaId. */
    private fun officialTicket(ticket: String?): String =
        JSONObject().put("captchaProvider", "tencent-official").put("captchaId", ticket).toString()

    /**
     * Confirms the widget's ticket with the server for the current scene before reporting success.
     * The reply is checked in order: a non-empty verify_ticket is returned; otherwise verified ==
     * true returns the widget's own ticket; anything else cancels. Either ticket is wrapped by
     * officialTicket, so verify_ticket "abc" yields
     * {"captchaProvider":"tencent-official","captchaId":"abc"}.
     */
    private fun submitVerify(ticket: String, randstr: String) {
        // Copying the mutable field into a local val lets the null check smart-cast it for the
        // call below.
        val vodService = service
        if (vodService != null) {
            RequestSubscriber.subscribeForActivity(
                this@TencentCaptchaActivity,
                vodService.verifyTencentCaptcha(
                    TencentCaptchaVerifyRequest(
                        scene = scene,
                        ticket = ticket,
                        randstr = randstr
                    )
                ),
                object : ApiCallback<TencentCaptchaVerifyBean>() {
                    // onNext simply forwards, so a reply is judged by the same rules whichever of
                    // the two callbacks the subscriber invokes.
                    override fun onNext(data: TencentCaptchaVerifyBean) {
                        onSuccess(data)
                    }

                    override fun onSuccess(data: TencentCaptchaVerifyBean) {
                        // A server-issued verify_ticket takes priority over the verified flag.
                        if (!data.verify_ticket.isNullOrEmpty()) {
                            Log.d(TAG, "腾讯云验证码验证成功，verify_ticket: ${data.verify_ticket}")
                            val resultIntent = Intent()
                            resultIntent.putExtra(EXTRA_VERIFY_TICKET, officialTicket(data.verify_ticket))
                            setResult(RESULT_OK, resultIntent)
                            finish()
                        } else {
                            // verified is compared to true, so a null flag counts as failure, not
                            // success.
                            if (data.verified == true) {
                                Log.d(TAG, "腾讯云验证码验证成功")
                                val resultIntent = Intent()
                                resultIntent.putExtra(EXTRA_VERIFY_TICKET, officialTicket(ticket))
                                setResult(RESULT_OK, resultIntent)
                                finish()
                            } else {
                                Log.e(TAG, "腾讯云验证码验证失败，响应码: ${data.response}")
                                ToastUtils2.showShort(this@TencentCaptchaActivity, "验证失败，请重试")
                                setResult(RESULT_CANCELED)
                                finish()
                            }
                        }
                    }

                    // Network and API failures get the same toast and canceled result as a
                    // rejected ticket.
                    override fun onError(e: ApiException) {
                        Log.e(TAG, "腾讯云验证码验证失败: ${e.message}")
                        ToastUtils2.showShort(this@TencentCaptchaActivity, "验证失败，请重试")
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }
            )
        } else {
            // Reached only if the service was never created; the user sees the same failure as any
            // other rejected verification.
            Log.e(TAG, "vodService为空")
            ToastUtils2.showShort(this@TencentCaptchaActivity, "验证失败，请重试")
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
