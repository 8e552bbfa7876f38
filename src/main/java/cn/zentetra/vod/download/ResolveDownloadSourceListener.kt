/*
 * Receives the parser's resolved real URL for a download target and turns it into a download
 * source. It merges headers, lets the manager swap in a runtime playback for the selected quality,
 * and classifies the resulting URL. Master and index M3U8 sources go to the onResolved callback
 * along with the download play session id. Direct media and unrecognised types end in an error to
 * the listener. State changes are only logged.
 */
package cn.zentetra.vod.download

import android.util.Log
import cn.zentetra.vod.download.MovieDownloadManager.DownloadResourceType
import cn.zentetra.vod.jiexi.EnhancedParser

internal class ResolveDownloadSourceListener(
    private val target: MovieDownloadManager.Target,
    private val fallbackHeaders: Map<String, String>,
    private val playbackHeaders: Map<String, String>,
    private val manager: MovieDownloadManager,
    private val selectedQuality: String,
    private val onResolved: (MovieDownloadManager.ResolvedDownloadSource) -> Unit,
    private val downloadPlaySessionId: String?,
    private val listener: MovieDownloadManager.DownloadListener,
) : EnhancedParser.ParseListener {

    override fun onError(errorMsg: String) {
        Log.e("MovieDownloadManager", "解析下载地址失败: $errorMsg")
        listener.onError("解析URL失败: $errorMsg")
    }

    override fun onStateChanged(state: Int, message: String) {
        Log.d("MovieDownloadManager", "解析下载地址状态: $state - $message")
    }

    override fun onSuccess(realUrl: String, headers: Map<String, String>?) {
        // Later maps win on key clashes: resolver headers override playback headers, which
        // override fallback headers. The resolver's quality list is its own note, not a header.
        val finalHeaders = fallbackHeaders + playbackHeaders + (headers.orEmpty() - EnhancedParser.HEADER_IQTV_QUALITIES)
        // The manager receives the merged headers, not the raw resolver headers.
        val selectedRuntimePlayback = manager.selectRuntimeQuality(
            target,
            finalHeaders,
            selectedQuality,
        )
        // When the manager returns no runtime playback, the parser's URL is used unchanged.
        val effectiveUrl = selectedRuntimePlayback?.url ?: realUrl
        // Runtime playback headers are added last, so they override any merged header with the
        // same key.
        val effectiveHeaders = finalHeaders + selectedRuntimePlayback?.headers.orEmpty()

        Log.d(
            "MovieDownloadManager",
            "解析URL成功，真实地址: $realUrl, selectedRuntime=${selectedRuntimePlayback?.url}, headers=${headers?.keys.orEmpty()}",
        )

        // Classification uses the effective URL, so a runtime swap can change which branch runs
        // below.
        val parsedResourceType = manager.resourceTypeOf(effectiveUrl)
        Log.d(
            "MovieDownloadManager",
            "解析后资源类型: $parsedResourceType, url=$effectiveUrl",
        )

        when (parsedResourceType) {
            DownloadResourceType.MASTER_M3U8,
            DownloadResourceType.INDEX_M3U8,
            -> onResolved(
                MovieDownloadManager.ResolvedDownloadSource(
                    url = effectiveUrl,
                    resourceType = parsedResourceType,
                    headers = effectiveHeaders,
                    resolverPlaySessionId = downloadPlaySessionId,
                ),
            )
            DownloadResourceType.DIRECT_MEDIA -> {
                listener.onError("解析成功，但当前下载仅支持 M3U8 资源，暂不支持该直链类型")
            }
            else -> {
                listener.onError("解析成功，但未识别到可下载的视频资源")
            }
        }
    }
}
