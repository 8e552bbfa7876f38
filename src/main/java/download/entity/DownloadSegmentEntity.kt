/*
 * Room table holding one row per ordered piece of a download task, with its URL, file path, byte
 * progress, status and retry count.
 */
package download.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent task deletes its segments, and the unique (taskId, index) index rejects a
 * second row at the same position of one task.
 */
@Entity(
    tableName = "download_segments",
    foreignKeys = [
        ForeignKey(
            entity = DownloadTaskEntity::class,
            parentColumns = ["id"],
            childColumns = ["taskId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("taskId"), Index("taskId", "index", unique = true)]
)
data class DownloadSegmentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val taskId: String,
    val index: Int, // 分片顺序
    val url: String,
    val filePath: String,

    val totalBytes: Long,
    val downloadedBytes: Long,

    val status: Int,

    val createTime: Long,
    val updateTime: Long,

    val isEncrypted: Boolean,
    val encryptKey: String?,

    val retryCount: Int
)
