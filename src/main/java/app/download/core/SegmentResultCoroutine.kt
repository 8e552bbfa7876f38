/*
 * Completes one segment and then reports overall progress. A non-empty segment file that already
 * exists counts as done. Otherwise the segment is fetched into a ".part" sibling and renamed on
 * success, so the final name appears only after a full download. After that the shared completed
 * counter is bumped. Under the shared mutex, the code then sums fileSize over every segment, works
 * out the speed since the last report from lastTimeRef and downloadedRef, and passes both figures
 * to progressCallback.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.M3U8Info
import cn.zentetra.vod.download.model.M3U8Segment
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 单个分片的下载与进度汇报协程体。
 */
private class SegmentResultCoroutine(
    private val segmentsDir: File,
    private val segment: M3U8Segment,
    private val downloader: M3U8Downloader,
    private val info: M3U8Info,
    private val completed: AtomicInteger,
    private val mutex: Mutex,
    private val lastTimeRef: Ref.LongRef,
    private val segments: List<M3U8Segment>,
    private val downloadedRef: Ref.LongRef,
    private val total: Int,
    private val progressCallback: suspend (Float, Long) -> Unit
) {
    suspend operator fun invoke() {
        try {

            val segmentFile = File(segmentsDir, segment.localFileName)
            if (segmentFile.exists() && segmentFile.length() > 0) {
                Log.d("M3U8Downloader", "分片已存在: ${segment.index}, 大小: ${segmentFile.length()} 字节")
                segment.fileSize = segmentFile.length()
            } else {
                Log.d("M3U8Downloader", "下载分片: ${segment.index}, URL: ${segment.url}")
                val fullUrl = segment.getFullUrl(info.basePath)
                // A leftover ".part" from an interrupted run keeps a separate name, so the
                // existence check above never takes it for a finished segment.
                val partFile = File(segmentsDir, segment.localFileName + ".part")
                val size = downloader.downloadSegment(fullUrl, partFile)
                if (!partFile.renameTo(segmentFile)) {
                    throw java.io.IOException("重命名分片文件失败: ${segmentFile.path}")
                }
                segment.fileSize = size
            }

            // The atomic increment gives each concurrent segment a distinct count. This captured
            // value, not a later read, drives the progress figure.
            val currentCompleted = completed.incrementAndGet()

            mutex.withLock {
                val currentTime = System.currentTimeMillis()
                // Clamping the interval to at least 1 ms avoids dividing by zero when two reports
                // land in the same millisecond.
                val interval = max(1L, currentTime - lastTimeRef.element)
                var totalDownloaded: Long = 0
                // Segments not finished yet have a null fileSize and add nothing to the total.
                for (s in segments) {
                    if (s.fileSize != null) totalDownloaded += s.fileSize!!
                }
                val bytesDiff = totalDownloaded - downloadedRef.element
                // For example, 512000 new bytes over 250 ms gives 2048000 bytes per second.
                val speed = (bytesDiff * 1000) / interval
                lastTimeRef.element = currentTime
                downloadedRef.element = totalDownloaded

                // Progress counts finished segments, not bytes. For example, 3 of 12 gives 0.25,
                // logged as "25.00".
                val progress = currentCompleted.toFloat() / total
                val progressString = String.format("%.2f", progress * 100)
                Log.d(
                    "M3U8Downloader",
                    "下载进度: $progressString%, 已完成: $currentCompleted/$total, 已下载: ${downloader.formatSizeFor(totalDownloaded)}, 速度: ${downloader.formatSpeedFor(speed)}")
                progressCallback(progress, speed)
            }

        } catch (e: Exception) {
            // The exception is rethrown after logging so the caller still sees this segment fail.
            Log.e("M3U8Downloader", "下载分片失败: ${segment.url}", e)
            throw e
        }
    }
}
