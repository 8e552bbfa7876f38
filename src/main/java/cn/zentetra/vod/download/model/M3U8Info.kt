package cn.zentetra.vod.download.model

/**
 * A parsed media playlist: its [segments], total duration in seconds, #EXT-X-VERSION and the
 * optional #EXT-X-MAP init fragment URI. [baseUrl] is what relative URIs are resolved against.
 */
data class M3U8Info(
    val url: String,
    val title: String,
    val baseUrl: String,
    val totalDuration: Float,
    val segments: List<M3U8Segment>,
    val initFragment: String? = null,
    val version: Int = 3
) {
    /** The task directory the playlist's files are saved in, set once the download starts. */
    var dirPath: String? = null

    /** The name the playlist is saved under inside [dirPath]. */
    var fileName: String? = null

    /** The #EXT-X-MAP URI, or null when the playlist has none. */
    val initMapUri: String?
        get() = initFragment

    /** The base relative segment and init URIs are resolved against. */
    val basePath: String
        get() = baseUrl
}
