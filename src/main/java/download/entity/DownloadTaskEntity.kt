/*
 * Room table with one row per download task, keyed by a string id the caller must supply, storing
 * source, display data, resolver state, progress, speed and timestamps.
 */
package download.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id here is the parent key that DownloadSegmentEntity.taskId references, so deleting a row
 * also removes its segment rows.
 */
@Entity(tableName = "download_tasks")
data class DownloadTaskEntity(
    @PrimaryKey
    val id: String,

    val url: String,
    val title: String,
    val groupTitle:String?,
    val posterUrl:String?,
    val requestHeaders:String?,

    // 保存解析下载节点
    val resolverVodId:Int?,
    val resolverSourceIndex:Int?,
    val resolverUrlIndex:Int?,
    val resolverVodJson:String?,
    val resolverPlayFromJson:String?,
    val resolverPlaySessionId:String?,
    // 状态
    val state: String,

    // 进度
    val totalBytes: Long,     // 文件大小
    val downloadedBytes: Long,

    // 速度
    val speed: Long,

    // 时间
    val createTime: Long,
    val updateTime: Long,

    // 文件信息
    val filePath: String?,

    // 标记
    val isM3U8: Boolean,

    // 分片信息（只存进度，不存每个分片）
    val totalSegments: Int,
    val completedSegments: Int
)
