/*
 * Downloads HLS playlists over HTTP and turns them into callback results: fetchIndex yields a list
 * of media segments with absolute URLs and durations, fetchMaster yields variant playlist URLs
 * keyed by a quality label. Each fetch runs on its own new thread, builds a request through
 * buildRequest, and parses the body line by line. resolveUrl makes relative URIs absolute against
 * the playlist URL. All instances share one OkHttpClient held in the companion object.
 */
package cn.zentetra.vod.download

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class M3u8Parser {

    /**
     * Callbacks are invoked on the background worker thread started by fetchIndex, not on the
     * caller's thread.
     */
    interface IndexListener {
        fun onSuccess(segments: List<VideoSegment>)
        fun onError(reason: String)
    }

    /**
     * Receives variant URLs keyed by labels produced by pickQuality; like IndexListener, it is
     * called from the worker thread.
     */
    interface MasterListener {
        fun onSuccess(variantMap: Map<String, String>)
        fun onError(reason: String)
    }

    /**
     * fileName is taken from the raw playlist line, so it keeps any query string that line
     * carries; duration is 0 when no #EXTINF preceded the URI.
     */
    data class VideoSegment(
        val url: String,
        val duration: Float,
        val fileName: String
    )

    fun fetchIndex(indexUrl: String, requestHeaders: Map<String, String> = emptyMap(), listener: IndexListener) {
        /**
         * The blocking execute call stays off the calling thread; `return@Thread` leaves the
         * lambda early, and `use` closes the response on every path.
         */
        Thread {
            try {
                Log.d(TAG, "\u5f00\u59cb\u89e3\u6790index.m3u8: $indexUrl")
                val request = buildRequest(indexUrl, requestHeaders)
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        listener.onError("HTTP\u9519\u8bef: ${response.code}")
                        return@Thread
                    }
                    val content = response.body?.string().orEmpty()
                    if (content.isEmpty()) { listener.onError("index.m3u8\u5185\u5bb9\u4e3a\u7a7a"); return@Thread }
                    Log.d(TAG, "index.m3u8\u5185\u5bb9: $content")
                    val segments = parseSegments(content, indexUrl)
                    if (segments.isNotEmpty()) listener.onSuccess(segments) else listener.onError("\u672a\u627e\u5230\u6709\u6548\u7684\u89c6\u9891\u7247\u6bb5")
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u89e3\u6790index.m3u8\u5931\u8d25", e)
                listener.onError("\u89e3\u6790\u5931\u8d25: ${e.message}")
            }
        }.start()
    }

    fun fetchMaster(masterUrl: String, requestHeaders: Map<String, String> = emptyMap(), listener: MasterListener) {
        Thread {
            try {
                Log.d(TAG, "\u5f00\u59cb\u89e3\u6790master.m3u8: $masterUrl")
                val request = buildRequest(masterUrl, requestHeaders)
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        listener.onError("HTTP\u9519\u8bef: ${response.code}")
                        return@Thread
                    }
                    val content = response.body?.string().orEmpty()
                    if (content.isEmpty()) { listener.onError("master.m3u8\u5185\u5bb9\u4e3a\u7a7a"); return@Thread }
                    Log.d(TAG, "master.m3u8\u5185\u5bb9: $content")
                    val variantMap = parseMasterPlaylist(content, masterUrl)
                    if (variantMap.isNotEmpty()) listener.onSuccess(variantMap) else listener.onError("\u672a\u627e\u5230\u6709\u6548\u7684\u6e05\u6670\u5ea6\u4fe1\u606f")
                }
            } catch (e: Exception) {
                Log.e(TAG, "\u89e3\u6790master.m3u8\u5931\u8d25", e)
                listener.onError("\u89e3\u6790\u5931\u8d25: ${e.message}")
            }
        }.start()
    }

    private fun resolveUrl(url: String, baseUrl: String): String {
        // Lines starting with "http" count as absolute and are returned as they are.
        if (url.startsWith("http")) return url
        val basePath = baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1)
        var resolved = if (url.startsWith("/")) {
            // Root-relative paths resolve against the host through HttpUrl; string joining is used
            // only if the base does not parse.
            baseUrl.toHttpUrlOrNull()?.resolve(url)?.toString() ?: (basePath + url)
        } else basePath + url
        // Relative URLs inherit the base URL's query string
        if (!resolved.contains("?") && baseUrl.contains("?")) {
            val query = baseUrl.substringAfter('?', "")
            if (query.isNotEmpty()) resolved += "?$query"
        }
        return resolved
    }

    private fun buildRequest(url: String, requestHeaders: Map<String, String>): Request {
        val builder = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
            .addHeader("Accept", "*/*")
            .addHeader("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            .addHeader("Connection", "keep-alive")
        // Keys are trimmed first; if two keys trim to the same name, the later entry wins.
        val normalizedHeaders = requestHeaders.mapKeys { it.key.trim() }
        normalizedHeaders.forEach { (key, value) ->
            if (key.isBlank() || value.isBlank()) return@forEach
            // `header` replaces any value already set under that name, so caller headers override
            // the defaults added above, except User-Agent and similar ones the caller leaves out.
            builder.header(key, value)
        }
        // This copy is used only for the log line, so the built-in defaults do not appear in
        // describeHeaders output.
        val mutableHeaders = normalizedHeaders.toMutableMap()
        // A fixed Referer is added only when the caller supplied none, under any letter case.
        if (normalizedHeaders.keys.none { it.equals("Referer", ignoreCase = true) }) {
            builder.header("Referer", "https://www.zhuzhumeiju.com/")
            mutableHeaders["Referer"] = "https://www.zhuzhumeiju.com/"
        }
        Log.d(TAG, "\u6784\u5efaM3U8\u8bf7\u6c42: url=$url, ${describeHeaders(mutableHeaders)}")
        return builder.build()
    }

    private fun describeHeaders(headers: Map<String, String>): String {
        val referer = headers.entries.firstOrNull { it.key.equals("Referer", ignoreCase = true) }?.value ?: "<none>"
        val origin = headers.entries.firstOrNull { it.key.equals("Origin", ignoreCase = true) }?.value ?: "<none>"
        val hasCookie = headers.keys.any { it.equals("Cookie", ignoreCase = true) }
        val hasUa = headers.keys.any { it.equals("User-Agent", ignoreCase = true) }
        return "headerKeys=${headers.keys}, referer=$referer, origin=$origin, hasCookie=$hasCookie, hasUserAgent=$hasUa"
    }

    private fun parseSegments(content: String, baseUrl: String): List<VideoSegment> {
        if (!content.isM3u8()) { Log.e(TAG, "index.m3u8\u5185\u5bb9\u4e0d\u662f\u6709\u6548\u7684M3U8"); return emptyList() }
        val segments = mutableListOf<VideoSegment>()
        var duration: Float? = null
        // duration keeps the value from the last #EXTINF and is not reset, so a URI with no tag of
        // its own reuses the previous duration.
        content.split("\n").map { it.trim() }.forEach { line ->
            when {
                // Example: `#EXTINF:9.5,title` → after the 8-character prefix, "9.5,title" → "9.5"
                // → 9.5f; text that is not a number gives null.
                line.startsWith("#EXTINF:") -> duration = line.substring(8).split(",")[0].toFloatOrNull()
                line.startsWith("#") || line.isEmpty() -> {}
                else -> {
                    val segmentUrl = resolveUrl(line, baseUrl)
                    val segment = VideoSegment(segmentUrl, duration ?: 0f, fileNameOf(line))
                    segments.add(segment)
                    Log.d(TAG, "\u627e\u5230\u89c6\u9891\u7247\u6bb5: ${segment.fileName} (${segment.duration}s)")
                }
            }
        }
        return segments
    }

    private fun parseMasterPlaylist(content: String, baseUrl: String): Map<String, String> {
        if (!content.isM3u8()) { Log.e(TAG, "master.m3u8\u5185\u5bb9\u4e0d\u662f\u6709\u6548\u7684M3U8"); return emptyMap() }
        val variantMap = mutableMapOf<String, String>()
        var bandwidth: String? = null
        var resolution: String? = null
        content.split("\n").map { it.trim() }.forEach { line ->
            when {
                // Attributes are remembered until the next stream tag; URI lines seen before the
                // first tag are skipped because bandwidth is still null.
                line.startsWith("#EXT-X-STREAM-INF:") -> {
                    bandwidth = line.extractAttribute("BANDWIDTH=")
                    resolution = line.extractAttribute("RESOLUTION=")
                }
                line.startsWith("#") || line.isEmpty() -> {}
                else -> bandwidth?.let {
                    val quality = pickQuality(it, resolution)
                    val variantUrl = resolveUrl(line, baseUrl)
                    // Variants that map to the same label overwrite each other, so the last one in
                    // the playlist is kept.
                    variantMap[quality] = variantUrl
                    Log.d(TAG, "\u627e\u5230\u6e05\u6670\u5ea6: $quality -> $variantUrl")
                }
            }
        }
        return variantMap
    }

    private fun pickQuality(bandwidthText: String, resolutionText: String?): String {
        val bandwidth = bandwidthText.toIntOrNull() ?: 0
        // A known resolution decides first; otherwise bandwidth does, e.g. 800000 with no matching
        // resolution → "720P", and a non-numeric value → 0 → "480P".
        return when {
            resolutionText?.contains("1920x1080") == true -> "1080P"
            resolutionText?.contains("1280x720") == true -> "720P"
            resolutionText?.contains("854x480") == true -> "480P"
            bandwidth >= 1_500_000 -> "1080P"
            bandwidth >= 350_000 -> "720P"
            else -> "480P"
        }
    }

    private fun fileNameOf(url: String): String = url.substring(url.lastIndexOf("/") + 1)
    private fun String.extractAttribute(key: String): String? {
        val startIndex = indexOf(key)
        if (startIndex == -1) return null
        val valueStart = startIndex + key.length
        val commaIndex = indexOf(",", valueStart)
        // The value runs up to the next comma or to the end of the line, e.g.
        // `RESOLUTION=1280x720` at the end yields "1280x720".
        return substring(valueStart, if (commaIndex == -1) length else commaIndex)
    }
    /**
     * Only the first non-blank line is checked, and it must begin with #EXTM3U.
     */
    private fun String.isM3u8(): Boolean = lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.startsWith("#EXTM3U") == true

    companion object {
        /**
         * One client is shared by every instance and call, with 30-second connect, read and write
         * timeouts.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        private const val TAG = "M3U8Parser"
    }
}
