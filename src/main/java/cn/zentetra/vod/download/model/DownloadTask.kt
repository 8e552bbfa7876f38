package cn.zentetra.vod.download.model

/**
 * One download (a movie or an episode). The resolver* fields keep what is needed to ask the
 * backend for a fresh play address of the same source/episode when the task starts again.
 */
data class DownloadTask(
    val id: String,
    val url: String,
    val title: String,
    val groupTitle: String? = null,
    val posterUrl: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val resolverVodId: Int? = null,
    val resolverSourceIndex: Int? = null,
    val resolverUrlIndex: Int? = null,
    val resolverVodJson: String? = null,
    val resolverPlayFromJson: String? = null,
    val resolverPlaySessionId: String? = null,
    val state: DownloadState = DownloadState.Idle,
    val createTime: Long = System.currentTimeMillis(),
    val filePath: String? = null,
    val totalBytes: Long = 0L,
    val downloadedBytes: Long = 0L,
    val totalSegments: Int = 0,
    val completedSegments: Int = 0,
    /** Size guessed before the download (0 = unknown). */
    val estimatedSize: Long = 0L
) {
    /** The cover picture of the task (its poster). */
    val coverUrl: String?
        get() = posterUrl

    val isComplete: Boolean
        get() = state is DownloadState.Completed

    /** Progress as a fraction 0..1: from the state while downloading, else from bytes or segments. */
    fun progress(): Float = when (val s = state) {
        is DownloadState.Completed -> 1f
        is DownloadState.Downloading -> s.progress.coerceIn(0f, 1f)
        else -> when {
            totalBytes > 0 -> (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
            totalSegments > 0 -> (completedSegments.toFloat() / totalSegments).coerceIn(0f, 1f)
            else -> 0f
        }
    }

    /** True when the task carries the data taken from a pre-parse (vod, play source and episode). */
    fun hasPreParseData(): Boolean =
        resolverVodId != null && resolverSourceIndex != null && resolverUrlIndex != null &&
            !resolverVodJson.isNullOrBlank() && !resolverPlayFromJson.isNullOrBlank()

    /**
     * True when the task came from the backend's parse response, so it can be parsed again for a
     * fresh address (and fresh segments) before it starts.
     */
    fun canUseParseResponseSegments(): Boolean =
        hasPreParseData() && !resolverPlaySessionId.isNullOrBlank()
}
