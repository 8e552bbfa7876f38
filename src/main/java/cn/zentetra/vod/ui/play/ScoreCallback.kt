/*
 * Handles a rating reply. On success it updates the rating state, stores a whole-star rating,
 * shows the score detail and submits a ten-point score. On error it shows the trimmed server
 * message, or a default text when that is empty.
 */
package cn.zentetra.vod.ui.play

import app.net.callback.ApiCallback
import cn.zentetra.vod.bean.GetScoreBean
import exception.ApiException
import kotlin.math.roundToInt
import app.session.ContentRatingStore
import app.session.ContentRequests

class ScoreCallback(
    private val fragment: VideoDetailFragment,
    private val rating: Float
) : ApiCallback<GetScoreBean>() {
    override fun onSuccess(data: GetScoreBean) {
        val applicationContext = fragment.hostActivity.applicationContext
        // This is read before setRating, so it tells whether a rating was stored earlier; its
        // negation goes to updateRatingState.
        val hasPreviousRating =
            ContentRatingStore.getRating(applicationContext, fragment.mVodBean.vodId) > 0
        VideoDetailFragment.updateRatingState(fragment, rating, !hasPreviousRating)
        // Example: 3.6 is stored as 4 stars; 0.2 rounds to 0 and is raised to 1.
        ContentRatingStore.setRating(
            fragment.hostActivity,
            fragment.mVodBean.vodId,
            rating.roundToInt().coerceIn(1, 5)
        )
        VideoDetailFragment.showScoreDetail(fragment, data, rating)
        // The stars are doubled onto 1..10: 3.6 gives 7.2, which rounds to 7.
        ContentRequests.submitScore(
            fragment.mVodBean.vodId,
            (rating * 2f).roundToInt().coerceIn(1, 10)
        )
    }

    override fun onError(e: ApiException) {
        VideoDetailFragment.showMessage(fragment, e.message?.trim().orEmpty().ifEmpty { "评分失败，请稍后重试" }, 200L)
    }
}
