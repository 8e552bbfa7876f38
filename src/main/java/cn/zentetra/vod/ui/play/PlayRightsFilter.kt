package cn.zentetra.vod.ui.play

import app.session.UserSession
import app.vod.rights.VodRightsUtils
import app.vod.rights.VodRightsUtils.DenyReason
import cn.zentetra.av.play.AvVideoView.ResolutionFilter

/**
 * The player's quality gate for the playing episode: whether the signed-in member may watch a
 * quality (by its name in the player's list), why not, and the coins a pay-per-view one costs.
 */
class PlayRightsFilter(private val activity: NewPlayActivity) : ResolutionFilter {

    private fun rights(resolution: String) = VodRightsUtils.buildQualityRights(activity.mVodBean,
        activity.currentEpisodes().getOrNull(activity.urlIndex)?.qualities?.firstOrNull { it.name == resolution })

    private fun denyReason(resolution: String) = VodRightsUtils.getDenyReason(rights(resolution),
        UserSession.getMemberGroupId(), UserSession.hasSession(), activity.isPurchased())

    /** Qualities are all listed: one the member may not watch shows its prompt when picked. */
    override fun filter(resolutions: LinkedHashMap<String, String>): LinkedHashMap<String, String> = resolutions

    override fun isResolutionAllowed(resolution: String): Boolean = denyReason(resolution) == DenyReason.NONE

    override fun getResolutionBlockReason(resolution: String): Int = when (denyReason(resolution)) {
        DenyReason.NONE -> ResolutionFilter.BLOCK_NONE
        DenyReason.NEED_LOGIN -> ResolutionFilter.BLOCK_LOGIN
        DenyReason.NEED_PPV -> ResolutionFilter.BLOCK_PPV
        else -> ResolutionFilter.BLOCK_VIP
    }

    override fun getResolutionPpvCoins(resolution: String): Int = rights(resolution).price()
}
