/*
 * Exposes NewPlayActivity.refresh as a no-argument function for callers that expect a lambda.
 */
package cn.zentetra.vod.ui.play

internal class RefreshAction(private val activity: NewPlayActivity) : () -> Unit {
    override fun invoke() {
        activity.refresh()
    }
}
