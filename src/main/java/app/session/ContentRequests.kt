/*
 * Sends fire-and-forget network calls that log a content rating, log a search keyword, and request
 * content details. Each call is made only when UserSession reports a session. Each method
 * validates its input, builds a JSON service through RetrofitManager, and subscribes on the io
 * scheduler. The result and error handlers are empty, so callers get no feedback and failures stay
 * silent.
 */
package app.session

import api.VodApi
import cn.zentetra.vod.bean.BaseResult
import io.reactivex.schedulers.Schedulers

/**
 * 内容业务请求 — 评分、搜索、内容请求。
 */
object ContentRequests {

    // ========== 提交评分 ==========

    @JvmStatic
    fun submitScore(contentId: Int, score: Int) {
        if (!UserSession.hasSession() || contentId <= 0) return
        // Scores outside 1..10 are pinned to the nearest end: 0 becomes 1, 15 becomes 10.
        val clamped = (score).coerceIn(1, 10)
        // If the service cannot be built, the call is skipped without any error reaching the
        // caller.
        val api = try {
            RetrofitManager.createJsonService(VodApi::class.java)
        } catch (e: Throwable) {
            return
        }
        // With no observeOn, both handlers run on the io thread.
        api.postRatingLog(mapOf("contentId" to contentId, "score" to clamped))
            .subscribeOn(Schedulers.io())
            .subscribe(
                { onScoreSubmitted(it) },
                { e -> onScoreError(e) }
            )
    }

    private fun onScoreSubmitted(result: BaseResult<*>) {
    }

    private fun onScoreError(e: Throwable?) {
        // 网络异常时静默
    }

    // ========== 搜索 ==========

    @JvmStatic
    fun search(keyword: String) {
        // Trimming first means a keyword of only spaces counts as empty and sends nothing;
        // otherwise the trimmed text is what gets logged.
        val trimmed = keyword.trim()
        if (!UserSession.hasSession() || trimmed.isEmpty()) return
        val api = try {
            RetrofitManager.createJsonService(VodApi::class.java)
        } catch (e: Throwable) {
            return
        }
        api.postDailyTaskSearchLog(mapOf("keyword" to trimmed))
            .subscribeOn(Schedulers.io())
            .subscribe(
                { onSearchResult(it) },
                { e -> onSearchError(e) }
            )
    }

    private fun onSearchResult(result: BaseResult<*>) {}
    private fun onSearchError(e: Throwable?) {}

    // ========== 内容请求 ==========

    @JvmStatic
    fun loadContent(contentId: Int) {
        // Ids of zero or below are never requested.
        if (!UserSession.hasSession() || contentId <= 0) return
        val api = try {
            RetrofitManager.createJsonService(VodApi::class.java)
        } catch (e: Throwable) {
            return
        }
        api.getVideoDetail(contentId)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { onContentLoaded(it) },
                { e -> onContentError(e) }
            )
    }

    private fun onContentLoaded(result: BaseResult<*>) {}
    private fun onContentError(e: Throwable?) {}
}
