/*
 * Sets the activity title only from non-empty text; an empty text leaves the shown title as it is
 * and sets mTitle to null.
 */
package cn.zentetra.vod.ui.play

class ClearTitleAction(private val text:String,private val activity:NewPlayActivity): () -> Unit {
        override fun invoke() {
            // 更新视频标题
            if (text.isNotEmpty()) {
                activity.setTitle(text)
            }

            activity.mTitle = if (text.isNotEmpty()) text else null
        }
    }
