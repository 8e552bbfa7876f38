/*
 * Fetches a playlist through downloader.fetchContent and rejects empty text or text with neither
 * #EXTINF nor #EXT-X-STREAM-INF. It then returns downloader.parseM3U8Content(url, content); any
 * error is logged and rethrown.
 */
package app.download.core

import android.util.Log
import cn.zentetra.vod.download.model.M3U8Info
import java.io.IOException

/**
 * 挂起版的 parseM3U8
 */
internal suspend fun ParseM3U8Coroutine(url: String, downloader: M3U8Downloader): M3U8Info {
    return try {
        Log.d("M3U8Downloader", "获取M3U8内容: $url")
        val content = downloader.fetchContent(url)
        Log.d("M3U8Downloader", "M3U8内容前100个字符: ${content.take(100)}${if (content.length > 100) "..." else ""}")

        // 检查内容是否为空
        if (content.isEmpty()) {
            throw IOException("M3U8内容为空")
        }

        // 检查是否为有效的M3U8内容
        if (!content.contains("#EXTINF") && !content.contains("#EXT-X-STREAM-INF")) {
            // Reached only when neither tag appears; either a media playlist (#EXTINF) or a master
            // playlist (#EXT-X-STREAM-INF) passes.
            Log.e("M3U8Downloader", "无效的M3U8内容: ${content.take(100)}${if (content.length > 100) "..." else ""}")
            throw IOException("无效的M3U8内容")
        }

        Log.d("M3U8Downloader", "解析M3U8内容")
        downloader.parseM3U8Content(url, content)
    } catch (e: Exception) {
        Log.e("M3U8Downloader", "获取或解析M3U8内容失败: ${e.message}", e)
        throw e
    }
}
