/*
 * Exposes NewPlayActivity.mapIndex as an (Int) -> Int function and returns the activity's result.
 */
package cn.zentetra.vod.ui.play

internal class IndexMapper(private val activity: NewPlayActivity) : (Int) -> Int {
    override fun invoke(rawIndex: Int): Int = activity.mapIndex(rawIndex)
}
