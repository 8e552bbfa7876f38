/*
 * Shows the given url as the activity's title and stores it in mTitle.
 */
package cn.zentetra.vod.ui.play

class ApplyPlayUrlAction(private val activity: NewPlayActivity,private val url:String): () -> Unit {
    override fun invoke() {
        activity.setTitle(url)
        activity.mTitle = url
    }
}
