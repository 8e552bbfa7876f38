/*
 * Downloads one segment over HTTP into a file, resumes from the file's current length, and retries
 * on failure. invoke wraps download. Any error whose message, or whose cause's message, contains
 * "ENOSPC" deletes the file through the downloader and is rethrown without a retry. Other errors
 * wait and then hand the same url and file back to downloader.downloadSegment with a higher retry
 * count. download checks the status code and the free space, then streams the body into the file
 * and returns the file's total size in bytes.
 */
package app.download.core

import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay

/**
 * 单个分片的下载协程体，支持断点续传与失败重试。
 */
internal class SegmentDownloadCoroutine(
    private val url: String,
    private val file: File,
    private val downloader: M3U8Downloader,
    private val retry: Int
) {
    /**
     * Returns the byte count from download unchanged. The retry path returns whatever
     * downloader.downloadSegment yields for the next attempt.
     */
    suspend operator fun invoke(): Long {
        try {
            return download()
        } catch (e: Exception) {
            Log.e("M3U8Downloader", "下载分片失败: $url, 错误: ${e.message}", e)
            // 如果是存储空间不足错误，删除不完整文件并抛出异常，不再重试
            if ((e.message != null && e.message!!.contains("ENOSPC")) ||
                (e.cause != null && e.cause!!.message != null && e.cause!!.message!!.contains("ENOSPC"))
            ) {
                // This branch also catches the ENOSPC IOException that download throws itself, so
                // a full disk never reaches the retry branch below.
                downloader.deleteIncompleteFile(file)
                throw IOException("ENOSPC (No space left on device)", e)
            }

            // 重试机制
            if (retry < 3) {
                // The wait grows by one second per attempt: retry 0 waits 1000 ms and retry 2
                // waits 3000 ms. Once retry reaches 3, the original exception is rethrown.
                val delayMs = (retry + 1) * 1000L
                Log.d("M3U8Downloader", "重试下载分片 (${retry + 1}/3): $url, 延迟: ${delayMs}ms")
                delay(delayMs)
                return downloader.downloadSegment(url, file, retry + 1)
            }
            throw e
        }
    }

    @Throws(IOException::class)
    private suspend fun download(): Long {
        Log.d("M3U8Downloader", "下载分片: $url")

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.requestMethod = "GET"
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.82 Safari/537.36"
        )
        connection.setRequestProperty("Accept", "*/*")

        // An existing file's length becomes the resume offset. For example, 4096 bytes on disk
        // sends "bytes=4096-".
        if (file.exists()) {
            val downloadedSize = file.length()
            connection.setRequestProperty("Range", "bytes=$downloadedSize-")
            Log.d("M3U8Downloader", "断点续传: $url, 已下载: $downloadedSize 字节")
        }

        // Only 200 and 206 are accepted. Any other code, such as 416, becomes an IOException,
        // which invoke then retries.
        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            val errorMessage = "下载分片失败: HTTP 错误码: $responseCode"
            Log.e("M3U8Downloader", errorMessage)
            throw IOException(errorMessage)
        }

        val fileLength = connection.contentLength
        // Bytes are appended only when the server answered 206. If it ignores Range and sends 200,
        // the offset is 0 and the file is rewritten from the start.
        val startPosition = if (responseCode == HttpURLConnection.HTTP_PARTIAL && file.exists()) {
            file.length()
        } else {
            0L
        }

        Log.d("M3U8Downloader", "开始下载分片: $url, 总大小: $fileLength 字节, 起始位置: $startPosition 字节")

        // 检查剩余可用空间是否足够，如果可用空间小于剩余需要下载的文件大小，则抛出异常
        // 确保应用数据目录可用
        val externalDir = downloader.context.getExternalFilesDir(null)

        // contentLength is -1 when the server sends no length, so the space check is skipped in
        // that case.
        if (externalDir != null && fileLength > 0) {
            val availableStorage = StatFs(externalDir.path).availableBytes
            val rest = fileLength - startPosition

            // For example, fileLength 5 MB and startPosition 1 MB give rest 4 MB, so at least 24
            // MB must be free.
            if (availableStorage < rest + 20 * 1024 * 1024) { // 预留20MB空间
                Log.e(
                    "M3U8Downloader",
                    "分片下载时存储空间不足: 可用=${downloader.formatSizeFor(availableStorage)}, 需要=${downloader.formatSizeFor(rest)}"
                )
                throw IOException("ENOSPC (No space left on device)")
            }
        }
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var downloadedBytes = 0L

        // Append mode keeps the bytes already on disk. Otherwise any old content is truncated and
        // missing parent directories are created first.
        val outputStream = if (startPosition > 0 && file.exists()) {
            FileOutputStream(file, true)
        } else {
            file.parentFile?.mkdirs()
            FileOutputStream(file)
        }

        try {
            // use closes both streams, including when a read or write throws.
            connection.inputStream.use { inputStream ->
                outputStream.use { output ->
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                    }
                    output.flush()
                }
            }

            Log.d("M3U8Downloader", "分片下载完成: $url, 大小: $downloadedBytes 字节")
            // Reports the whole file size, not just this session's bytes. For example, 4096
            // resumed plus 1000 new returns 5096.
            return startPosition + downloadedBytes

        } catch (e: IOException) {
            // 检查是否是存储空间不足错误
            if ((e.message != null && e.message!!.contains("ENOSPC")) ||
                (e.cause != null && e.cause!!.message != null && e.cause!!.message!!.contains("ENOSPC"))
            ) {
                // A write that fails for lack of space leaves a partial file, so it is deleted
                // before the error is rethrown.
                Log.e("M3U8Downloader", "下载分片失败: $url, 错误: ${e.message}", e)

                // 删除不完整的文件
                downloader.deleteIncompleteFile(file)

                // 抛出存储空间不足异常
                throw IOException("ENOSPC (No space left on device)", e)
            }
            // 继续抛出原始异常
            throw e
        }
    }

}
