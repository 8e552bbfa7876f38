/*
 * Logs each JavaScript console message from a WebView under the captcha activity's tag, dropping
 * its line number and source.
 */
package cn.zentetra.vod.ui.login

import android.util.Log
import android.webkit.WebChromeClient

class ConsoleChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        super.onConsoleMessage(message, lineNumber, sourceID)
        Log.d(TencentCaptchaActivity.TAG, "WebView Console: $message")
    }
}
