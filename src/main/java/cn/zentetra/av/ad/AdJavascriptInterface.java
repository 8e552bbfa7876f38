/*
 * Bridges WebView JavaScript clicks on ad images to Java; onClickImg only logs the received name
 * at error level.
 */
package cn.zentetra.av.ad;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import com.blankj.utilcode.util.LogUtils;

/**
 * 广告位点击事件
 *
 */
public class AdJavascriptInterface {
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public void onClickImg(String name) {
        LogUtils.e(name);
    }
}
