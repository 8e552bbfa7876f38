/*
 * Downloads an HLS (M3U8) video into a local folder and writes a playlist that plays from those
 * files. downloadM3U8 is the entry point: it emits Preparing and creates the task directory. It
 * then collects fetchM3U8Info, which parses the remote playlist into an M3U8Info, into a
 * DownloadStateCollector that gets this downloader, the directory and the flow's producer scope.
 * An exception from that chain ends the flow with NoSpace or Error. The helper classes that
 * receive this instance share its internal helpers for sizing, space checks, fetching, downloading
 * and cleanup, and its network work runs on ioDispatcher.
 */
package app.download.core

import android.content.Context
import android.os.StatFs
import android.util.Log

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.download.model.M3U8Info
import cn.zentetra.vod.download.model.M3U8Segment
import cn.zentetra.vod.ui.settings.DownloadPathActivity

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * context is used only to look up the download root through DownloadPathActivity.getDownloadPath;
 * ioDispatcher defaults to Dispatchers.IO.
 */
class M3U8Downloader(
    internal val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    companion object {
        private const val TAG = "M3U8Downloader"
        // 存储空间缓冲，预留200MB，防止存储空间不足
        private const val STORE_BUFFER = 1024 * 1024 * 200
        // 分片存放目录
        private const val SEGMENT_DIR = "segments"
    }

    // 大小格式化
    internal fun formatSize(size: Long): String = when {
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "%.2f KB".format(size / 1024f)
        size < 1024 * 1024 * 1024 -> "%.2f MB".format(size / (1024f * 1024f))
        else -> "%.2f GB".format(size / (1024f * 1024f * 1024f))
    }

    internal fun formatSizeFor(size: Long): String = formatSize(size)

    // 速度格式化
    internal fun formatSpeedFor(speed: Long): String = when {
        speed < 1024 -> "$speed B/s"
        speed < 1024 * 1024 -> "%.2f KB/s".format(speed / 1024f)
        else -> "%.2f MB/s".format(speed / (1024f * 1024f))
    }

    /**
     * 解析M3U8文件内容
     */
    @Throws(IOException::class)
    internal fun parseM3U8Content(url: String, content: String): M3U8Info {
        Log.d(TAG, "开始解析M3U8内容: $url")
        // Relative entries are joined as baseUrl + "/" + entry. Entries starting with "/" are
        // resolved against the full URL, which keeps only its scheme and host.
        val baseUrl = getOrigin(url)
        var resolution = ""
        val token = url.substringAfter('?', "").takeIf { it.isNotEmpty() }
        Log.d(TAG, "基础路径: $baseUrl")

        val segments = mutableListOf<M3U8Segment>()
        val lines = content.split("\n").map { it.trim() }

        // 检测是否为多码率M3U8
        if (content.contains("#EXT-X-STREAM-INF")) {
            Log.d(TAG, "检测到多码率M3U8")
            // 收集所有流的URL
            val urls = mutableListOf<String>()
            var bandwidth = 0
            for (i in lines.indices) {
                val line = lines[i]
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // 提取带宽和分辨率信息，未匹配时沿用上一个值
                    val bandwidthMatch = "BANDWIDTH=(\\d+)".toRegex().find(line)
                    if (bandwidthMatch != null) {
                        bandwidth = bandwidthMatch.groupValues[1].toInt()
                    }
                    val resolutionMatch = "RESOLUTION=(\\d+x\\d+)".toRegex().find(line)
                    if (resolutionMatch != null) {
                        resolution = resolutionMatch.groupValues[1]
                    }
                    // The variant URI must be on the line right after its tag; a tag followed by
                    // another tag contributes no URL.
                    if (i + 1 < lines.size && !lines[i + 1].startsWith("#")) {
                        var streamUrl = lines[i + 1]
                        // The "http" prefix test also accepts https URLs.
                        if (!streamUrl.startsWith("http")) {
                            streamUrl = if (streamUrl.startsWith("/")) URL(URL(url), streamUrl).toString() else "$baseUrl/$streamUrl"
                        }
                        // 将原URL的查询参数追加到子M3U8的URL
                        if (!streamUrl.contains("?") && token != null) {
                            streamUrl = "$streamUrl?$token"
                        }
                        Log.d(TAG, "找到流: 带宽=$bandwidth, 分辨率=$resolution, URL=$streamUrl")
                        urls.add(streamUrl)
                    }
                }
            }
            if (urls.isEmpty()) {
                Log.e(TAG, "未找到任何可用的流URL")
                throw IOException("未找到任何可用的流URL")
            }
            // The first listed variant is always taken, whatever its bandwidth; bandwidth and
            // resolution are only logged. The fetch is blocking, and the child URL becomes the new
            // base and query source for the recursive parse.
            val subM3u8Url = urls.first()
            Log.d(TAG, "选择流: $subM3u8Url")
            // 同步获取子M3U8并递归解析
            return parseM3U8Content(subM3u8Url, fetchContentSync(subM3u8Url))
        } else {
            Log.d(TAG, "解析常规M3U8内容")
            // 版本
            var version = 3
            for (line in lines) {
                if (line.startsWith("#EXT-X-VERSION:")) {
                    try {
                        version = line.substring("#EXT-X-VERSION:".length).toInt()
                        Log.d(TAG, "M3U8版本: $version")
                    } catch (e: Exception) {
                        Log.e(TAG, "解析M3U8版本失败: ${e.message}")
                    }
                    break
                }
            }

            // 解析初始化段落
            var initFragment: String? = null
            // Only the first map tag is read. Its URI is kept exactly as written and is not
            // resolved against baseUrl.
            for (line in lines) {
                if (line.startsWith("#EXT-X-MAP:")) {
                    val uriMatch = "URI=\"([^\"]+)\"".toRegex().find(line)
                    if (uriMatch != null) {
                        initFragment = uriMatch.groupValues[1]
                        Log.d(TAG, "找到初始化段: $initFragment")
                    }
                    break
                }
            }

            // duration carries over between segments. A URI with no EXTINF before it reuses the
            // previous value, or 0 for the first one. An EXTINF that fails to parse gives 10.
            var duration = 0f
            var totalDuration = 0f
            var index = 0

            // 解析所有片段
            for (line in lines) {
                if (line.startsWith("#EXTINF:")) {
                    val matcher = Pattern.compile("#EXTINF:([^,]+)").matcher(line)
                    if (matcher.find()) {
                        try {
                            duration = matcher.group(1).toFloat()
                            Log.d(TAG, "分段时长: $duration")
                        } catch (e: Exception) {
                            Log.e(TAG, "解析分段时长失败: ${e.message}")
                            duration = 10f
                        }
                    }
                } else if (!line.startsWith("#") && line.isNotEmpty()) {
                    // 这是一个片段URL
                    var segmentUrl = line
                    if (!segmentUrl.startsWith("http")) {
                        segmentUrl = if (segmentUrl.startsWith("/")) URL(URL(url), segmentUrl).toString() else "$baseUrl/$segmentUrl"
                    }
                    if (!segmentUrl.contains("?") && token != null) {
                        segmentUrl = "$segmentUrl?$token"
                    }
                    // 为每个分片创建段落信息
                    val fileName = String.format("segment_%04d.ts", index + 1)
                    val segment = M3U8Segment(
                        url = segmentUrl,
                        duration = duration,
                        index = index,
                        fileName = fileName
                    )
                    Log.d(TAG, "添加分片: ${index + 1}, URL=$segmentUrl")
                    segments.add(segment)
                    // Sums the durations exactly as assigned, including carried-over and fallback
                    // values.
                    totalDuration += duration
                    index++
                }
            }
            Log.d(TAG, "M3U8解析完成: 找到${segments.size}个分片, 总时长=${totalDuration}秒")

            // 创建M3U8Info对象
            return M3U8Info(
                url,
                title = getUrlPath(url),
                baseUrl = baseUrl,
                totalDuration = totalDuration,
                segments = segments,
                initFragment = initFragment,
                version = version
            )
        }
    }

    // 获取URL最后一个斜杠之后的文件名部分（去除查询参数）
    private fun getUrlPath(url: String): String {
        val slashIndex = url.lastIndexOf('/')
        return if (slashIndex >= 0 && slashIndex < url.length - 1) {
            val pathPart = url.substring(slashIndex + 1)
            val queryIndex = pathPart.indexOf('?')
            if (queryIndex > 0) {
                pathPart.substring(0, queryIndex)
            } else {
                pathPart
            }
        } else {
            url
        }
    }

    // 获取URL最后一个斜杠之前的部分，作为基础路径
    private fun getOrigin(m3u8Url: String): String {
        val lastSlashIndex = m3u8Url.lastIndexOf('/')
        return if (lastSlashIndex > 0) {
            m3u8Url.substring(0, lastSlashIndex)
        } else {
            m3u8Url
        }
    }



    /**
     * 获取任务目录（下载路径的 m3u8_downloads 下以任务目录名命名，DownloadFragment 统计该目录）
     */
    internal fun getTaskDir(task: DownloadTask): File {
        // Only builds the path; downloadM3U8 creates it. Tasks whose names sanitize to the same
        // string resolve to the same directory.
        val downloadDir = File(DownloadPathActivity.getDownloadPath(context), "m3u8_downloads")
        val taskDirName = getTaskDirName(task)
        return File(downloadDir, taskDirName)
    }

    /**
     * 计算字符串的MD5哈希值
     */
    private fun md5Hex(input: String): String {
        // Hashes the string's UTF-8 bytes and returns 32 lowercase hex characters.
        return MessageDigest.getInstance("MD5")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * For example, a blank groupTitle with title "Show - Episode 3" gives "Show". The characters \
     * / : * ? " < > | become underscores, and if nothing remains after trimming, task.id is used.
     */
    private fun getTaskDirName(task: DownloadTask): String {
        // 使用 groupTitle 作为目录名（剧集名），如果为空则从 title 提取
        val dirName = task.groupTitle?.takeIf { it.isNotBlank() }
            ?: task.title.substringBefore(" - ")
        // 清理非法文件名字符
        val sanitizedName = dirName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return sanitizedName.ifEmpty { task.id }
    }

    /**
     * 保存M3U8文件到本地
     */
    internal suspend fun saveM3U8Info(info: M3U8Info, taskDir: File) {
        // Overwrites any existing index.m3u8. Every URI it writes is relative ("segments/..."), so
        // the playlist only resolves when it sits beside the segments folder. Tags other than
        // those written here are dropped from the source.
        return withContext(ioDispatcher) {
            val localM3U8 = File(taskDir, "index.m3u8")
            val segmentDir = File(taskDir, "segments")
            // mkdirs also creates taskDir when missing, so writeText below has a parent directory.
            segmentDir.mkdirs()
            val playlist = StringBuilder().apply {
                appendLine("#EXTM3U")
                appendLine("#EXT-X-VERSION:${info.version}")
                info.initFragment?.let { init ->
                    appendLine("#EXT-X-MAP:URI=\"segments/$init\"")
                }
                info.segments.forEach { segment ->
                    appendLine("#EXTINF:${segment.duration},")
                    appendLine("segments/${segment.fileName}")
                }
            }.toString()
            localM3U8.writeText(playlist)
        }
    }

    /**
     * 下载初始化映射文件
     */
    internal suspend fun downloadInitSegment(info: M3U8Info, taskDir: File) =
        withContext(ioDispatcher) { InitMapDownloader(info, taskDir, this@M3U8Downloader).download() }

    /**
     * 下载单个分片（断点续传、失败重试），返回文件大小
     */
    internal suspend fun downloadSegment(url: String, file: File, retry: Int = 0): Long =
        withContext(ioDispatcher) { SegmentDownloadCoroutine(url, file, this@M3U8Downloader, retry)() }

    /**
     * 下载分片到分片目录，并记下其大小
     */
    internal suspend fun downloadSegment(segment: M3U8Segment, segmentsDir: File) {
        // Writes the size back into the segment object, so the caller's M3U8Info is changed in
        // place.
        segment.fileSize = downloadSegment(segment.url, File(segmentsDir, segment.localFileName))
    }

    /**
     * 下载任务的所有分片，返回已完成的分片数
     */
    internal suspend fun downloadTaskSegments(task: DownloadTask, info: M3U8Info, taskDir: File): Int =
        withContext(ioDispatcher) {
            // Downloads segments one at a time in playlist order. A failed segment is logged and
            // skipped rather than aborting, so the returned count can be below info.segments.size
            // and callers must compare the two.
            val segmentDir = File(taskDir, SEGMENT_DIR)
            segmentDir.mkdirs()
            var downloadedCount = 0
            for (segment in info.segments) {
                val file = File(segmentDir, segment.fileName)
                // Any existing file counts as done, with no size check. Resuming relies on
                // deleteIncompleteFile removing partial files after each failure.
                if (file.exists()) {
                    downloadedCount++
                    continue
                }
                try {
                    // Uses the default maxRetry of 0, so each segment gets a single attempt per
                    // call here.
                    downloadFileRetry(segment.url, file)
                    downloadedCount++
                } catch (e: Exception) {
                    Log.e(TAG, "下载分片失败: ${task.title}, ${segment.url}", e)
                    deleteIncompleteFile(file)
                }
            }
            downloadedCount
        }

    /**
     * 下载M3U8视频
     */
    fun downloadM3U8(task: DownloadTask): Flow<DownloadState> = channelFlow {
        // Preparing is sent before any file or network work.
        send(DownloadState.Preparing)
        val taskDir = getTaskDir(task)
        // getTaskDir and mkdirs run outside the try, so an exception here ends the flow with that
        // exception rather than an Error state.
        if (!taskDir.exists()) {
            taskDir.mkdirs()
        }
        try {
            val url = task.url
            Log.d(TAG, "开始下载M3U8: $url")
            // A blank-free check only: an empty URL throws IllegalArgumentException, which the
            // catch below turns into an Error state.
            require(url.isNotEmpty()) { "下载URL不能为空" }
            // 解析、检查空间、下载分片、生成本地 index.m3u8，进度经 ProgressReporter 发出
            fetchM3U8Info(url).collect(DownloadStateCollector(taskDir, this@M3U8Downloader, this, task))
        } catch (e: Exception) {
            // Disk-full is recognized only by the text "ENOSPC" in the message of the exception or
            // its direct cause; deeper causes are not checked.
            val isNoSpaceError =
                e.message?.contains("ENOSPC") == true || e.cause?.message?.contains("ENOSPC") == true
            if (isNoSpaceError) {
                Log.e(TAG, "下载M3U8出错: 存储空间不足", e)
                send(DownloadState.NoSpace)
            } else {
                Log.e(TAG, "下载M3U8出错: ${e.message}", e)
                send(DownloadState.Error(e))
            }
        }
    }

    // 获取并解析M3U8链接
    suspend fun fetchM3U8Info(url: String): Flow<M3U8Info> = channelFlow {
        // Emits exactly one M3U8Info, and parse exceptions propagate to the collector. When
        // downloadM3U8 is the collector, its catch handles them.
        Log.d(TAG, "开始解析M3U8链接: $url")
        val info = ParseM3U8Coroutine(url, this@M3U8Downloader)
        Log.d(TAG, "成功解析M3U8，包含 ${info.segments.size} 个分段")
        send(info)
    }

    /**
     * Follows redirects and retries a failed fetch up to three times (FetchContentCoroutine);
     * [retry] is the number of attempts already made.
     */
    internal suspend fun fetchContent(url: String, retry: Int = 0): String = withContext(ioDispatcher) {
        FetchContentCoroutine(url, retry, this@M3U8Downloader)
    }


    /**
     * 同步获取URL内容
     */
    private fun fetchContentSync(url: String): String {
        // Blocks the calling thread; it is not a suspend function. It runs on whatever thread
        // called parseM3U8Content, with 30-second connect and read timeouts.
        Log.d(TAG, "同步获取内容: $url")
        val urlObj = URL(url)
        val connection = urlObj.openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 30000
            readTimeout = 30000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.82 Safari/537.36")
            setRequestProperty("Accept", "*/*")
        }
        // Any status other than 200 throws IOException, including other 2xx codes such as 206.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            val error = "HTTP 错误码: ${connection.responseCode}"
            Log.e(TAG, error)
            throw IOException(error)
        }
        return BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
            val content = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // readLine strips both \n and \r\n endings, so the result always uses "\n", with
                // one after the last line too.
                content.append(line).append("\n")
            }
            val result = content.toString()
            Log.d(TAG, "获取内容成功，长度: ${result.length}")
            result
        }
    }

    /**
     * Returns the byte count from copyTo. Each attempt truncates and rewrites the file from the
     * start, and retries recurse at once with no delay: maxRetry = 2 means up to three attempts,
     * and the last error is rethrown.
     */
    internal suspend fun downloadFileRetry(url: String, file: File, maxRetry: Int = 0): Long =
        withContext(ioDispatcher) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP 错误码: ${connection.responseCode}")
                }
                connection.inputStream.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                deleteIncompleteFile(file)
                // 剩余重试次数用完后抛出
                if (maxRetry > 0) downloadFileRetry(url, file, maxRetry - 1) else throw e
            }
        }

    /**
     * 下载初始化段和所有分片（分批并发，DownloadSegmentsCoroutine），每完成一片回调进度
     */
    internal suspend fun downloadAllSegments(
        info: M3U8Info,
        taskDir: File,
        onProgress: suspend (progress: Float, speed: Long) -> Unit
    ) = coroutineScope { DownloadSegmentsCoroutine(this, info, this@M3U8Downloader, taskDir, onProgress) }

    /**
     * Returns false instead of throwing. That happens when the download root's m3u8_downloads
     * folder does not exist yet, when free space is too low, or when any step fails.
     */
    internal fun hasEnoughSpaceFor(info: M3U8Info): Boolean {
        try {
            val downloadDir: File? = File(DownloadPathActivity.getDownloadPath(context), "m3u8_downloads")
            if (downloadDir == null || !downloadDir.exists()) {
                Log.e(TAG, "存储目录不存在")
                return false
            }

            // 获取存储空间信息
            val storageStats = StatFs(downloadDir.path)
            val availableStorage = storageStats.availableBytes

            // 估算需要的存储空间（每个分片约5MB）
            val estimatedSegmentSize = 5 * 1024 * 1024 // 5MB
            // Fixed estimate of 5 MiB per segment, for example 100 segments need 524,288,000
            // bytes.
            val requiredStorage = info.segments.size * estimatedSegmentSize.toLong()

            // 检查目标目录中已有的文件大小
            val taskDir = File(info.dirPath ?: "")
            val segmentDir = File(taskDir, SEGMENT_DIR)
            var existingFilesSize = 0L
            if (segmentDir.exists() && segmentDir.isDirectory) {
                segmentDir.listFiles()?.forEach { file ->
                    existingFilesSize += file.length()
                }
            }

            // 计算实际需要的额外空间
            val additionalSpaceNeeded = requiredStorage - existingFilesSize

            Log.d(TAG, "存储空间检查: 可用空间=${formatSize(availableStorage)}, " +
                    "估计需要=${formatSize(requiredStorage)}, " +
                    "已存在=${formatSize(existingFilesSize)}, " +
                    "额外需要=${formatSize(additionalSpaceNeeded)}")

            // 如果可用空间不大于需要的额外空间+缓冲空间，返回false
            if (availableStorage <= additionalSpaceNeeded + STORE_BUFFER) {
                Log.e(TAG, "存储空间不足: 可用=${formatSize(availableStorage)}, " +
                        "需要=${formatSize(additionalSpaceNeeded + STORE_BUFFER)}")
                return false
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "检查存储空间出错: ${e.message}", e)
            return false
        }
    }

    // 解析目录下的文件，要求结果位于该目录之内
    @Throws(IOException::class)
    private fun resolveInDir(dir: File, name: String): File {
        // Canonical paths resolve ".." and symlinks, so "../x" throws. A name resolving to dir
        // itself also throws, because a separator must follow the base path.
        val file = File(dir, name)
        val basePath = dir.canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw IOException("无效的文件名: $name")
        }
        return file
    }

    /**
     * Never throws, and delete's result is only logged. If deletion fails the partial file stays,
     * and downloadTaskSegments will count it as done on the next pass.
     */
    internal fun deleteIncompleteFile(file: File) {
        // 删除不完整的文件
        try {
            if (file.exists()) {
                val result = file.delete()
                Log.d(TAG, "清理不完整文件: ${file.absolutePath}, 结果: $result")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理不完整文件失败: ${e.message}", e)
        }
    }

}
