/*
 * Exposes NewPlayActivity.checkFlag as a no-argument Boolean function for callers that expect a
 * lambda.
 */
package cn.zentetra.vod.ui.play

internal class FlagProvider(private val activity: NewPlayActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.checkFlag()
}
