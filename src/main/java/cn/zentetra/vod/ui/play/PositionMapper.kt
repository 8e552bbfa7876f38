/*
 * Exposes NewPlayActivity.mapPosition as an (Int) -> Int function that takes a display position.
 */
package cn.zentetra.vod.ui.play

internal class PositionMapper(private val activity: NewPlayActivity) : (Int) -> Int {
    override fun invoke(displayPosition: Int): Int = activity.mapPosition(displayPosition)
}
