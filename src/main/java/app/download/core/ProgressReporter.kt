/*
 * Turns each segment-download progress callback into a debug log line, showing progress as a
 * percentage and the formatted speed, and sends a matching Downloading state.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.DownloadState
import kotlinx.coroutines.channels.SendChannel

class ProgressReporter(private val downloader: M3U8Downloader, private val channel: SendChannel<DownloadState>) {
    suspend fun emitProgress(progress: Float, bytes: Long) {
        val p = String.format("%.2f", progress * 100)
        Log.d("M3U8Downloader", "下载进度: $p%, 速度: ${downloader.formatSpeedFor(bytes)}")

        channel.send(DownloadState.Downloading(progress, bytes))
    }
}
