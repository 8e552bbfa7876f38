/*
 * Reports the result of a danmaku report request with a short toast. Both callbacks switch to the
 * UI thread through runOnUiThread before showing it. The failure toast appends the exception's
 * errorMessage.
 */
package cn.zentetra.vod.ui.play

import app.session.ToastUtils2
import app.net.callback.ApiCallback
import exception.ApiException

class ReportDanmakuCallback(
    private val activity: NewPlayActivity
) : ApiCallback<Any>() {
    companion object {
        private fun onReportSuccess(activity: NewPlayActivity) {
            ToastUtils2.showShort(activity, "\u4E3E\u62A5\u6210\u529F")
        }

        private fun onReportFailed(activity: NewPlayActivity, e: ApiException) {
            ToastUtils2.showShort(activity, "\u4E3E\u62A5\u5931\u8D25\uFF1A" + e.errorMessage)
        }
    }

    override fun onSuccess(t: Any) {
        activity.runOnUiThread { onReportSuccess(activity) }
    }

    override fun onError(exception: ApiException) {
        activity.runOnUiThread { onReportFailed(activity, exception) }
    }
}
