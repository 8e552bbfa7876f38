package cn.zentetra.vod.ui.play

import app.session.ToastUtils2
import app.net.callback.ApiCallback
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import exception.ApiException

class LikeDanmakuCallback(
    private val activity: NewPlayActivity,
    private val danmakuId: Long,
    /** The state asked for: the same call likes and takes a like back. */
    private val liked: Boolean
) : ApiCallback<Any>() {
    companion object {
        private fun onLikeSuccess(activity: NewPlayActivity, danmakuId: Long, liked: Boolean) {
            ToastUtils2.showShort(activity, if (liked) "点赞成功" else "已取消点赞")

            // Marks the item locally only after the server accepts. This is skipped if
            // videoView is absent.
            activity.findViewById<AvVideoView>(R.id.videoView)?.updateDanmakuLikeState(danmakuId, liked)
        }

        private fun onLikeFailed(activity: NewPlayActivity, e: ApiException) {
            ToastUtils2.showShort(activity, "操作失败：" + e.errorMessage)
        }
    }

    /**
     * Move to the UI thread before showing the toast or touching the danmaku view.
     */
    override fun onSuccess(t: Any) {
        activity.runOnUiThread { onLikeSuccess(activity, danmakuId, liked) }
    }

    override fun onError(exception: ApiException) {
        activity.runOnUiThread { onLikeFailed(activity, exception) }
    }
}
