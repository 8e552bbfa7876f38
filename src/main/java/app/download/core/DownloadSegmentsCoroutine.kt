/*
 * Downloads all segments of a parsed playlist into outputDir/segments, launching coroutines on the
 * given scope in batches and waiting for each batch before starting the next. An init segment,
 * when info.initMapUri is set, is fetched first, and its failure is only logged. Each finished or
 * already-present segment bumps an atomic counter. Then, under a mutex, the shared time and byte
 * counters are updated and progressCallback receives the fraction done and a bytes-per-second
 * speed.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.M3U8Info
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 协程版本的分段下载实现
 */
internal suspend fun DownloadSegmentsCoroutine(
    scope: CoroutineScope,
    info: M3U8Info,
    downloader: M3U8Downloader,
    outputDir: File,
    progressCallback: suspend (Float, Long) -> Unit
) {
    val segments = info.segments
    val totalSegments = segments.size

    Log.d("M3U8Downloader", "开始下载视频片段: 总数=$totalSegments")

    // An empty list returns before the init segment, the directory or any progress callback.
    if (totalSegments == 0) {
        Log.w("M3U8Downloader", "没有找到视频片段")
        return
    }

    // 检查并下载初始化段
    if (info.initMapUri != null) {
        // Failure here is not fatal: the segments are still attempted.
        try {
            downloader.downloadInitSegment(info, outputDir)
        } catch (e: Exception) {
            Log.e("M3U8Downloader", "下载初始化段失败，继续尝试下载片段: ${e.message}")
        }
    }


    // 跟踪已完成的片段
    val completedSegments = AtomicInteger(0)
    // These two vars are shared by all launched coroutines and are only read and written inside
    // segmentDownloadMutex.
    var lastUpdateTime = System.currentTimeMillis()
    var lastDownloadedBytes = 0L
    val segmentDownloadMutex = Mutex()

    // 创建输出目录
    val segmentsDir = File(outputDir, "segments")
    if (!segmentsDir.exists()) {
        segmentsDir.mkdirs()
    }

    // 确定并发下载数量
    val concurrency = minOf(3, Runtime.getRuntime().availableProcessors()).coerceAtLeast(1)
    Log.d("M3U8Downloader", "使用并发下载数: $concurrency")

    // 分批下载片段，限制并发
    val chunks = segments.chunked(concurrency)

    // With concurrency 3, ten segments become batches of 3, 3, 3 and 1; a batch starts only after
    // the slowest segment of the previous batch finishes.
    for (chunk in chunks) {
        Log.d("M3U8Downloader", "开始下载下一批片段: ${chunk.size}个")

        val jobs = chunk.map { segment ->
            scope.launch {
                try {
                    // A non-empty file from an earlier run counts as done without downloading; an
                    // empty file is downloaded again.
                    val segmentFile = File(segmentsDir, segment.getLocalFilename())

                    // 跳过已下载的片段
                    if (segmentFile.exists() && segmentFile.length() > 0) {
                        completedSegments.incrementAndGet()
                        // The byte total sums fileSize over the whole list, not just completed
                        // segments, counting null as 0, so speed is the change in that total since
                        // the last update.
                        segmentDownloadMutex.withLock {
                            // 更新已下载字节
                            val downloadedBytes = segments.sumOf { it.fileSize ?: 0L }

                            // 计算下载速度
                            val currentTime = System.currentTimeMillis()
                            val timeElapsed = (currentTime - lastUpdateTime) / 1000.0

                            // Example: 2,000,000 more bytes over 0.5 s gives 4,000,000; two
                            // updates in the same millisecond report 0.
                            val speed = if (timeElapsed > 0) {
                                ((downloadedBytes - lastDownloadedBytes) / timeElapsed).toLong()
                            } else {
                                0L
                            }

                            // 更新进度和时间
                            lastUpdateTime = currentTime
                            lastDownloadedBytes = downloadedBytes

                            // 计算进度
                            val progress = completedSegments.get().toFloat() / totalSegments.toFloat()

                            // 通知进度
                            progressCallback(progress, speed)
                        }
                        // Ends only this segment's coroutine, skipping the download below.
                        return@launch
                    }

                    // 下载单个片段
                    downloader.downloadSegment(segment, segmentsDir)

                    // 更新进度
                    segmentDownloadMutex.withLock {
                        completedSegments.incrementAndGet()
                        // 更新已下载字节
                        val downloadedBytes = segments.sumOf { it.fileSize ?: 0L }

                        // 计算下载速度
                        val currentTime = System.currentTimeMillis()
                        val timeElapsed = (currentTime - lastUpdateTime) / 1000.0

                        val speed = if (timeElapsed > 0) {
                            ((downloadedBytes - lastDownloadedBytes) / timeElapsed).toLong()
                        } else {
                            0L
                        }

                        // 更新进度和时间
                        lastUpdateTime = currentTime
                        lastDownloadedBytes = downloadedBytes

                        // 计算进度，转换为Float
                        val progress = completedSegments.get().toFloat() / totalSegments.toFloat()

                        // 通知进度
                        progressCallback(progress, speed)
                    }
                } catch (e: Exception) {
                    Log.e("M3U8Downloader", "下载片段失败: ${segment.uri}, ${e.message}", e)
                    throw e
                }
            }
        }

        // 等待该批次所有片段下载完成
        try {
            jobs.joinAll()
        } catch (e: Exception) {
            Log.e("M3U8Downloader", "批量下载片段失败: ${e.message}", e)
            throw e
        }
    }

    // 所有片段下载完成
    val totalDownloadedBytes = segments.sumOf { it.fileSize ?: 0L }
    Log.d("M3U8Downloader", "所有片段下载完成: 总大小=${downloader.formatSize(totalDownloadedBytes)}")
}
