/*
 * Handles the parsed master playlist for an episode download by choosing a quality and asking the
 * manager to parse that quality's index playlist with the episode context. The user's selected
 * quality is used when it is a key in the map. Otherwise the manager's fallback choice is used. If
 * that key also has no URL, the listener gets an error and nothing further runs.
 */
package cn.zentetra.vod.download

import android.util.Log
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean

internal class EpisodeMasterM3u8ParseListener(
    private val listener: MovieDownloadManager.DownloadListener,
    private val selectedQuality: String,
    private val manager: MovieDownloadManager,
    private val vod: VodBean,
    private val playFrom: PlayFromBean,
    private val episodeIndex: Int,
    private val episodeTitle: String,
    private val requestHeaders: Map<String, String>,
) : M3u8Parser.MasterListener {

    override fun onError(errorMsg: String) {
        Log.e("MovieDownloadManager", "剧集master.m3u8解析失败: $errorMsg")
        listener.onError("解析清晰度信息失败: $errorMsg")
    }

    override fun onSuccess(qualityUrls: Map<String, String>) {
        Log.d("MovieDownloadManager", "剧集master.m3u8解析成功，可用清晰度: ${qualityUrls.keys}")
        listener.onProgress(50, "清晰度信息解析完成，正在解析视频片段...")

        // Example: with available keys 720p and 1080p, selecting 1080p uses it directly; selecting
        // 4K defers to the manager's fallback pick, which must itself be a key present in the map.
        val actualQuality = when {
            qualityUrls[selectedQuality] != null -> selectedQuality
            else -> {
                val fallbackQuality = manager.selectFallbackQuality(qualityUrls, selectedQuality)
                if (qualityUrls[fallbackQuality] == null) {
                    listener.onError("没有可用的清晰度选项")
                    return
                }
                Log.w(
                    "MovieDownloadManager",
                    "选择的清晰度 $selectedQuality 不可用，使用 $fallbackQuality",
                )
                fallbackQuality
            }
        }

        val selectedUrl = qualityUrls[actualQuality]
        if (selectedUrl == null) {
            listener.onError("未找到清晰度: $actualQuality")
            return
        }

        Log.d("MovieDownloadManager", "选择清晰度: $actualQuality -> $selectedUrl")
        Log.d("MovieDownloadManager", "用户选择的清晰度: $selectedQuality, 实际使用的清晰度: $actualQuality")

        // The quality actually chosen, not the user's selection, is passed on. Unlike the movie
        // path, no resolver play session id is forwarded here.
        manager.parseIndexM3U8ForEpisode(
            selectedUrl,
            vod,
            playFrom,
            episodeIndex,
            episodeTitle,
            actualQuality,
            requestHeaders,
            listener,
        )
    }
}
