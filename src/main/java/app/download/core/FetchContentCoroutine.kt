/*
 * Downloads a URL's body as text with a GET request, 30-second connect and read timeouts and a
 * browser User-Agent. It follows up to five 301, 302 or 303 redirects by opening a new connection
 * per hop. Only a final 200 is accepted, and the body is read line by line. Any exception leads to
 * a delayed retry through downloader.fetchContent with a higher retry count, until the count
 * reaches 3.
 */
package app.download.core

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay

/**
 * 挂起版的 fetchContent
 */
internal suspend fun FetchContentCoroutine(url: String, retry: Int, downloader: M3U8Downloader): String {
    try {
        Log.d("M3U8Downloader", "获取内容: $url")

        var connection = URL(url).openConnection() as java.net.HttpURLConnection

        connection.connectTimeout = 30000 // 30秒
        connection.readTimeout = 30000 // 30秒
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.82 Safari/537.36")
        connection.setRequestProperty("Accept", "*/*")

        // Automatic following does not cross between http and https, so the loop below opens a new
        // connection for redirects that still reach this code.
        connection.instanceFollowRedirects = true

        // 手动处理重定向
        var redirectCount = 0
        var currentUrl = url
        // After five hops the loop stops; a sixth redirect then fails the 200 check below and
        // throws.
        while (redirectCount < 5) {
            val status = connection.responseCode
            if (status == java.net.HttpURLConnection.HTTP_MOVED_PERM ||
                status == java.net.HttpURLConnection.HTTP_MOVED_TEMP ||
                status == java.net.HttpURLConnection.HTTP_SEE_OTHER) {

                // A missing or relative Location makes URL(newUrl) throw, which goes to the retry
                // path.
                val newUrl = connection.getHeaderField("Location")
                Log.d("M3U8Downloader", "重定向: $currentUrl -> $newUrl")

                connection.disconnect()
                val newConnection = URL(newUrl).openConnection() as java.net.HttpURLConnection

                newConnection.connectTimeout = 30000
                newConnection.readTimeout = 30000
                newConnection.requestMethod = "GET"
                newConnection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.82 Safari/537.36")
                newConnection.setRequestProperty("Accept", "*/*")
                connection = newConnection

                currentUrl = newUrl
                redirectCount++
            } else {
                break
            }
        }

        val responseCode = connection.responseCode
        if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
            val errorMsg = "HTTP 错误码: $responseCode"
            Log.e("M3U8Downloader", errorMsg)
            throw IOException(errorMsg)
        }

        // 检查内容类型
        val contentType = connection.contentType
        Log.d("M3U8Downloader", "内容类型: ${contentType ?: ""}")

        // 读取内容
        BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
            val stringBuilder = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Each line gets \n appended, so \r\n endings become \n and non-empty text ends
                // with a newline.
                stringBuilder.append(line).append("\n")
            }

            val content = stringBuilder.toString()
            Log.d("M3U8Downloader", "获取内容成功，长度: ${content.length}")
            return content
        }
    } catch (e: Exception) {
        Log.e("M3U8Downloader", "获取内容失败: ${e.message}", e)
        // Delays are 1000, 2000 and 3000 ms for retry 0, 1 and 2; at retry 3 the exception is
        // rethrown.
        if (retry < 3) {
            val retryDelay = (retry + 1) * 1000L
            Log.d("M3U8Downloader", "重试获取内容 (${retry + 1}/3)，延迟: ${retryDelay}ms")
            delay(retryDelay)
            return downloader.fetchContent(url, retry + 1)
        }
        throw e
    }
}
