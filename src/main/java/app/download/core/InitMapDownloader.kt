/*
 * Fetches the playlist's initialization segment, when one is named, into the segments subfolder of
 * the download directory. The file is named after the last path part of its URI, or init.mp4 when
 * that part is empty. LocalM3u8Creator derives the file name the same way when it checks for and
 * lists this file, so both rules must stay in step.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.M3U8Info
import java.io.File

/**
 * 初始化段下载器，负责下载M3U8中的初始化段(EXT-X-MAP标签指定的文件)
 */
class InitMapDownloader(private val info: M3U8Info, private val dir: File, private val downloader: M3U8Downloader) {
    /**
     * 下载初始化段（如果存在）
     */
    suspend fun download() {
        // Playlists without a map entry return at once, and no segments folder is created.
        val initMapUri = info.initMapUri ?: return
        try {
            Log.d("M3U8Downloader", "开始下载初始化段: $initMapUri")
            // 如果 initMapUri 是完整 URL 则直接使用，否则与 basePath 合并
            val initMapUrl: String
            // This prefix also matches "https". A value starting with '/' resolves against the
            // playlist's host; any other is treated as relative to basePath.
            if (initMapUri.startsWith("http")) {
                initMapUrl = initMapUri
            } else {
                initMapUrl = if (initMapUri.startsWith("/")) java.net.URL(java.net.URL(info.url), initMapUri).toString() else info.basePath + "/" + initMapUri
            }
            // 提取文件名
            val extractedFileName: String = initMapUri.substringAfterLast('/').ifEmpty { "init.mp4" }
            val segmentsDir = File(dir, "segments")
            if (!segmentsDir.exists()) {
                segmentsDir.mkdirs()
            }
            val initMapFile = File(segmentsDir, extractedFileName)
            // 如果初始化段文件已存在且有效，直接返回
            if (initMapFile.exists() && initMapFile.length() > 0) {
                Log.d("M3U8Downloader", "初始化段已存在: ${initMapFile.absolutePath}")
                return
            }
            // 使用downloader下载初始化段
            val byteWritten = downloader.downloadFileRetry(initMapUrl, initMapFile)
            Log.d("M3U8Downloader", "初始化段下载完成: $extractedFileName, 大小: $byteWritten 字节")
        } catch (e: Exception) {
            Log.e("M3U8Downloader", "下载初始化段失败: ${e.message}", e)
            // The failure is logged and then rethrown, so the caller still sees the exception and
            // decides how to handle it.
            throw e
        }
    }
}
