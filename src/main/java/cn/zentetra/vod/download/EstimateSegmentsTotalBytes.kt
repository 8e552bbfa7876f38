/*
 * Estimates the total download size of a segment list. It uses real sizes from up to three probed
 * segments when any are positive, and otherwise guesses a per-segment size from the average
 * segment duration.
 */
package cn.zentetra.vod.download

internal suspend fun estimateSegmentsTotalBytes(
    segments: List<M3u8Parser.VideoSegment>,
    manager: MovieDownloadManager,
    requestHeaders: Map<String, String>,
): Long {
    if (segments.isEmpty()) return 0L

    // Probe up to three segments; if none reports a size, estimate from the average duration.
    val sampledSizes = segments.take(3)
        .mapNotNull { segment -> manager.probeContentLength(segment.url, requestHeaders) }
        .filter { it > 0L }
    if (sampledSizes.isNotEmpty()) {
        // Example: probes of 2,000,000 and 3,000,000 bytes for 100 segments give 2,500,000 × 100 =
        // 250,000,000 bytes.
        return sampledSizes.average().toLong() * segments.size
    }

    val totalDuration = segments.sumOf { it.duration.toDouble() }.toFloat()
    val averageDuration = if (segments.isNotEmpty()) totalDuration / segments.size else 0f
    val estimatedSegmentBytes = when {
        // Tiers: an average of 10 s gives 3 MiB per segment, 5 s gives 2 MiB, and any smaller
        // positive average gives 1 MiB. Zero uses the manager's fallback.
        averageDuration >= 8f -> 3 * 1024 * 1024L
        averageDuration >= 4f -> 2 * 1024 * 1024L
        averageDuration > 0f -> 1 * 1024 * 1024L
        else -> manager.fallbackSegmentBytes()
    }
    return estimatedSegmentBytes * segments.size
}
