package cn.zentetra.vod.download.model

/**
 * One stored segment of a download task (a row of download_segments). [status] is 0..3 as stored.
 * [size] and [totalBytes] both hold the segment's total byte count.
 */
data class DownloadSegment(
    val id: Long = 0,
    val taskId: String,
    val index: Int,
    val url: String,
    val fileName: String,
    val filePath: String,
    val status: Int = 0,
    val totalBytes: Long = 0,
    val size: Long = totalBytes,
    val downloadedBytes: Long = 0,
    val createTime: Long = System.currentTimeMillis(),
    val isEncrypted: Boolean = false,
    val encryptKey: String? = null,
    val retryCount: Int = 0
)
