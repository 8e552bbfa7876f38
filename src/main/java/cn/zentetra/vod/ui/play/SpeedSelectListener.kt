package cn.zentetra.vod.ui.play

/**
 * Told which speed PlaybackSpeedDialog chose, as its label: "1.25X", or "0.80X" for a custom one.
 */
fun interface SpeedSelectListener {
    fun onSpeedSelected(speedText: String)
}
