/*
 * Produces small seek-bar preview frames off the main thread and hands them to a Callback.
 * requestFrame answers from the in-memory LruCache at once. Otherwise it launches loadFrame on the
 * shared IO scope, which tries the JPEG on disk, then a short failure cooldown, then decodeFrame.
 * Successful frames go to both caches, and failures record a timestamp in failedKeys. decodeFrame
 * sends HLS playlists through findSegment and fetch, hands http URLs to MediaMetadataRetriever
 * with headers, and opens anything else as a local path. Requests made after release launch into a
 * cancelled scope and do not run.
 */
package cn.zentetra.av.play.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Thumbnails for the seek bar: the frame near a position of the playing URL, in buckets of
 * BUCKET_MS, kept in memory and on disk per URL. HLS playlists are read for the segment that holds
 * the position; a segment wrapped in an image shell is unwrapped by [DisguisedSegmentExtractor].
 */
class SeekPreviewFrameExtractor(context: Context) {

    /**
     * Answers reached through loadFrame arrive on the main thread, but a memory-cache hit in
     * requestFrame calls onFrameReady on the caller's own thread.
     */
    interface Callback {
        fun onFrameReady(positionMs: Long, frame: Bitmap)
        fun onFrameFailed(positionMs: Long)
    }

    private val cacheDir = File(context.applicationContext.cacheDir, "seek_preview")
    private val memCache = LruCache<String, Bitmap>(MEM_CACHE_SIZE)
    /**
     * Maps a cache key to the elapsedRealtime of its last failed decode. Entries are only
     * overwritten, never removed.
     */
    private val failedKeys = ConcurrentHashMap<String, Long>()
    /**
     * The SupervisorJob keeps one load's exception from cancelling the other loads in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Asks for the frame near targetMs; the answer comes through callback on the main thread. */
    fun requestFrame(url: String, headers: Map<String, String>?, targetMs: Long, callback: Callback) {
        // The hex hash names the per-URL disk folder. For example, targetMs 25_300 gives bucket 2,
        // so every position from 20_000 to 29_999 shares a key and a frame.
        val sessionKey = Integer.toHexString(url.hashCode())
        val bucket = targetMs / BUCKET_MS
        val key = "$sessionKey:$bucket"
        val cached = memCache.get(key)
        if (cached != null) {
            callback.onFrameReady(targetMs, cached)
            return
        }
        scope.launch {
            // The bucket start is passed as the position, so loadFrame decodes at 20_000 for
            // bucket 2 and reports 20_000, not the requested targetMs, to the callback.
            loadFrame(sessionKey, bucket, key, url, headers ?: emptyMap(), bucket * BUCKET_MS, callback)
        }
    }

    /** Stops pending loads and empties the memory cache. */
    fun release() {
        scope.cancel()
        memCache.evictAll()
    }

    private fun diskFile(sessionKey: String, bucket: Long) = File(File(cacheDir, sessionKey), "$bucket.jpg")

    private fun loadFromDisk(sessionKey: String, bucket: Long): Bitmap? {
        val file = diskFile(sessionKey, bucket)
        // decodeFile returns null for an unreadable file, and the caller then falls back to
        // decoding.
        return if (file.isFile) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    private fun saveToDisk(sessionKey: String, bucket: Long, frame: Bitmap) {
        val file = diskFile(sessionKey, bucket)
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } catch (e: Exception) {
            // Removes a partly written file so loadFromDisk never picks it up.
            file.delete()
        }
    }

    private fun decodeFrame(url: String, headers: Map<String, String>, targetMs: Long): Bitmap? {
        val retriever = MediaMetadataRetriever()
        var segmentFile: File? = null
        return try {
            var timeUs = targetMs * 1000
            // The query is stripped first, so "a.m3u8?t=1" still counts as a playlist.
            if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
                val segment = findSegment(url, headers, targetMs) ?: return null
                val bytes = DisguisedSegmentExtractor.toMpegTs(fetch(segment.first, headers))
                // The temp file sits in the cache root, outside any session folder, and is deleted
                // in finally.
                segmentFile = File.createTempFile("seek", ".ts", cacheDir.apply { mkdirs() })
                segmentFile.writeBytes(bytes)
                retriever.setDataSource(segmentFile.absolutePath)
                // Seeks by the offset inside the segment. With 6 s segments, target 20_000 falls
                // in the segment starting at 18_000, so timeUs is 2_000_000.
                timeUs = segment.second * 1000
            } else if (url.startsWith("http")) {
                retriever.setDataSource(url, headers)
            } else {
                retriever.setDataSource(url)
            }
            // CLOSEST_SYNC returns the nearest sync frame, which can lie some way from timeUs.
            val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            // A 1920x1080 frame gives scale 1/6 and becomes 320x180. Frames 320 px wide or
            // narrower are returned unscaled.
            val scale = FRAME_WIDTH.toFloat() / frame.width
            if (scale < 1f) {
                Bitmap.createScaledBitmap(frame, FRAME_WIDTH, (frame.height * scale).toInt().coerceAtLeast(1), true)
            } else {
                frame
            }
        } catch (e: Exception) {
            // Any exception, including network and parse errors, becomes null, which loadFrame
            // records as a failure.
            null
        } finally {
            try {
                retriever.release()
            } catch (ignored: Exception) {
            }
            segmentFile?.delete()
        }
    }

    /** The segment URL holding targetMs and the offset (ms) of targetMs inside it; follows a master playlist's first variant. */
    private fun findSegment(playlistUrl: String, headers: Map<String, String>, targetMs: Long): Pair<String, Long>? {
        val lines = String(fetch(playlistUrl, headers)).lines().map { it.trim() }.filter { it.isNotEmpty() }
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        // Follows the line right after the first variant tag, resolved against this playlist's
        // URL, and searches that playlist instead.
        if (variant >= 0 && variant + 1 < lines.size) {
            return findSegment(URL(URL(playlistUrl), lines[variant + 1]).toString(), headers, targetMs)
        }
        var start = 0L
        var duration = 0L
        for (line in lines) {
            if (line.startsWith("#EXTINF:")) {
                // EXTINF seconds become ms, for example 6.006 becomes 6006. An unparseable value
                // gives 0, and such a segment can never match.
                duration = ((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1000).toLong()
            } else if (!line.startsWith("#")) {
                if (targetMs < start + duration) {
                    return URL(URL(playlistUrl), line).toString() to (targetMs - start)
                }
                start += duration
            }
        }
        // Reached when targetMs lies past the summed durations or the playlist lists no segments.
        return null
    }

    private fun fetch(url: String, headers: Map<String, String>): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // For error statuses, inputStream throws, and decodeFrame turns that into a failed
            // frame.
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
    private suspend fun loadFrame(
        sessionKey: String,
        bucket: Long,
        key: String,
        url: String,
        headers: Map<String, String>,
        targetMs: Long,
        callback: Callback
    ) {
        val disk = loadFromDisk(sessionKey, bucket)
        if (disk != null) {
            memCache.put(key, disk)
            withContext(Dispatchers.Main) {
                callback.onFrameReady(targetMs, disk)
            }
            return
        }

        // Skip keys whose decode failed only a short while ago
        val lastFailed = failedKeys[key] ?: 0L
        // A key that failed less than 3000 ms ago gets an immediate failure instead of another
        // network fetch and decode.
        if (SystemClock.elapsedRealtime() - lastFailed < FAILED_COOLDOWN_MS) {
            withContext(Dispatchers.Main) {
                callback.onFrameFailed(targetMs)
            }
            return
        }

        val frame = decodeFrame(url, headers, targetMs)
        if (frame != null) {
            memCache.put(key, frame)
            // The disk write runs on the IO thread before the callback, so a later request can
            // find the file.
            saveToDisk(sessionKey, bucket, frame)
            withContext(Dispatchers.Main) {
                callback.onFrameReady(targetMs, frame)
            }
        } else {
            failedKeys[key] = SystemClock.elapsedRealtime()
            withContext(Dispatchers.Main) {
                callback.onFrameFailed(targetMs)
            }
        }
    }

    companion object {
        private const val FAILED_COOLDOWN_MS = 3000L
        private const val BUCKET_MS = 10_000L
        private const val MEM_CACHE_SIZE = 24
        private const val FRAME_WIDTH = 320
    }
}
