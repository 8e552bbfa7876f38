package cn.zentetra.vod.ui.play

/**
 * Told which entry of ResolutionDialog (one of the episode's qualities, by its label) was chosen.
 */
fun interface ResolutionSelectListener {
    fun onResolutionSelected(resolution: String)
}
