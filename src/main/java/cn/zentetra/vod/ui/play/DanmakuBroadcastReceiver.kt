/*
 * Receives danmaku broadcasts and forwards their four string extras to the constructor callback.
 * Only intents whose action equals ACTION_DANMAKU_SEND are handled, and missing style extras fall
 * back to fixed defaults.
 */
package cn.zentetra.vod.ui.play

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DanmakuBroadcastReceiver(
    private val callback: (content: String, fontSize: String, position: String, color: String) -> Unit
) : BroadcastReceiver() {

    companion object {
        /**
         * A sender's intent action must equal this string exactly, or onReceive ignores the
         * broadcast.
         */
        const val ACTION_DANMAKU_SEND = "cn.zentetra.vod.ACTION_DANMAKU_SEND"
        const val EXTRA_CONTENT = "danmaku_content"
        const val EXTRA_FONT_SIZE = "danmaku_font_size"
        const val EXTRA_POSITION = "danmaku_position"
        const val EXTRA_COLOR = "danmaku_color"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_DANMAKU_SEND) {
            val content = intent.getStringExtra(EXTRA_CONTENT) ?: ""
            val fontSize = intent.getStringExtra(EXTRA_FONT_SIZE) ?: "default"
            val position = intent.getStringExtra(EXTRA_POSITION) ?: "roll"
            val color = intent.getStringExtra(EXTRA_COLOR) ?: "white"
            // An absent or empty content extra sends nothing, so style extras alone never trigger
            // the callback.
            if (content.isNotEmpty()) {
                callback.invoke(content, fontSize, position, color)
            }
        }
    }
}
