/*
 * Handles the result of undoing one danmaku. On success it shows a toast and removes the item with
 * that id from the player view. On failure it shows a toast with the error message. Both paths run
 * on the UI thread through runOnUiThread.
 */
package cn.zentetra.vod.ui.play

import app.session.ToastUtils2
import app.net.callback.ApiCallback
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import exception.ApiException

class UndoDanmakuCallback(
    private val activity: NewPlayActivity,
    private val danmakuId: Long
) : ApiCallback<Any>() {
    companion object {
        private fun onUndoSuccess(activity: NewPlayActivity, danmakuId: Long) {
            ToastUtils2.showShort(activity, "\u5DF2\u64A4\u56DE")

            // The item leaves the view only after the request succeeds; a missing videoView skips
            // the removal.
            activity.findViewById<AvVideoView>(R.id.videoView)?.removeDanmakuById(danmakuId)
        }

        private fun onUndoFailed(activity: NewPlayActivity, e: ApiException) {
            ToastUtils2.showShort(activity, "\u64A4\u56DE\u5931\u8D25\uff1A" + e.errorMessage)
        }
    }

    override fun onSuccess(t: Any) {
        activity.runOnUiThread { onUndoSuccess(activity, danmakuId) }
    }

    override fun onError(exception: ApiException) {
        activity.runOnUiThread { onUndoFailed(activity, exception) }
    }
}
