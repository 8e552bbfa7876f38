package cn.zentetra.vod.ui.play

/**
 * Told which entry of ResolutionDialog (HD, SD or smooth, by its label) was chosen.
 */
fun interface ResolutionSelectListener {
    fun onResolutionSelected(resolution: String)
}
