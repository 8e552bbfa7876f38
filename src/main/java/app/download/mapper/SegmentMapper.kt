/*
 * Converts download segments between the stored entity form and the model form, in both
 * directions, one at a time or as whole lists. Reading derives the file name from the path, fills
 * both size fields from the stored byte total and resets any status outside 0..3 to 0. Writing
 * stamps the update time with the current clock on every call.
 */
package app.download.mapper

import cn.zentetra.vod.download.model.DownloadSegment
import download.entity.DownloadSegmentEntity

internal object SegmentMapper {

    fun toSegments(entities: List<DownloadSegmentEntity>): List<DownloadSegment> =
        entities.map { toSegment(it) }

    fun toSegment(entity: DownloadSegmentEntity): DownloadSegment {
        // Takes the text after the last slash, so "dir/seg_5.ts" gives "seg_5.ts"; a path with no
        // slash is used whole.
        val fileName = entity.filePath.substringAfterLast('/')
        val segmentSize = entity.totalBytes

        // The status 0 fallback replaces any stored value outside 0..3, such as 7 or -1.
        return DownloadSegment(
            id = entity.id,
            taskId = entity.taskId,
            index = entity.index,
            url = entity.url,
            fileName = fileName,
            filePath = entity.filePath,
            status = entity.status.takeIf { it in 0..3 } ?: 0,
            totalBytes = segmentSize,
            size = segmentSize,
            downloadedBytes = entity.downloadedBytes,
            createTime = entity.createTime,
            isEncrypted = entity.isEncrypted,
            encryptKey = entity.encryptKey,
            retryCount = entity.retryCount
        )
    }

    fun toEntities(segments: List<DownloadSegment>): List<DownloadSegmentEntity> =
        segments.map { toEntity(it) }

    fun toEntity(segment: DownloadSegment): DownloadSegmentEntity {
        // Only statuses 1 to 3 are kept; any other value, including 0, is written as 0.
        return DownloadSegmentEntity(
            id = segment.id,
            taskId = segment.taskId,
            index = segment.index,
            url = segment.url,
            filePath = segment.filePath,
            totalBytes = segment.totalBytes,
            downloadedBytes = segment.downloadedBytes,
            status = segment.status.takeIf { it in 1..3 } ?: 0,
            createTime = segment.createTime,
            updateTime = System.currentTimeMillis(),
            isEncrypted = segment.isEncrypted,
            encryptKey = segment.encryptKey,
            retryCount = segment.retryCount
        )
    }
}
