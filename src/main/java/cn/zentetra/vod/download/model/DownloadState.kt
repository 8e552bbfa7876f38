package cn.zentetra.vod.download.model

import java.io.File

/**
 * The state of one download task. The stored and JSON forms ("idle", "queued", ... in TaskMapper,
 * DownloadStateJson and DownloadStateTypeAdapter) map one-to-one onto these subtypes.
 */
sealed class DownloadState {
    object Idle : DownloadState()
    object Queued : DownloadState()
    object Preparing : DownloadState()

    /** [progress] is a fraction in 0..1; [speed] is bytes per second. */
    data class Downloading(val progress: Float, val speed: Long) : DownloadState()
    object Paused : DownloadState()

    /** [filePath] is the finished file (the local playlist for an m3u8 task). */
    data class Completed(val filePath: String) : DownloadState()
    data class Error(val error: Throwable) : DownloadState()

    /** Not enough free storage to hold the download. */
    object NoSpace : DownloadState()

    /** The status text shown for a task in this state. */
    val stateText: String
        get() = when (this) {
            is Idle -> "等待中"
            is Queued -> "排队中"
            is Preparing -> "准备中"
            is Downloading -> "下载中"
            is Paused -> "已暂停"
            is Completed -> "已完成"
            is Error -> "下载失败"
            is NoSpace -> "存储空间不足"
        }

    companion object {
        /** A finished download of [file]: the same as [Completed] with the file's absolute path. */
        @Suppress("FunctionName")
        fun Success(file: File): DownloadState = Completed(file.absolutePath)
    }
}
