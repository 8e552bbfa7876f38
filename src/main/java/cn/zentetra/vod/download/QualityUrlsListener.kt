/*
 * Adapts master playlist parsing to a quality-list query. Errors pass through with a prefix, and
 * success forwards only the quality names, dropping their URLs.
 */
package cn.zentetra.vod.download

import android.util.Log

internal class QualityUrlsListener(
    private val listener: MovieDownloadManager.QualityListListener,
) : M3u8Parser.MasterListener {

    override fun onError(errorMsg: String) {
        Log.e("MovieDownloadManager", "解析画质失败: $errorMsg")
        listener.onError("解析画质失败: $errorMsg")
    }

    override fun onSuccess(qualityUrls: Map<String, String>) {
        Log.d("MovieDownloadManager", "获取到可用画质: ${qualityUrls.keys}")
        listener.onSuccess(qualityUrls.keys.toList())
    }
}
