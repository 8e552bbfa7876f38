package cn.zentetra.av.play.preview

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SeekPreviewFrameExtractor {
    /**
     * Each call ends in exactly one callback, always delivered on the main thread.
     */
    private suspend fun loadFrame(
        sessionKey: String,
        bucket: Long,
        key: String,
        url: String,
        headers: Map<String, String>,
        targetMs: Long,
        callback: Callback
    ) {
        // A disk hit is copied into the memory cache so later lookups skip the disk.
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
        if (SystemClock.elapsedRealtime() - lastFailed < FAILED_COOLDOWN_MS) {
            withContext(Dispatchers.Main) {
                callback.onFrameFailed(targetMs)
            }
            return
        }

        val frame = decodeFrame(url, headers, targetMs)
        if (frame != null) {
            memCache.put(key, frame)
            saveToDisk(sessionKey, bucket, frame)
            withContext(Dispatchers.Main) {
                callback.onFrameReady(targetMs, frame)
            }
        } else {
            // Stamping the failure time makes repeat requests for this key fail at once, without
            // decoding, for the next 3000 ms.
            failedKeys[key] = SystemClock.elapsedRealtime()
            withContext(Dispatchers.Main) {
                callback.onFrameFailed(targetMs)
            }
        }
    }

    companion object {
        private const val FAILED_COOLDOWN_MS = 3000L
    }
}
