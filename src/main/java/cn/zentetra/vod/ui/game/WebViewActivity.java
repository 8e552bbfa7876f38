/*
 * Shows a web page in a WebView, taking the URL and title from the launching Intent's "url" and
 * "parameter" extras. onCreate binds the views and sets the title, falling back to a default. It
 * then wires the back view to finish the activity and enables JavaScript. Finally it either loads
 * the URL or renders a small inline HTML placeholder.
 */
package cn.zentetra.vod.ui.game;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    public WebView webView;
    public TextView titleView;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_web_layout;
    }

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.h5_webview);
        titleView = findViewById(R.id.tv_title);

        String url = getIntent().getStringExtra("url");
        String parameter = getIntent().getStringExtra("parameter");
        if (titleView != null) {
            // A null or empty parameter falls back to a fixed default title.
            titleView.setText(parameter != null && parameter.length() > 0 ? parameter: "网页");
        }

        View returnView = findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
        if (returnView != null) {
            returnView.setOnClickListener(this::onBackClick);
        }

        // Without the WebView nothing more can be configured, so the title and back view still
        // work but no page loads.
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);


        webView.setWebChromeClient(new WebChromeClient());
        // Installing a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        webView.setWebViewClient(new WebViewClient());


        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        } else {
            // No URL given: show a placeholder page
            String text = "<div>没有内容</div>";

            webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        }
    }
}
