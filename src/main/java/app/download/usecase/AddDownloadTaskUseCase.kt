/*
 * Creates a download task for a URL and, when the URL contains ".m3u8", first estimates its size
 * by fetching the playlist on the IO dispatcher. The estimate follows a master playlist to its
 * highest-bandwidth variant and counts the segment lines there. It multiplies that count by the
 * Content-Length of the first segment, or by CHUNK_SIZE when that length is unknown. Any failure
 * gives 0, and a zero estimate leaves the task as the repository created it, while a positive one
 * is written back through a second repository update.
 */
package app.download.usecase

import android.util.Log
import app.download.DownloadRepository
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 添加下载任务用例
 */
class AddDownloadTaskUseCase(private val repository: DownloadRepository) {
    
    private val tag = "AddDownloadTaskUseCase"
    
    // 创建一个简单的HTTP客户端用于预估文件大小
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    /**
     * 添加下载任务
     * @param url M3U8文件URL
     * @param title 视频标题
     * @param posterUrl 视频海报URL（可选）
     * @param groupTitle 分组标题（可选）
     * @param estimateSize 是否预估文件大小
     * @return 创建的下载任务对象
     */
    suspend fun addTask(
        url: String,
        title: String,
        posterUrl: String? = null,
        groupTitle: String? = null,
        estimateSize: Boolean = true
    ): DownloadTask {
        // 预估文件大小
        val fileSize = if (estimateSize && url.contains(".m3u8")) {
            // An estimation error never blocks task creation; it becomes 0, the same as a skipped
            // estimate.
            try {
                val estimatedSize = estimateM3u8Size(url)
                Log.d(tag, "预估文件大小: $estimatedSize 字节 (${formatSize(estimatedSize)})")
                estimatedSize
            } catch (e: Exception) {
                Log.e(tag, "预估大小失败: ${e.message}")
                0L
            }
        } else {
            0L
        }
        
        // 添加下载任务
        val task = repository.addTask(url, title, posterUrl, groupTitle)
        
        // 更新文件大小
        return if (fileSize > 0) {
            // The task is stored before the size is attached, so the copy carrying estimatedSize
            // must be written back with updateTask, and the caller receives that updated copy.
            val updatedTask = task.copy(estimatedSize = fileSize)
            repository.updateTask(updatedTask)
            updatedTask
        } else {
            task
        }
    }
    

    
    /**
     * 预估M3U8文件大小
     * @param m3u8Url M3U8文件URL
     * @return 估计的文件大小（字节）
     */
    private suspend fun estimateM3u8Size(m3u8Url: String): Long = withContext(Dispatchers.IO) {
        // This single outer catch turns any network, parsing or URL error into 0, so the caller
        // only ever sees a number.
        try {
            Log.d(tag, "开始预估M3U8大小: $m3u8Url")
            // 下载M3U8文件内容
            val request = Request.Builder()
                .url(m3u8Url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                .addHeader("Referer", "https://www.zhuzhumeiju.com/")
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .addHeader("Connection", "keep-alive")
                .build()
            
            // A blocking execute is used here because the whole block already runs on
            // Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(tag, "获取M3U8内容失败: ${response.message}")
                return@withContext 0L
            }
            
            // A missing body is treated as an empty playlist, which counts no segments and so
            // estimates 0.
            val m3u8Content = response.body?.string() ?: ""
            
            // 检查是否为主播放列表
            if (m3u8Content.contains("#EXT-X-STREAM-INF")) {
                Log.d(tag, "检测到主播放列表")
                
                // 找到最高码率的播放列表
                var maxBandwidth = 0
                var bestUrl = ""
                
                // A STREAM-INF line is taken only when its BANDWIDTH beats the current maximum and
                // a following line exists, which is read as the variant URI; with 800000 then
                // 2500000, the second entry's URI wins.
                val lines = m3u8Content.split("\n")
                var i = 0
                while (i < lines.size) {
                    val line = lines[i]
                    if (line.contains("#EXT-X-STREAM-INF")) {
                        // 提取码率信息
                        val bandwidthPattern = Regex("BANDWIDTH=(\\d+)")
                        val bandwidthMatch = bandwidthPattern.find(line)
                        
                        if (bandwidthMatch != null) {
                            val bandwidth = bandwidthMatch.groupValues[1].toIntOrNull() ?: 0
                            if (bandwidth > maxBandwidth) {
                                // 下一行应该是播放列表URL
                                if (i + 1 < lines.size) {
                                    bestUrl = lines[i + 1].trim()
                                    // 如果是相对路径，转换为绝对路径
                                    if (!bestUrl.startsWith("http")) {
                                        // Root-relative paths such as "/v/720.m3u8" resolve
                                        // against the playlist's host, while other relative paths
                                        // are appended to the playlist's directory from
                                        // getBaseUrl.
                                        bestUrl = if (bestUrl.startsWith("/")) java.net.URL(java.net.URL(m3u8Url), bestUrl).toString() else getBaseUrl(m3u8Url) + bestUrl
                                    }
                                    maxBandwidth = bandwidth
                                }
                            }
                        }
                    }
                    i++
                }
                
                if (bestUrl.isNotEmpty()) {
                    Log.d(tag, "递归预估子播放列表大小: $bestUrl")
                    // The recursion repeats the full fetch on the variant, so nested master
                    // playlists are followed until a media playlist is reached.
                    return@withContext estimateM3u8Size(bestUrl)
                }
            }
            
            // 统计分片数量
            val segmentLines = m3u8Content.split("\n").filter { !it.startsWith("#") && it.isNotEmpty() }
            val segmentCount = segmentLines.size
            Log.d(tag, "检测到分片数量: $segmentCount")
            
            // 获取第一个分片的大小
            var averageChunkSize = CHUNK_SIZE
            
            // Only the first segment is sampled, and its size stands in for every segment.
            if (segmentCount > 0) {
                try {
                    // 尝试获取第一个分片的URL
                    val firstSegmentUrl = resolveSegmentUrl(m3u8Content, m3u8Url)
                    if (firstSegmentUrl.isNotEmpty()) {
                        // 请求第一个分片，从响应头读取分片大小
                        val headRequest = Request.Builder()
                            .url(firstSegmentUrl)
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                            .addHeader("Referer", "https://www.zhuzhumeiju.com/")
                            .addHeader("Accept", "*/*")
                            .addHeader("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                            .addHeader("Connection", "keep-alive")
                            .build()
                        
                        // This sends a full GET rather than a HEAD and reads only the
                        // Content-Length header; use closes the response without reading the body.
                        httpClient.newCall(headRequest).execute().use { headResponse ->
                            if (headResponse.isSuccessful) {
                                val contentLength = headResponse.header("Content-Length")?.toLongOrNull() ?: 0L
                                if (contentLength > 0) {
                                    // A missing, non-numeric or zero Content-Length keeps the 5
                                    // MiB default.
                                    averageChunkSize = contentLength
                                    Log.d(tag, "第一个分片大小: $contentLength 字节")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed sample falls back to CHUNK_SIZE instead of aborting the whole
                    // estimate.
                    Log.e(tag, "获取分片大小失败: ${e.message}")
                }
            }
            
            // 估计总大小 = 分片数量 * 平均分片大小
            val estimatedSize = segmentCount * averageChunkSize
            // An Int count times a Long size gives a Long, for example 120 segments × 1,048,576
            // bytes = 125,829,120, or with the default 120 × 5,242,880 = 629,145,600.
            Log.d(tag, "预估总大小: $estimatedSize 字节, 平均分片大小: $averageChunkSize 字节")
            return@withContext estimatedSize
        } catch (e: Exception) {
            Log.e(tag, "预估M3U8大小异常: ${e.message}")
            return@withContext 0L
        }
    }
    
    /**
     * 获取URL的基础路径（截至最后一个斜杠，含斜杠）
     */
    private fun getBaseUrl(url: String): String {
        val lastSlash = url.lastIndexOf('/')
        return if (lastSlash > 0) url.substring(0, lastSlash + 1) else url
    }
    
    /**
     * 解析分片URL
     */
    private fun resolveSegmentUrl(m3u8Content: String, m3u8Url: String): String {
        // Returns the first non-blank, non-comment line, resolved by the same rules as variant
        // URIs, or "" when the playlist has none.
        val lines = m3u8Content.split("\n")
        var i = 0
        while (i < lines.size) {
            val segmentUrl = lines[i].trim()
            if (segmentUrl.isNotEmpty() && !segmentUrl.startsWith("#")) {
                // 如果是相对路径，转换为绝对路径
                return if (!segmentUrl.startsWith("http")) {
                    if (segmentUrl.startsWith("/")) java.net.URL(java.net.URL(m3u8Url), segmentUrl).toString() else getBaseUrl(m3u8Url) + segmentUrl
                } else {
                    segmentUrl
                }
            }
            i++
        }
        return ""
    }
    
    /**
     * 格式化文件大小
     */
    fun formatSize(sizeInBytes: Long): String {
        // Uses binary units, so 1536 gives "1.50 KB" and 1023 gives "1023 B".
        val KB = 1024L
        val MB = KB * 1024L
        val GB = MB * 1024L
        
        return when {
            sizeInBytes < KB -> "$sizeInBytes B"
            sizeInBytes < MB -> String.format("%.2f KB", sizeInBytes / KB.toFloat())
            sizeInBytes < GB -> String.format("%.2f MB", sizeInBytes / MB.toFloat())
            else -> String.format("%.2f GB", sizeInBytes / GB.toFloat())
        }
    }
    
    /**
     * CHUNK_SIZE is the per-segment fallback used when the first segment's size can't be read.
     */
    companion object {
        // 估计每个分片的平均大小（5MB）
        private const val CHUNK_SIZE = 5L * 1024 * 1024
    }
}
