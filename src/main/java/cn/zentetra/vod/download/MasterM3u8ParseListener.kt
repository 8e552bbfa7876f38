/*
 * Handles the parsed master playlist for a movie source. It reports 50 percent, then starts index
 * playlist parsing for the user's selected quality if the master lists it, or otherwise for the
 * manager's fallback quality. If the fallback key has no URL, the listener receives an error and
 * no parsing starts. The quality actually used is passed on with the resolver play session id and
 * request headers.
 */
package cn.zentetra.vod.download

import android.util.Log
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean

/**
 * 电影 master.m3u8 解析回调
 */
internal class MasterM3u8ParseListener(
    private val listener: MovieDownloadManager.DownloadListener,
    private val selectedQuality: String,
    private val manager: MovieDownloadManager,
    private val vod: VodBean,
    private val playFrom: PlayFromBean,
    private val urlIndex: Int,
    private val requestHeaders: Map<String, String>,
    private val resolverPlaySessionId: String?,
) : M3u8Parser.MasterListener {

    override fun onError(errorMsg: String) {
        Log.e("MovieDownloadManager", "master.m3u8解析失败: $errorMsg")
        listener.onError("解析清晰度信息失败: $errorMsg")
    }

    override fun onSuccess(qualityUrls: Map<String, String>) {
        Log.d("MovieDownloadManager", "master.m3u8解析成功，可用清晰度: ${qualityUrls.keys}")
        listener.onProgress(50, "清晰度信息解析完成，正在解析视频片段...")
        // The lookup is exact, so the selection is used only if it matches a map key verbatim.
        val selectedQualityUrl = qualityUrls[selectedQuality]

        if (selectedQualityUrl != null) {
            manager.parseIndexM3U8(
                selectedQualityUrl,
                vod,
                playFrom,
                urlIndex,
                selectedQuality,
                requestHeaders,
                listener,
                resolverPlaySessionId,
            )
            // Returning here keeps the fallback path from starting a second parse.
            return
        }

        // Example: if 1080p is selected but only 480p and 720p are listed, whatever key the
        // fallback returns must exist in the map, or parsing stops with an error.
        val fallbackQuality = manager.selectFallbackQuality(qualityUrls, selectedQuality)
        val fallbackUrl = qualityUrls[fallbackQuality]
        if (fallbackUrl == null) {
            listener.onError("没有可用的清晰度选项")
            return
        }

        Log.w(
            "MovieDownloadManager",
            "选择的清晰度 $selectedQuality 不可用，使用 $fallbackQuality",
        )
        manager.parseIndexM3U8(
            fallbackUrl,
            vod,
            playFrom,
            urlIndex,
            fallbackQuality,
            requestHeaders,
            listener,
            resolverPlaySessionId,
        )
    }
}
