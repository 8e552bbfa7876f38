/*
 * Receives a third-party danmaku list for one request and adds the items still ahead of the
 * playhead to the player. Each instance keeps the requestId it was issued with. onSuccess drops
 * the result if activity.danmakuRequestId has changed since, and the posted add checks again.
 * Items are filtered to non-blank content at or after the current position, then handed to the
 * view through post.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import app.net.callback.ApiCallback
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.ExternalDanmakuDto
import cn.zentetra.vod.bean.ExternalDanmakuResponseDto
import exception.ApiException

class ExternalDanmakuCallback(
    private val requestId: Int,
    private val activity: NewPlayActivity
) : ApiCallback<ExternalDanmakuResponseDto>(false) {
    companion object {
        private fun addDanmakuItems(requestId: Int, activity: NewPlayActivity, items: List<ExternalDanmakuDto>) {
            // Checked again here because the activity's request id can change between the post and
            // its run.
            if (requestId != activity.danmakuRequestId) return
            // A missing videoView skips adding.
            val videoView = activity.findViewById<AvVideoView>(R.id.videoView) ?: return
            items.forEach { item ->
                val content = item.content?.trim() ?: ""

                videoView.addReadOnlyDanmakuAtTime(
                    content,
                    item.fontSizeLevel,
                    item.position,
                    item.color,
                    item.appearAtMillis
                )
            }
        }
    }

    override fun onSuccess(response: ExternalDanmakuResponseDto) {
        if (requestId != activity.danmakuRequestId) return
        // Both flags must be true to add anything; otherwise only a debug line is logged.
        if (!response.isEnabled || !response.isEligible) {

            Log.d(
                activity.TAG,
                "\u7B2C\u4E09\u65B9\u5F39\u5E55\u672A\u542F\u7528\u6216\u5F53\u524D\u64AD\u653E\u9879\u4E0D\u5339\u914D"
            )
            return
        }
        // Negative positions are clamped to 0, so at -1 every item with appearAtMillis >= 0
        // passes.
        val currentPosition = activity.findViewById<AvVideoView>(R.id.videoView).currentPosition.coerceAtLeast(0L)

        val items = response.list ?: emptyList()

        val filtered = ArrayList<ExternalDanmakuDto>()
        // Keeps items with non-blank content scheduled at or after the current position; at 5000
        // ms an item at 4999 is dropped and one at 5000 is kept.
        items.forEach { dto ->
            if (!dto.content.isNullOrBlank() && dto.appearAtMillis >= currentPosition) {
                filtered.add(dto)
            }
        }

        // Posting to the view's queue runs the add on the UI thread, after this method returns.
        activity.findViewById<AvVideoView>(R.id.videoView).post {
            addDanmakuItems(requestId, activity, filtered)
        }

        // Logs the filtered count, the provider code (empty when null) and the start position,
        // before the posted add has run.
        Log.d(
            activity.TAG,
            "\u6210\u529F\u52A0\u8F7D " + filtered.size + " \u6761\u7B2C\u4E09\u65B9\u5F39\u5E55" +
                    "(provider=" + (response.providerCode ?: "") +
                    ", from=" + currentPosition + "ms)"
        )
    }

    override fun onError(exception: ApiException) {

        // Errors are only logged; nothing is shown to the user and nothing is retried.
        Log.w(activity.TAG, "\u52A0\u8F7D\u7B2C\u4E09\u65B9\u5F39\u5E55\u5931\u8D25\uFF1A" + exception.errorMessage)
    }
}
