/*
 * Receives the result of parsing an episode's index playlist. A failure goes to the download
 * listener. On success it reports 75 percent progress and passes the segments, with all the
 * episode context captured in the constructor, to the manager so it can create the episode
 * download task.
 */
package cn.zentetra.vod.download

import android.util.Log
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean

internal class EpisodeIndexM3u8ParseListener(
    private val listener: MovieDownloadManager.DownloadListener,
    private val manager: MovieDownloadManager,
    private val vod: VodBean,
    private val playFrom: PlayFromBean,
    private val episodeIndex: Int,
    private val episodeTitle: String,
    private val quality: String,
    private val indexUrl: String,
    private val requestHeaders: Map<String, String>,
    private val resolverPlaySessionId: String?,
) : M3u8Parser.IndexListener {

    override fun onError(errorMsg: String) {
        Log.e("MovieDownloadManager", "剧集index.m3u8解析失败: $errorMsg")
        // Only the prefixed, user-facing message reaches the listener; the raw parser message is
        // logged.
        listener.onError("解析视频片段失败: $errorMsg")
    }

    override fun onSuccess(segments: List<M3u8Parser.VideoSegment>) {
        Log.d("MovieDownloadManager", "剧集index.m3u8解析成功，视频片段数量: ${segments.size}")
        listener.onProgress(75, "视频片段解析完成，正在创建下载任务...")
        manager.createEpisodeDownloadTask(
            vod,
            playFrom,
            episodeIndex,
            episodeTitle,
            quality,
            indexUrl,
            requestHeaders,
            segments,
            listener,
            resolverPlaySessionId,
        )
    }
}
