/*
 * Embedded web page tab whose address is set from outside with setUrl and loaded by loadIfNeeded.
 * url holds the wanted address and loadedUrl the last one handed to the WebView. loadIfNeeded
 * loads only when the two differ, the address is http or https with a host, and the WebView
 * exists. setUrl may run before the view is created, in which case onViewCreated loads the stored
 * value after configuring the WebView, and onDestroyView clears loadedUrl so a recreated view
 * loads the address again.
 */
package cn.zentetra.vod.ui.web;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.PageHeaderNav;
import app.session.ToastUtils2;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseMainFragment;

public class CustomNavWebFragment extends BaseMainFragment {

    public WebView webView;
    /**
     * Neither field is ever null: both start empty, and setUrl stores only a trimmed non-null
     * string.
     */
    public String url = "";
    public String loadedUrl = "";

    public static CustomNavWebFragment newInstance() {
        return new CustomNavWebFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_nav_web;
    }

    /**
     * Loads the configured URL once the WebView exists; loads again only when
     * the URL has changed.
     */
    public void loadIfNeeded() {
        if (webView == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!isHttpUrl(uri)) {
            return;
        }
        // Skipping an equal address avoids reloading and resetting the page when setUrl or
        // onViewCreated repeats the same value.
        if (url.equals(loadedUrl)) {
            return;
        }
        // loadedUrl is updated before the load starts, so it records what was requested, not what
        // finished loading.
        loadedUrl = url;
        webView.loadUrl(url);
    }

    /**
     * 拦截后退键：WebView 内可回退时先回退网页，否则交回宿主 Activity。
     */
    @Override
    public boolean onBackPressedSupport() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
            // Clearing loadedUrl here lets loadIfNeeded load the same address into the next
            // WebView.
            loadedUrl = "";
        }
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PageHeaderNav.applyPageHeader(view, "webview");

        webView = view.findViewById(R.id.nav_webview);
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
                // Navigations to anything other than http or https with a host are cancelled with
                // a toast; all others are left to the WebView.
                if (!isAllowedUrl(CustomNavWebFragment.this, request.getUrl())) {
                    ToastUtils2.showShort(requireContext(), "仅支持 HTTP / HTTPS 网页地址");
                    return true;
                }
                return false;
            }
        });

        // Loads an address that setUrl stored before the view existed.
        loadIfNeeded();
    }

    public final boolean isHttpUrl(Uri uri) {
        return uri != null
                && uri.getHost() != null
                && !uri.getHost().trim().isEmpty()
                && (("http".equalsIgnoreCase(uri.getScheme())) || ("https".equalsIgnoreCase(uri.getScheme())));
    }

    public static boolean isAllowedUrl(CustomNavWebFragment host, Uri uri) {
        return host.isHttpUrl(uri);
    }

    public void setUrl(String value) {
        // Null becomes empty and surrounding spaces are dropped, so " x " after "x" counts as the
        // same address and returns early. Without a WebView the value is only stored for
        // onViewCreated.
        String prev = value == null ? "" : value.trim();
        if (prev.equals(this.url)) {
            return;
        }
        this.url = prev;
        if (webView != null) {
            loadIfNeeded();
        }
    }

}
