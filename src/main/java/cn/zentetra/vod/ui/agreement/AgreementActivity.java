/*
 * Shows a named agreement web page inside the app. launchAgreement packs a name and a URL into the
 * Intent extras, and initView reads them back under the same keys. initView then sets the title,
 * configures and themes the WebView, and loads the URL, hiding the spinner when the page finishes.
 * If no URL came in, the screen closes at once.
 */
package cn.zentetra.vod.ui.agreement;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;

import app.config.ThemeUtils;

public class AgreementActivity extends BaseActivity {

    /**
     * Views and Intent values are public fields that initView fills. Other methods may read them
     * only after that.
     */
    public WebView webView;
    public ProgressBar progressBar;

    public TextView titleText;
    public ImageView backButton;

    public String agreementName;
    public String agreementUrl;

    /**
     * 显示协议地址不存在提示
     */
    public static void showAgreementNotFound(Context context, int agreementId) {
        // A null context returns quietly and no toast is shown.
        if (context == null) return;
        Toast.makeText(context, "协议地址不存在", Toast.LENGTH_SHORT).show();
    }

    /**
     * 启动协议页面
     * @param context 上下文
     * @param agreementName 协议名称
     * @param agreementUrl 协议网址
     */
    public static void launchAgreement(Context context, String agreementName, String agreementUrl) {
        // The extra keys here must match the two keys that initView reads. No new-task flag is
        // added, so the caller is expected to pass an Activity context.
        Intent intent = new Intent(context, AgreementActivity.class);
        intent.putExtra("agreement_name", agreementName);
        intent.putExtra("agreement_url", agreementUrl);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_agreement;
    }

    @Override
    public void initListener() {
        super.initListener();


        // backButton is assigned in initView, so this listener can only be attached after initView
        // has run.
        backButton.setOnClickListener(v -> {
            onBackClicked(v);
        });

    }

    @Override
    public void initView() {
        super.initView();
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);

        // Tints the indeterminate spinner with the theme's accent color so it matches the rest of
        // the app.
        progressBar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(ThemeUtils.getAccentColor(this)));
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back);

        // 获取Intent数据
        agreementName = getIntent().getStringExtra("agreement_name");
        agreementUrl = getIntent().getStringExtra("agreement_url");

        // 设置标题
        if (agreementName != null && !agreementName.isEmpty()) {
            // A null or empty name leaves whatever title the layout already holds.
            titleText.setText(agreementName);
        }

        // 配置WebView设置
        WebSettings settings = webView.getSettings();
        // Scripts and DOM storage are on for pages that need them. Wide viewport plus overview
        // mode fits the page to the screen width, and pinch zoom works without the on-screen zoom
        // buttons.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // There is no onPageStarted override, so once the first page finishes the spinner
                // stays hidden for any later navigation.
                super.onPageFinished(view, url);
                // 页面加载完成，隐藏进度条
                progressBar.setVisibility(View.GONE);
            }
        });


        // 加载网址
        if (agreementUrl != null && !agreementUrl.isEmpty()) {
            // A null or empty URL closes the screen instead of leaving a blank WebView.
            webView.loadUrl(agreementUrl);
        } else {
            // 如果没有提供网址，直接关闭页面
            finish();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }
}
