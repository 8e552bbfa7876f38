/*
 * Runs video post-processing on the IntentService worker thread. start packs a directory path and
 * a type into a PROCESS_VIDEO intent; onHandleIntent unpacks it, and processVideo acts only on the
 * type "m3u8". For that type, processM3u8Video checks the directory and its index.m3u8, writes
 * processed.flag and process_info.txt, then createLegacyFiles writes json.txt and index.m3u8.link
 * into a folder under external storage named after the path's last segment, with hasM4sSegments
 * supplying isM4s. No media file is converted, and each step logs its exceptions instead of
 * throwing.
 */
package cn.zentetra.vod.download.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * 视频处理服务
 * 用于处理视频文件
 */
class VideoProcessingService : IntentService("VideoProcessingService") {

    companion object {
        private const val TAG = "VideoProcessingService"

        // Intent动作
        private const val ACTION_PROCESS_VIDEO = "cn.zentetra.vod.download.service.action.PROCESS_VIDEO"

        // Intent参数
        private const val EXTRA_VIDEO_PATH = "cn.zentetra.vod.download.service.extra.VIDEO_PATH"
        private const val EXTRA_VIDEO_TYPE = "cn.zentetra.vod.download.service.extra.VIDEO_TYPE"

        /**
         * 启动视频处理服务
         * @param context 上下文
         * @param videoPath 视频路径
         * @param videoType 视频类型
         */
        fun start(context: Context, videoPath: String, videoType: String) {
            // Path and type travel as string extras read back in onHandleIntent; the service
            // handles queued intents one at a time, in arrival order.
            val intent = Intent(context, VideoProcessingService::class.java).apply {
                action = ACTION_PROCESS_VIDEO
                putExtra(EXTRA_VIDEO_PATH, videoPath)
                putExtra(EXTRA_VIDEO_TYPE, videoType)
            }
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent, another action, or either extra missing ends handling without processing
        // anything.
        intent?.let {
            when (it.action) {
                ACTION_PROCESS_VIDEO -> {
                    val videoPath = it.getStringExtra(EXTRA_VIDEO_PATH) ?: return
                    val videoType = it.getStringExtra(EXTRA_VIDEO_TYPE) ?: return
                    processVideo(videoPath, videoType)
                }
            }
        }
    }

    /**
     * 处理视频
     * 保留M3U8结构，直接使用原始文件
     */
    private fun processVideo(videoPath: String, videoType: String) {
        try {
            Log.d(TAG, "开始处理视频文件: $videoPath")

            // Lower-casing lets "M3U8" and "m3u8" reach the same branch; any other type is only
            // logged.
            val fileType = videoType.lowercase()
            when (fileType) {
                "m3u8" -> {
                    processM3u8Video(videoPath)
                }
                else -> {
                    Log.w(TAG, "不支持的视频类型: $videoType")
                }
            }

            Log.d(TAG, "视频处理完成")

        } catch (e: Exception) {
            Log.e(TAG, "处理视频文件时出错: ${e.message}", e)
        }
    }

    /**
     * 检测是否为M4S格式（FMP4）
     */
    private fun hasM4sSegments(videoPath: String): Boolean {
        // Returns true once index.m3u8 mentions init.mp4 or .m4s; otherwise looks for a file
        // ending in .m4s under segments. A missing playlist, a missing directory or a null listing
        // counts as false.
        return try {
            // 检查index.m3u8中是否有init.mp4或m4s段
            val m3u8File = File(videoPath, "index.m3u8")
            if (m3u8File.exists()) {
                val content = m3u8File.readText()
                // A plain substring test on the whole playlist text.
                if (content.contains("init.mp4") || content.contains(".m4s")) {
                    return true
                }
            }
            // 检查是否有m4s分片文件
            val segmentsDir = File(videoPath, "segments")
            if (segmentsDir.exists() && segmentsDir.isDirectory) {
                segmentsDir.listFiles()?.any { it.name.endsWith(".m4s", ignoreCase = true) } ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "检测M4S格式失败: ${e.message}", e)
            false
        }
    }

    /**
     * 处理M3U8视频，保留 original 结构
     */
    private fun processM3u8Video(videoPath: String) {
        val videoDir = File(videoPath)
        if (!videoDir.exists() || !videoDir.isDirectory) {
            Log.e(TAG, "视频目录不存在或不是目录: $videoPath")
            return
        }

        try {
            Log.d(TAG, "处理M3U8视频，保留原始结构: $videoPath")

            // 检查M3U8文件是否存在
            val m3u8File = File(videoDir, "index.m3u8")
            // Without index.m3u8, neither the marker files nor the legacy files are created.
            if (!m3u8File.exists()) {
                Log.e(TAG, "M3U8文件不存在: ${m3u8File.absolutePath}")
                return
            }

            // 创建标记文件，表示处理完成
            val processedFile = File(videoDir, "processed.flag")
            // createNewFile returns false when the flag already exists, which is not treated as an
            // error, so a repeat run keeps the old flag.
            processedFile.createNewFile()

            // 创建处理信息文件
            val processInfoFile = File(videoDir, "process_info.txt")
            // The time is the raw millisecond value from currentTimeMillis; the file is
            // overwritten on each run.
            val info = "处理完成时间: ${System.currentTimeMillis()}\n处理方式: 保留原始M3U8+TS/M4S结构\n"
            processInfoFile.writeText(info)

            // 创建兼容旧版系统的文件结构
            createLegacyFiles(videoPath)

            Log.d(TAG, "M3U8视频处理完成: $videoPath")

        } catch (e: Exception) {
            Log.e(TAG, "处理M3U8视频时出错: ${e.message}", e)
        }
    }

    /**
     * 创建兼容旧版M3U8Downloader系统的文件结构
     */
    private fun createLegacyFiles(videoPath: String) {
        try {
            // The folder name is the text after the last "/", e.g. "/data/videos/abc" gives "abc".
            val videoId = videoPath.split("/").last() // 获取videoId

            // 检查task_info.json是否存在
            val taskInfoFile = File(videoPath, "task_info.json")
            if (!taskInfoFile.exists()) {
                Log.w(TAG, "任务信息文件不存在: $taskInfoFile")
                return
            }

            // 读取task_info.json
            val taskInfoContent = taskInfoFile.readText()
            // Malformed JSON throws JSONException here; the outer catch logs it and no legacy
            // files are written.
            val taskInfo = JSONObject(taskInfoContent)

            // 获取基本信息
            val videoUrl = taskInfo.optString("url", "")
            val title = taskInfo.optString("title", "Unknown")
            val posterUrl = taskInfo.optString("posterUrl", "")

            if (videoUrl.isEmpty()) {
                Log.w(TAG, "任务URL为空")
                return
            }

            // 创建M3u8Downloader目录结构
            val m3u8DownloaderDir = File(Environment.getExternalStorageDirectory(), "M3u8Downloader/$videoId")
            if (!m3u8DownloaderDir.exists()) {
                m3u8DownloaderDir.mkdirs()
            }

            // 创建json.txt文件
            val jsonFile = File(m3u8DownloaderDir, "json.txt")
            // totalTs and curTs both take segmentsCount, defaulting to 1, so the two are always
            // equal; bandWidth and the false flags are fixed values.
            val jsonContent = JSONObject().apply {
                put("url", videoUrl)
                put("name", title)
                put("bandWidth", 0)
                put("merage", false)
                put("saveDir", videoPath)
                put("freezeStop", false)
                put("totalTs", taskInfo.optInt("segmentsCount", 1))
                put("curTs", taskInfo.optInt("segmentsCount", 1))
                put("isM4s", hasM4sSegments(videoPath)) // 动态检测M4S格式
            }.toString()

            // FileOutputStream truncates an existing json.txt, and use closes the stream even if
            // write throws.
            FileOutputStream(jsonFile).use {
                it.write(jsonContent.toByteArray())
                it.flush()
            }
            Log.d(TAG, "Legacy json.txt created at ${jsonFile.absolutePath}")

            // 创建link文件（指向原始M3U8结构）
            val linkFile = File(m3u8DownloaderDir, "index.m3u8.link")
            // The link file is a text file holding the absolute playlist path, not a filesystem
            // link.
            val m3u8Path = File(videoPath, "index.m3u8").absolutePath
            linkFile.writeText(m3u8Path)
            Log.d(TAG, "创建了指向原始M3U8的链接文件: ${linkFile.absolutePath}")

        } catch (e: Exception) {
            Log.e(TAG, "创建旧版系统文件失败: ${e.message}", e)
        }
    }
}
