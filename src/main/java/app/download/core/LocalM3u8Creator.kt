/*
 * Writes the final local playlist for a finished download. It first checks that every segment
 * file, and any init segment, exists under segments with non-zero size. Only then does it write
 * index.m3u8 with relative paths, an end tag and a target duration taken from the longest segment.
 * The finished file is then copied to three more names in the same directory. Any failure is
 * logged and rethrown, so a missing file surfaces to the caller as an IOException.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.M3U8Info
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 创建本地M3U8播放列表的类
 * 负责创建最终的M3U8文件
 */
class LocalM3u8Creator(private val dir: File, private val info: M3U8Info) {
    /**
     * 创建本地M3U8播放列表文件
     * 当所有文件下载成功后创建完整的M3U8文件
     */
    fun create() {
        try {
            val m3u8Dir = dir
            val m3u8File = File(m3u8Dir, "index.m3u8")
            val segmentsDir = File(m3u8Dir, "segments")
            Log.d("M3U8Downloader", "创建本地M3U8文件: ${m3u8File.absolutePath}")
            // 1. 首先验证所有文件是否都已下载成功
            var allFilesDownloaded = true
            // 验证分片文件
            for (segment in info.segments) {
                val segmentFile = File(segmentsDir, segment.localFileName)
                if (!segmentFile.exists() || segmentFile.length() <= 0) {
                    Log.e("M3U8Downloader", "分片文件丢失: ${segment.localFileName}")
                    allFilesDownloaded = false
                    // The loop stops at the first missing segment, so only that one is logged, but
                    // the init-segment check below still runs.
                    break
                }
            }
            // 验证初始化段
            if (info.initMapUri != null) {
                // This uses the same name rule as InitMapDownloader, so a URI ending in a slash
                // maps to init.mp4 in both places.
                val initMapFileName = info.initMapUri!!.substringAfterLast('/')
                    .ifEmpty { "init.mp4" }
                val initMapFile = File(segmentsDir, initMapFileName)
                if (!initMapFile.exists() || initMapFile.length() <= 0) {
                    Log.e("M3U8Downloader", "初始化段文件丢失: $initMapFileName")
                    allFilesDownloaded = false
                }
            }
            // 如果任何文件丢失，则抛出异常
            if (!allFilesDownloaded) {
                Log.e("M3U8Downloader", "部分文件丢失，无法创建完整的M3U8文件")
                throw IOException("部分文件丢失，无法创建完整的M3U8文件")
            }
            // 2. 创建本地M3U8文件内容
            FileOutputStream(m3u8File).use { fos ->
                // 写入M3U8头部
                fun writeLine(line: String) {
                    // Kotlin's toByteArray encodes as UTF-8, and each line ends with a bare
                    // newline.
                    fos.write((line + "\n").toByteArray())
                }
                writeLine("#EXTM3U")
                writeLine("#EXT-X-VERSION:${info.version}")
                // The sequence is always written as 0, whatever the source playlist used.
                writeLine("#EXT-X-MEDIA-SEQUENCE:0")
                writeLine("#EXT-X-ALLOW-CACHE:YES")
                // 计算目标分片时长（取最大分片时长）
                val maxDuration = info.segments.maxOfOrNull { it.duration } ?: 10.0f
                // Example: a longest segment of 9.6 seconds gives toInt 9 plus one, so
                // TARGETDURATION:10. An empty segment list falls back to 10.0 and writes 11.
                writeLine("#EXT-X-TARGETDURATION:${maxDuration.toInt() + 1}")
                // 处理初始化段（MAP标签）
                var initMapFileName: String? = null
                if (info.initMapUri != null) {
                    // 确保初始化段文件名正确
                    initMapFileName = info.initMapUri!!.substringAfterLast('/')
                        .ifEmpty { "init.mp4" }
                    // 使用相对路径
                    val localPath = "segments/$initMapFileName"
                    writeLine("#EXT-X-MAP:URI=\"$localPath\"")
                }
                // 写入分片
                for (segment in info.segments) {
                    // The duration prints through Float's toString, so a four-second segment is
                    // written as 4.0.
                    writeLine("#EXTINF:${segment.duration},")
                    // 使用相对路径
                    val localPath = "segments/${segment.localFileName}"
                    writeLine(localPath)
                }
                // 写入结束标签
                writeLine("#EXT-X-ENDLIST")
                // 确保所有数据都被写入文件
                fos.flush()
            }
            Log.d("M3U8Downloader", "本地M3U8文件创建成功: ${m3u8File.absolutePath}")
            // 创建M3U8文件的副本，使用不同的文件名
            val alternativeNames = arrayOf("index.m3u8", "playlist.m3u8", "master.m3u8", "video.m3u8")
            // index.m3u8 is skipped because it is the source file. copyTo with overwrite replaces
            // any existing file of the same name.
            for (altName in alternativeNames) {
                if (altName != "index.m3u8") {
                    val alternativeFile = File(m3u8Dir, altName)
                    m3u8File.copyTo(alternativeFile, overwrite = true)
                    Log.d("M3U8Downloader", "创建M3U8文件副本: ${alternativeFile.absolutePath}")
                }
            }
        } catch (e: Exception) {
            Log.e("M3U8Downloader", "创建本地M3U8文件失败: ${e.message}", e)
            // 重新抛出异常
            throw e
        }
    }
}
