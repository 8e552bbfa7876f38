package cn.zentetra.vod.ui.play

import app.session.ToastUtils2
import app.net.callback.ApiCallback
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import exception.ApiException

class LikeDanmakuCallback(
    private val activity: NewPlayActivity,
    private val danmakuId: Long
) : ApiCallback<Any>() {
    companion object {
        private fun onLikeSuccess(activity: NewPlayActivity, danmakuId: Long) {
            ToastUtils2.showShort(activity, "点赞成功")

            // Marks the item as liked locally only after the server accepts. This is skipped if
            // videoView is absent.
            activity.findViewById<AvVideoView>(R.id.videoView)?.updateDanmakuLikeState(danmakuId, true)
        }

        private fun onLikeFailed(activity: NewPlayActivity, e: ApiException) {
            ToastUtils2.showShort(activity, "操作失败：" + e.errorMessage)
        }
    }

    /**
     * Move to the UI thread before showing the toast or touching the danmaku view.
     */
    override fun onSuccess(t: Any) {
        activity.runOnUiThread { onLikeSuccess(activity, danmakuId) }
    }

    override fun onError(exception: ApiException) {
        activity.runOnUiThread { onLikeFailed(activity, exception) }
    }
}
