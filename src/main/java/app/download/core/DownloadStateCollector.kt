/*
 * Serves as the collector for a flow of parsed playlists, and each emitted M3U8Info drives one
 * whole download. It sets the task directory and the fixed name index.m3u8 on the value, then
 * checks space, downloads segments with progress sent through ProgressReporter, saves the local
 * playlist, and runs the downloader's per-task step. Results reach the consumer only through the
 * send channel, as NoSpace or Completed.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.download.model.M3U8Info
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

class DownloadStateCollector(
    private val dir: File,
    private val downloader: M3U8Downloader,
    private val channel: SendChannel<DownloadState>,
    private val task: DownloadTask
) : FlowCollector<M3U8Info> {
    override suspend fun emit(value: M3U8Info) {
        // 设置文件路径信息
        value.dirPath = dir.absolutePath
        value.fileName = "index.m3u8"
        Log.d("M3U8Downloader", "M3U8解析完成: 标题=${value.title}, 片段数=${value.segments.size}")

        // 检查存储空间
        if (!downloader.hasEnoughSpaceFor(value)) {
            Log.e("M3U8Downloader", "存储空间不足，取消下载")
            channel.send(DownloadState.NoSpace)
            // Returning here skips every download step, so NoSpace is the only state sent for this
            // value.
            return
        }

        // 下载所有分片
        val reporter = ProgressReporter(downloader, channel)
        // Each progress callback from the segment download suspends on channel.send, so a slow
        // consumer slows the download loop.
        downloader.downloadAllSegments(value, dir, reporter::emitProgress)

        // 生成本地M3U8文件
        Log.d("M3U8Downloader", "生成本地M3U8文件")
        downloader.saveM3U8Info(value, dir)

        // 处理下载完成后的操作
        Log.d("M3U8Downloader", "处理下载完成后的操作")
        downloader.downloadTaskSegments(task, value, dir)

        // 发送下载完成状态
        val m3u8File = File(dir, "index.m3u8")
        Log.d("M3U8Downloader", "M3U8下载完成: ${task.url}, 文件路径: ${m3u8File.absolutePath}")
        channel.send(DownloadState.Completed(m3u8File.absolutePath))
    }
}
