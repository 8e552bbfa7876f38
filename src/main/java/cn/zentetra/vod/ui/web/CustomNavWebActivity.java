/*
 * Full-screen web page opened through start, with a title and an address in its intent extras.
 * onCreate shows the title, wires the back button and configures the WebView with JavaScript and
 * DOM storage but without file access, content access or new windows. It loads the address only
 * when isHttpUrl accepts it, and every in-page navigation passes the same check through
 * isAllowedUrl, so the page moves only between http and https addresses with a host. The back key
 * steps through page history before closing the screen, and onDestroy releases the WebView.
 */
package cn.zentetra.vod.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.session.ToastUtils2;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;

public class CustomNavWebActivity extends BaseActivity {

    public static final String TITLE_KEY = "title";
    public static final String URL_KEY = "url";
    public WebView webView;

    /**
     * Static wrapper the WebViewClient uses to run the host's isHttpUrl check.
     */
    public static boolean isAllowedUrl(CustomNavWebActivity host, Uri uri) {
        return host.isHttpUrl(uri);
    }

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, CustomNavWebActivity.class);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(URL_KEY, url);
        context.startActivity(intent);
    }

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_web_layout;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(TITLE_KEY);
        String url = getIntent().getStringExtra(URL_KEY);

        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            // A null or blank title falls back to the generic web page label.
            tvTitle.setText(title == null || title.trim().isEmpty() ? "网页" : title);
        }
        View btnBack = findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(this::onBackClick);
        }

        webView = findViewById(R.id.h5_webview);
        // Without the WebView nothing is configured or loaded; onDestroy and onKeyDown then skip
        // it because the field stays null.
        if (webView == null) {
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!isAllowedUrl(CustomNavWebActivity.this, request.getUrl())) {
                    ToastUtils2.showShort(CustomNavWebActivity.this, "仅支持 HTTP / HTTPS 网页地址");
                    return true;
                }
                return false;
            }
        });

        // A missing url parses as an empty Uri with no host, so it is rejected and only the
        // invalid-address toast is shown.
        Uri uri = Uri.parse(url == null ? "" : url);
        if (isHttpUrl(uri)) {
            webView.loadUrl(url);
        } else {
            ToastUtils2.showShort(this, "网页地址无效");
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The WebView is stopped and destroyed before super.onDestroy, and the field is
            // cleared so a late key event cannot reach a destroyed view.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key-down is consumed, and only while the page has history; otherwise
        // default handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_DOWN && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requires a non-blank host and a scheme of http or https in any letter case; for example, a
     * file scheme, or an http Uri with no host, returns false.
     */
    public final boolean isHttpUrl(Uri uri) {
        if (uri == null || uri.getHost() == null || uri.getHost().trim().isEmpty()) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

}
