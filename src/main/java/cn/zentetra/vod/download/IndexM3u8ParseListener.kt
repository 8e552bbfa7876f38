/*
 * Receives the parsed index playlist for a movie source identified by URL index. Failures go to
 * the download listener with a user-facing prefix. On success it reports 75 percent and passes the
 * segments, the captured context and the resolver play session id to the manager so it can create
 * the download task.
 */
package cn.zentetra.vod.download

import android.util.Log
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean

internal class IndexM3u8ParseListener(
    private val listener: MovieDownloadManager.DownloadListener,
    private val manager: MovieDownloadManager,
    private val vod: VodBean,
    private val playFrom: PlayFromBean,
    private val urlIndex: Int,
    private val quality: String,
    private val indexUrl: String,
    private val requestHeaders: Map<String, String>,
    private val resolverPlaySessionId: String?,
) : M3u8Parser.IndexListener {

    override fun onError(errorMsg: String) {
        Log.e("MovieDownloadManager", "index.m3u8解析失败: $errorMsg")
        // The listener sees only the prefixed message, while the raw parser message goes to the
        // log.
        listener.onError("解析视频片段失败: $errorMsg")
    }

    override fun onSuccess(segments: List<M3u8Parser.VideoSegment>) {
        Log.d("MovieDownloadManager", "index.m3u8解析成功，视频片段数量: ${segments.size}")
        listener.onProgress(75, "视频片段解析完成，正在创建下载任务...")
        manager.createDownloadTask(
            vod,
            playFrom,
            urlIndex,
            quality,
            indexUrl,
            requestHeaders,
            segments,
            listener,
            resolverPlaySessionId,
        )
    }
}
