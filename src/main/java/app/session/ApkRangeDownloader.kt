/*
 * Downloads a file over HTTP into a ".part" file beside the destination, then moves it into place.
 * download first probes the server with a one-byte Range request, falling back to HEAD, to learn
 * the total length and whether byte ranges are accepted. Files of at least 1 MiB with a known
 * length and range support are split into chunks fetched concurrently into a preallocated file;
 * other files are streamed in one request. A shared flag set by cancel is polled throughout and
 * raised as InterruptedException, and any exception deletes the partial file.
 */
package app.session

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Range 分片下载器（多线程）。
 *
 * <ul>
 *   <li>探测：{@code Range: bytes=0-0} 获取 Content-Range 总长度</li>
 *   <li>大文件：并发多线程下载各分片，写入同一文件不同区间</li>
 *   <li>小文件 / 无 Range：单线程流式下载</li>
 * </ul>
 */
class ApkRangeDownloader(
    private val userAgent: String = DEFAULT_USER_AGENT,
) {
    /**
     * Zero call, read and write timeouts remove those limits, so a long transfer is bounded only
     * by the 30-second connect timeout.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .dispatcher(
            Dispatcher().apply {
                maxRequests = 64
                maxRequestsPerHost = 16
            }
        )
        .build()

    /**
     * Shared by every download on this instance and cleared when download starts, so cancel only
     * affects a download already under way.
     */
    private val cancelled = AtomicBoolean(false)

    /**
     * percent stays within 0..100; in single-stream mode total is -1 and percent 0 when the length
     * is unknown.
     */
    data class Progress(
        val downloaded: Long,
        val total: Long,
        val percent: Int,
    )

    /**
     * Only sets the flag; loops notice it at their next check, and the finally blocks then cancel
     * their in-flight calls.
     */
    fun cancel() {
        cancelled.set(true)
    }

    /**
     * 下载 APK 到临时文件，完成后移动至 [dest]（覆盖已存在文件）。
     */
    suspend fun download(
        url: String,
        dest: File,
        onProgress: (Progress) -> Unit = {},
    ) {
        cancelled.set(false)
        dest.parentFile?.mkdirs()
        val tmp = File("${dest.absolutePath}.part")
        // Both files are deleted up front, so a failed download leaves neither an old dest nor a
        // stale part file.
        if (tmp.exists()) tmp.delete()
        if (dest.exists()) dest.delete()

        try {
            val probe = probe(url)
            if (isCancelled()) throw InterruptedException("下载已取消")

            // For example, a 10 MiB file with range support goes parallel, while a 500 KB file or
            // a server without ranges is streamed singly.
            if (probe.totalBytes > 0 && probe.acceptRanges && probe.totalBytes >= PARALLEL_THRESHOLD) {
                downloadParallel(url, tmp, probe.totalBytes, onProgress)
            } else {
                downloadSingle(url, tmp, probe.totalBytes, onProgress)
            }

            if (isCancelled()) throw InterruptedException("下载已取消")
            // renameTo can fail, for instance across file systems, so the bytes are copied and the
            // temporary file removed instead.
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            // Cleanup runs for every failure, including cancellation, before the same exception
            // reaches the caller.
            tmp.delete()
            throw e
        }
    }

    private data class Probe(
        val totalBytes: Long,
        val acceptRanges: Boolean,
    )

    private fun probe(url: String): Probe {
        if (isCancelled()) throw InterruptedException("下载已取消")
        val req = client.newCall(
            buildRequest(url)
                .header("Range", "bytes=0-0")
                .build()
        )
        req.execute().use { resp ->
            if (isCancelled()) throw InterruptedException("下载已取消")
            // A 206 reply to bytes=0-0 carries the full size after the slash in Content-Range; its
            // Content-Length is the one-byte part, which the check for values above 1 rejects.
            if (resp.code == 206) {
                val total = parseTotalFromRange(resp.header("Content-Range"))
                    ?: resp.header("Content-Length")?.toLongOrNull()?.takeIf { it > 1 }
                    ?: -1L
                resp.body?.close()
                if (total > 0) return Probe(total, acceptRanges = true)
            }
            // A 200 reply means Range was ignored; the body is closed unread, and only the
            // Accept-Ranges header decides whether ranges are used.
            if (resp.isSuccessful) {
                val len = resp.body?.contentLength() ?: -1L
                resp.body?.close()
                val accept = resp.header("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true
                return Probe(len, acceptRanges = accept)
            }
        }
        // 回退 HEAD
        client.newCall(buildRequest(url).head().build()).execute().use { resp ->
            if (isCancelled()) throw InterruptedException("下载已取消")
            // An unsuccessful HEAD yields an unknown length, which sends download down the
            // single-stream path.
            if (!resp.isSuccessful) return Probe(-1L, acceptRanges = false)
            val len = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            val accept = resp.header("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true
            return Probe(len, acceptRanges = accept)
        }
    }

    private suspend fun downloadParallel(
        url: String,
        dest: File,
        total: Long,
        onProgress: (Progress) -> Unit,
    ) = coroutineScope {
        // Example: 20 MiB gives 10 by size, capped to 6 chunks of total/6 bytes each, with the
        // last chunk taking any remainder.
        val chunks = chunkCount(total)
        val chunkSize = total / chunks
        // Preallocating the full length lets each chunk seek to its own region and write without
        // waiting for earlier chunks.
        RandomAccessFile(dest, "rw").use { it.setLength(total) }

        val downloaded = AtomicLong(0)
        // Read and written only by report, which runs in this scope's coroutine and never inside
        // the IO tasks.
        var lastPercent = -1
        fun report(force: Boolean) {
            val cur = minOf(downloaded.get(), total)
            val pct = (cur * 100 / total).toInt().coerceIn(0, 100)
            if (!force && pct == lastPercent) return
            lastPercent = pct
            onProgress(Progress(downloaded = cur, total = total, percent = pct))
        }

        report(force = true)

        val jobs = (0 until chunks).map { idx ->
            async(Dispatchers.IO) {
                if (isCancelled()) throw InterruptedException("下载已取消")
                val start = idx * chunkSize
                // Example: total 10 000 003 over 6 chunks gives chunkSize 1 666 667, so the last
                // chunk spans 8 333 335 to 10 000 002.
                val end = if (idx == chunks - 1) total - 1 else start + chunkSize - 1
                downloadRange(url, dest, start, end) { delta ->
                    downloaded.addAndGet(delta.toLong())
                }
            }
        }

        // A failing chunk cancels this scope, so the loop leaves through the cancelled delay and
        // coroutineScope rethrows that chunk's exception; otherwise awaitAll below returns once
        // every chunk has finished.
        while (jobs.any { it.isActive }) {
            if (isCancelled()) throw InterruptedException("下载已取消")
            report(force = false)
            delay(PROGRESS_INTERVAL_MS)
        }
        jobs.awaitAll()
        report(force = true)
    }

    private fun downloadRange(
        url: String,
        dest: File,
        start: Long,
        end: Long,
        onBytes: (Int) -> Unit,
    ) {
        if (isCancelled()) throw InterruptedException("下载已取消")
        val req = buildRequest(url)
            .header("Range", "bytes=$start-$end")
            .build()
        val call = client.newCall(req)
        try {
            call.execute().use { resp ->
                if (isCancelled()) throw InterruptedException("下载已取消")
                // A plain 200 is accepted only for the chunk at offset 0, because a full body then
                // starts at the right position and the read stops after end-start+1 bytes.
                if (resp.code != 206 && !(resp.code == 200 && start == 0L)) {
                    throw IllegalStateException("分片下载失败 (${resp.code}) range=$start-$end")
                }
                val body = resp.body ?: throw IllegalStateException("分片内容为空")
                // Each chunk opens its own RandomAccessFile, so concurrent writers do not share a
                // file pointer.
                RandomAccessFile(dest, "rw").use { raf ->
                    raf.seek(start)
                    body.byteStream().use { input ->
                        val buf = ByteArray(COPY_BUFFER_SIZE)
                        var remaining = end - start + 1
                        while (remaining > 0) {
                            if (isCancelled()) throw InterruptedException("下载已取消")
                            val toRead = minOf(buf.size.toLong(), remaining).toInt()
                            val n = input.read(buf, 0, toRead)
                            // An early end of stream leaves remaining above zero, which the check
                            // below turns into an error.
                            if (n < 0) break
                            raf.write(buf, 0, n)
                            remaining -= n.toLong()
                            onBytes(n)
                        }
                        if (remaining > 0) {
                            throw IllegalStateException("分片不完整 range=$start-$end remain=$remaining")
                        }
                    }
                }
            }
        } finally {
            // Cancelling after use aborts the connection when an exception left the body unread;
            // after a completed read it has no further effect.
            call.cancel()
        }
    }

    private suspend fun downloadSingle(
        url: String,
        dest: File,
        knownTotal: Long,
        onProgress: (Progress) -> Unit,
    ) {
        if (isCancelled()) throw InterruptedException("下载已取消")
        val req = buildRequest(url).build()
        val call = client.newCall(req)
        try {
            val resp = call.execute()

            resp.use {
                if (isCancelled()) throw InterruptedException("下载已取消")
                if (!it.isSuccessful) throw IllegalStateException("下载失败 (${it.code})")
                val body = it.body ?: throw IllegalStateException("下载内容为空")
                // The probe may report -1; the body's Content-Length is tried next, and if that is
                // also unknown, total stays -1.
                var total = knownTotal
                if (total <= 0) {
                    total = body.contentLength().takeIf { n -> n > 0 } ?: -1L
                }
                var downloaded = 0L
                var lastPercent = -1
                var lastReportAt = 0L
                fun report(force: Boolean) {
                    val pct = if (total > 0) {
                        (downloaded * 100 / total).toInt().coerceIn(0, 100)
                    } else {
                        0
                    }
                    val now = System.currentTimeMillis()
                    // A report goes out when percent changes or 200 ms have passed since the last
                    // one; forced calls always report.
                    if (!force && pct == lastPercent && now - lastReportAt < PROGRESS_INTERVAL_MS) return
                    lastPercent = pct
                    lastReportAt = now
                    onProgress(Progress(downloaded = downloaded, total = total, percent = pct))
                }
                report(true)
                BufferedOutputStream(FileOutputStream(dest), COPY_BUFFER_SIZE).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(COPY_BUFFER_SIZE)
                        while (true) {
                            // Coroutine cancellation is checked between reads, alongside the
                            // instance's cancel flag.
                            currentCoroutineContext().ensureActive()
                            if (isCancelled()) throw InterruptedException("下载已取消")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            downloaded += n.toLong()
                            report(false)
                        }
                        out.flush()
                    }
                }
                report(true)
            }
        } finally {
            call.cancel()
        }
    }

    private fun isCancelled(): Boolean = cancelled.get()

    /**
     * Two MiB per chunk, clamped to 2..6: 1.5 MiB gives 2, 5 MiB gives 2, 100 MiB gives 6.
     */
    private fun chunkCount(total: Long): Int {
        val byMb = (total / (2L * 1024 * 1024)).toInt().coerceAtLeast(2)
        return byMb.coerceAtMost(MAX_PARTS)
    }

    /**
     * Identity encoding keeps byte counts and Range offsets in raw file bytes rather than
     * compressed transfer bytes.
     */
    private fun buildRequest(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
            .header("Connection", "keep-alive")

    companion object {
        const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/120.0.0.0 Mobile Safari/537.36"
        private const val COPY_BUFFER_SIZE = 256 * 1024
        private const val PARALLEL_THRESHOLD = 1024L * 1024 // 1MB 起开启多线程
        private const val PROGRESS_INTERVAL_MS = 200L
        private const val MAX_PARTS = 6

        // Takes the text after the last slash, e.g. "bytes 0-0/1048576" gives 1048576; "*", a
        // missing slash or a non-positive value gives null.
        private fun parseTotalFromRange(header: String?): Long? {
            if (header.isNullOrBlank()) return null
            val slash = header.substringAfterLast('/', "").trim()
            return slash.toLongOrNull()?.takeIf { it > 0 }
        }
    }
}
