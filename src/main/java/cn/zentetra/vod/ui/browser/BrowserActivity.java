/*
 * Shows a web page passed in through the "url" and "title" Intent extras, mainly to run a payment
 * flow, and returns RESULT_OK to the caller when that flow ends. onCreate copies the UserSession
 * cookies into the WebView cookie store, then sets up a chrome client and a view client before the
 * first load. Navigation callbacks mark paymentDetected once a payment-like URL appears. After
 * that, each finished page is checked for success markers and gets an injected script that reports
 * back through JsBridge. Several paths lead to finishWithResult: custom close links, window.close,
 * bridge calls and delayed success. They share the finishing latch, so the result is set only
 * once.
 */
package cn.zentetra.vod.ui.browser;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.session.UserSession;

import app.config.ThemeUtils;

import cn.zentetra.vod.R;

import androidx.annotation.Nullable;

import okhttp3.Cookie;

public class BrowserActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Turns true the first time any URL matches isPaymentUrl, either at creation or in
     * onPageStarted, and is never reset. It gates the success checks and script injection in
     * onPageFinished.
     */
    public boolean paymentDetected = false;
    /**
     * Latch for finishWithResult. Several callbacks can fire close together, and this makes every
     * call after the first do nothing.
     */
    public boolean finishing = false;

    /** 支付完成后延迟关闭 WebView，返回上一页 */
    private void closeAfterDelay() {
        finishWithResult();
    }

    /** 根据当前日夜模式，同步状态栏和导航栏颜色与图标明暗 */
    public final void applySystemBarStyle() {
        Window window = getWindow();
        int barColor = ContextCompat.getColor(this, R.color.color_surface_elevated);
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);

        // 判断当前是否为浅色模式（日间）
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isLightTheme = (uiMode != Configuration.UI_MODE_NIGHT_YES);

        // Starts from the current decor flags so that other system UI bits are kept while only the
        // two light-bar bits change.
        int flags = window.getDecorView().getSystemUiVisibility();
        // 日间模式：状态栏图标深色，导航栏按钮深色
        if (isLightTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (isLightTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** 检测URL是否为支付相关页面 */
    public final boolean isPaymentUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String lower = url.toLowerCase();
        return lower.contains("/v1.user/pay") ||
               lower.contains("/pay/alipay/launch") ||
               lower.contains("/pay/alipay/return") ||
               lower.contains("/pay/epay/return") ||
               lower.contains("/pay/epay/") ||
               lower.contains("/pay/xunhupay/return") ||
               lower.contains("openapi.alipay.com") ||
               lower.contains("mclient.alipay.com") ||
               lower.contains("/#/pay/alipay/return") ||
               lower.contains("/#/pay/epay/return") ||
               lower.contains("/#/pay/xunhupay/return");
    }

    /** 检测URL是否包含支付成功标志 */
    public final void checkPaymentCallback(String url) {
        if (url == null) return;
        String lower = url.toLowerCase();
        if (lower.contains("/pay/alipay/return") ||
                lower.contains("/#/pay/alipay/return") ||
                lower.contains("/pay/epay/return") ||
                lower.contains("/#/pay/epay/return") ||
                lower.contains("/pay/xunhupay/return") ||
                lower.contains("/#/pay/xunhupay/return") ||
                lower.contains("success") ||
                lower.contains("pay_success") ||
                lower.contains("支付成功") ||
                lower.contains("支付完成") ||
                lower.contains("callback") ||
                lower.contains("notify")) {
            Log.i("BrowserActivity", "[支付] 检测到支付成功回调: " + url);
            if (!lower.contains("/pay/alipay/return") && !lower.contains("/#/pay/alipay/return")
                    && !lower.contains("/pay/epay/return") && !lower.contains("/#/pay/epay/return")
                    && !lower.contains("/pay/xunhupay/return") && !lower.contains("/#/pay/xunhupay/return")) {
                returnToPreviousPage();
            }
        }
    }

    /**
     * Sends RESULT_OK to a caller that started this screen for a result.
     */
    public final void finishWithResult() {
        if (finishing) return;
        finishing = true;
        setResult(RESULT_OK);
        finish();
    }

    public final boolean handleCloseUrl(String url) {
        if (url == null) return false;
        if (url.startsWith("iqtv://close-webview") || url.startsWith("iqtv://pay/success")) {
            Log.i("BrowserActivity", "[支付] 收到自定义关闭链接: " + url);
            finishWithResult();
            return true;
        }
        if (url.contains("closePayWebView=1") || url.contains("closeWebView=1") || url.contains("iqtv_action=close_webview")) {
            Log.i("BrowserActivity", "[支付] 收到关闭参数: " + url);
            finishWithResult();
            return true;
        }
        return false;
    }

    /** 返回上一页 */
    public final void returnToPreviousPage() {
        Log.i("BrowserActivity", "[支付] 支付成功，准备返回上一页");
        // Posts on the WebView's handler and closes one second later. Repeated success signals
        // queue extra posts, but the finishing latch turns all after the first into no-ops.
        webView.postDelayed(this::closeAfterDelay, 1000);
    }

    /** target=_blank / window.open 的 WebView 窗口事件，统一在当前页打开 */
    public final boolean shouldOpenInSameView(WebView sourceWebView, String url) {
        if (handleCloseUrl(url)) {
            return true;
        }
        if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
            Log.i("BrowserActivity", "[WebView] target=_blank 在当前 WebView 打开: " + url);
            sourceWebView.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_browser);
        // 动态适配状态栏/导航栏明暗
        applySystemBarStyle();

        webView = findViewById(R.id.wv_browser);
        progressBar = findViewById(R.id.pb);

        progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(ThemeUtils.getAccentColor(this)));

        // 返回按钮
        ImageView backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 从 Intent 获取数据
        Intent intent = getIntent();
        // Either extra may be null. isPaymentUrl and the title check both tolerate null.
        String URL = intent.getStringExtra("url");
        String Title = intent.getStringExtra("title");

        // 检测是否有支付页面
        if (isPaymentUrl(URL)) {
            paymentDetected = true;
            Log.i("BrowserActivity", "[支付] 检测到支付页面: " + URL);
        }

        // 更新标题
        if (Title != null && !Title.isEmpty()) {
            try {
                TextView titleView = findViewById(R.id.tv_title);
                if (titleView != null) {
                    titleView.setText(Title);
                }
            } catch (Exception e) {
                // 忽略异常
            }
        }

        // createInstance must come before CookieSyncManager.getInstance() in the sync call below,
        // which would otherwise throw.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        // Clears every cookie already in the WebView store, then writes each session cookie as a
        // bare "name=value" against the page URL. A cookie token=abc becomes "token=abc" for that
        // URL, and its domain, path and expiry attributes are not carried over.
        cookieManager.removeAllCookie();

        for (Cookie cookie : UserSession.getCookies()) {
            String value = cookie.name() + "=" + cookie.value();
            cookieManager.setCookie(URL, value);
        }

        // Flushes the newly set cookies to persistent storage before the first load reads them.
        cookieManager.flush();
        CookieSyncManager.getInstance().sync();
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDefaultTextEncodingName("utf-8");
        // 加载图片
        settings.setLoadsImagesAutomatically(true);
        // 允许 JS 打开窗口；新窗口由下方 onCreateWindow 统一处理
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows on, target=_blank and window.open reach onCreateWindow instead of
        // navigating in place.
        settings.setSupportMultipleWindows(true);
        // 允许 HTTPS 页面中包含 HTTP 内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setDomStorageEnabled(true);
        // 关闭缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.app_bg));
        // API 33 and above uses algorithmic darkening, and API 29 to 32 uses force dark. Below API
        // 29 the page keeps its own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            settings.setAlgorithmicDarkeningAllowed(isDarkTheme);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            settings.setForceDark(isDarkTheme ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }

        webView.canGoBack();

        // The same bridge class is exposed under two names, so page scripts can call either
        // window.IQTV or window.Android. The injected script tries both.
        webView.addJavascriptInterface(new JsBridge(), "IQTV");
        webView.addJavascriptInterface(new JsBridge(), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                Log.i("BrowserActivity", "[支付] WebView window.close，关闭支付页");
                finishWithResult();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A throwaway WebView is handed back through the WebViewTransport in resultMsg.
                // sendToTarget completes the creation, and returning true tells the WebView the
                // window was provided. The popup's first navigation is then redirected by its
                // client.
                WebView newWebView = new WebView(BrowserActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                        // view is the outer main WebView, not popupView, so the target page opens
                        // in the main view.
                        return shouldOpenInSameView(view, url);
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The checks run in this order: close links; QQ and Alipay schemes, opened by
                // external apps through ACTION_VIEW; other non-http schemes, which are blocked;
                // the Alipay return page, left to the WebView itself; everything else, loaded
                // explicitly.
                if (url == null) {
                    return false;
                }

                if (handleCloseUrl(url)) {
                    return true;
                }

                // 处理 QQ 相关链接
                if (url.startsWith("mqqwpa://") || url.startsWith("mqqapi://")) {
                    try {
                        Intent qqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app handles the link, the exception is swallowed and control falls
                        // through. Such a scheme then gets blocked by the non-http check below.
                        startActivity(qqIntent);
                        return true;
                    } catch (Exception e) {
                        // 忽略异常，继续执行默认逻辑
                    }
                }

                // 处理支付宝相关链接
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // 忽略异常，继续执行默认逻辑
                    }
                }

                // 处理其他自定义协议
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    // 其他自定义协议直接拦截，不加载
                    return true;
                }

                String lower = url.toLowerCase();
                // Returning false lets the WebView load the return page itself rather than through
                // loadUrl.
                if (lower.contains("/pay/alipay/return") || lower.contains("/#/pay/alipay/return")) {
                    return false;
                }

                // Loading explicitly and returning true keeps the navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer request-based callback reduces to the string version. A null request
                // or URI gives a null URL, which returns false.
                String url = null;
                if (request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }
                return shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The null guard covers a callback arriving when no progress view was found.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // 检测支付成功状态
                if (paymentDetected) {
                    // Runs only after some page in this session matched isPaymentUrl. It checks
                    // the finished URL and injects the watcher script into that page.
                    checkPaymentCallback(url);
                    injectPaymentScript(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // paymentDetected is set here, so a payment page reached by redirect is already
                // flagged when its onPageFinished runs.
                super.onPageStarted(view, url, favicon);
                // 检测是否为支付相关页面
                if (isPaymentUrl(url)) {
                    paymentDetected = true;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 默认实现会取消加载
                super.onReceivedSslError(view, handler, error);
            }
        });
        // Cookies and both clients are set before this load, so the first request carries the
        // session cookies and its events reach the handlers above.
        webView.loadUrl(URL);
    }

    /** 注入支付成功监听脚本 */
    public final void injectPaymentScript(WebView view, String url) {
        if (url != null) {
            String lower = url.toLowerCase();
            if (lower.contains("/pay/alipay/return") || lower.contains("/#/pay/alipay/return")
                    || lower.contains("/pay/epay/return") || lower.contains("/#/pay/epay/return")
                    || lower.contains("/pay/xunhupay/return") || lower.contains("/#/pay/xunhupay/return")) {
                return;
            }
        }
        String js = "(function() {" +
                "    window.closePayWebView = window.closePayWebView || function() {" +
                "        if (window.IQTV && window.IQTV.closePayWebView) { window.IQTV.closePayWebView(); return; }" +
                "        if (window.Android && window.Android.closePayWebView) { window.Android.closePayWebView(); return; }" +
                "        window.close();" +
                "    };" +
                "    // 监听页面标题变化\n" +
                "    var originalTitle = document.title;" +
                "    var observer = new MutationObserver(function(mutations) {" +
                "        mutations.forEach(function(mutation) {" +
                "            if (mutation.type === 'childList' && mutation.target.nodeName === 'TITLE') {" +
                "                var newTitle = document.title;" +
                "                if (newTitle.includes('成功') || newTitle.includes('完成') || newTitle.includes('success')) {" +
                "                    window.IQTV && window.IQTV.paymentSuccess && window.IQTV.paymentSuccess();" +
                "                }" +
                "            }" +
                "        });" +
                "    });" +
                "    observer.observe(document, { childList: true, subtree: true });" +
                "    " +
                "    // 监听页面内容变化\n" +
                "    var checkContent = function() {" +
                "        var bodyText = document.body.innerText || '';" +
                "        if (bodyText.includes('支付成功') || bodyText.includes('支付完成') || " +
                "            bodyText.includes('success') || bodyText.includes('支付成功')) {" +
                "            window.IQTV && window.IQTV.paymentSuccess && window.IQTV.paymentSuccess();" +
                "        }" +
                "    };" +
                "    " +
                "    // 定期检查页面内容\n" +
                "    setInterval(checkContent, 2000);" +
                "    " +
                "    // 监听表单提交成功\n" +
                "    var forms = document.getElementsByTagName('form');" +
                "    for (var i = 0; i < forms.length; i++) {" +
                "        forms[i].addEventListener('submit', function(e) {" +
                "            setTimeout(function() {" +
                "                if (document.body.innerText.includes('成功') || document.body.innerText.includes('完成')) {" +
                "                    window.IQTV && window.IQTV.paymentSuccess && window.IQTV.paymentSuccess();" +
                "                }" +
                "            }, 3000);" +
                "        });" +
                "    }" +
                "})();";
        
        // The callback is null, so whatever the script returns is ignored.
        view.evaluateJavascript(js, null);
    }

    // JavaScript 接口类，用于与 JavaScript 交互
    public class JsBridge {
        /** JS调用：关闭WebView */
        @JavascriptInterface
        public void closeWebView() {
            // Bridge methods are invoked on a WebView background thread, so each one hops to the
            // UI thread before touching the activity.
            runOnUiThread(this::closeWebViewOnUi);
        }

        /** JS调用：关闭支付页 */
        @JavascriptInterface
        public void closePayWebView() {
            runOnUiThread(this::closePayWebViewOnUi);
        }

        /** JS调用：支付成功通知 */
        @JavascriptInterface
        public void paymentSuccess() {
            // Unlike the two close methods, a success report closes through the one-second delayed
            // path.
            runOnUiThread(this::paymentSuccessOnUi);
        }

        private void closeWebViewOnUi() {
            Log.i("BrowserActivity", "[支付] JSBridge closeWebView");
            finishWithResult();
        }

        private void closePayWebViewOnUi() {
            Log.i("BrowserActivity", "[支付] JSBridge closePayWebView");
            finishWithResult();
        }

        private void paymentSuccessOnUi() {
            Log.i("BrowserActivity", "[支付] JSBridge paymentSuccess");
            // The delay goes through returnToPreviousPage, so repeated reports from the polling
            // script still finish only once.
            returnToPreviousPage();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
