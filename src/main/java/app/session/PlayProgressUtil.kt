/*
 * Stores each video's playback position, its duration and a completed flag in SPUtils preferences.
 * All three keys come from buildProgressKey, with "_duration" and "_completed" added for the last
 * two. saveProgress writes position and duration, but above 98% it removes them and sets the
 * completed flag instead. markCompleted and clearProgress work on the same three keys, so a change
 * to the key format must be made in every method. The read methods turn the stored pair into
 * display values, and getWatchedText can also write the completed flag. resolveM3u8Path is
 * separate and maps a directory to a playlist file inside it.
 */
package app.session

import android.util.Log
import com.blankj.utilcode.util.SPUtils
import java.io.File

/**
 * 播放进度管理工具类
 * 用于保存和读取视频播放进度
 */
object PlayProgressUtil {
    const val TAG = "PlayProgressUtil"

    /**
     * 保存播放进度
     */
    fun saveProgress(videoPath: String?, currentPosition: Long, duration: Long) {
        // A position or duration of zero or less is ignored, so any earlier stored value is kept
        // rather than overwritten. A zero duration also never reaches the division below.
        if (videoPath.isNullOrEmpty() || currentPosition <= 0 || duration <= 0) {
            return
        }

        // The key uses the path's String.hashCode, so two different paths with the same hash share
        // one record.
        val key = buildProgressKey(videoPath)
        val durationKey = "${key}_duration"
        val completedKey = "${key}_completed"

        // 如果播放进度超过98%，认为已看完
        val progress = currentPosition.toFloat() / duration.toFloat()
        // Example: 99,000 of 100,000 ms gives 0.99, so the record is cleared and marked completed.
        // Exactly 98,000 gives 0.98, which is stored as progress because the test is strict.
        if (progress > 0.98f) {
            // 清除播放进度记录
            SPUtils.getInstance().remove(key)
            SPUtils.getInstance().remove(durationKey)
            // 记录为已看完
            SPUtils.getInstance().put(completedKey, true)
            Log.d(TAG, "播放完成，清除进度记录并标记为已看完: $videoPath")
            return
        }

        // Saving partial progress leaves any earlier completed flag in place, and getWatchedText
        // checks that flag first.
        SPUtils.getInstance().put(key, currentPosition)
        SPUtils.getInstance().put(durationKey, duration)
        Log.d(TAG, "保存播放进度: $videoPath - $currentPosition/$duration (${progress * 100}%)")
    }

    /**
     * 获取保存的进度和时间
     * @return Pair<进度时间, 总时长>
     */
    fun getProgressAndDuration(videoPath: String?): Pair<Long, Long> {
        if (videoPath.isNullOrEmpty()) {
            return Pair(0L, 0L)
        }

        val key = buildProgressKey(videoPath)
        val durationKey = "${key}_duration"
        
        // Missing keys read as 0, so an unknown video yields (0, 0), the same as a null or empty
        // path.
        val positionMs = SPUtils.getInstance().getLong(key, 0L)
        val durationMs = SPUtils.getInstance().getLong(durationKey, 0L)
        
        return Pair(positionMs, durationMs)
    }

    /**
     * 获取进度百分比 (0-100)
     */
    fun getProgressPercent(videoPath: String?): Int {
        if (videoPath.isNullOrEmpty()) {
            return 0
        }
        
        val (positionMs, durationMs) = getProgressAndDuration(videoPath)
        if (positionMs <= 0 || durationMs <= 0) {
            return 0
        }
        
        val progressFloat = positionMs.toFloat() / durationMs.toFloat()
        // 如果播放了不足1%或超过98%，不显示进度
        if (progressFloat < 0.01f || progressFloat > 0.98f) {
            return 0
        }
        
        return (progressFloat * 100).toInt()
    }
    
    /**
     * 获取"已观看"或"已看完"文本
     * @return 已观看百分比文本或"已看完"，如果无记录或不满足显示条件返回null
     */
    fun getWatchedText(videoPath: String?): String? {
        if (videoPath.isNullOrEmpty()) {
            return null
        }
        
        // 检查是否已看完
        val completedKey = "${buildProgressKey(videoPath)}_completed"
        // The completed flag takes priority over any stored position, so a finished video needs no
        // progress keys to report "已看完".
        if (SPUtils.getInstance().getBoolean(completedKey, false)) {
            return "已看完"
        }
        
        val (positionMs, durationMs) = getProgressAndDuration(videoPath)
        if (positionMs <= 0 || durationMs <= 0) {
            return null
        }
        
        val progressFloat = positionMs.toFloat() / durationMs.toFloat()
        // 如果播放了不足3%，不显示进度
        if (progressFloat < 0.03f) {
            return null
        }
        
        // 如果超过98%，认为已看完
        if (progressFloat > 0.98f) {
            // 标记为已看完
            markCompleted(videoPath)
            // The markCompleted call above has already set the completed flag and removed the
            // position and duration, so this read method changes stored state.
            return "已看完"
        }
        
        val percent = (progressFloat * 100).toInt()
        return "已观看 $percent%"
    }
    
    /**
     * 标记视频为已看完
     */
    fun markCompleted(videoPath: String?) {
        if (videoPath.isNullOrEmpty()) {
            return
        }
        
        val completedKey = "${buildProgressKey(videoPath)}_completed"
        // The flag is written before the progress keys are removed. Only clearProgress removes
        // this flag again.
        SPUtils.getInstance().put(completedKey, true)
        
        // 清除播放进度记录
        val key = buildProgressKey(videoPath)
        val durationKey = "${key}_duration"
        SPUtils.getInstance().remove(key)
        SPUtils.getInstance().remove(durationKey)
        
        Log.d(TAG, "标记视频为已看完: $videoPath")
    }
    
    /**
     * 检查视频是否已看完
     */
    fun isCompleted(videoPath: String?): Boolean {
        if (videoPath.isNullOrEmpty()) {
            return false
        }
        
        val completedKey = "${buildProgressKey(videoPath)}_completed"
        return SPUtils.getInstance().getBoolean(completedKey, false)
    }

    /**
     * 清除播放进度
     */
    fun clearProgress(videoPath: String?) {
        if (videoPath.isNullOrEmpty()) {
            return
        }

        val key = buildProgressKey(videoPath)
        val durationKey = "${key}_duration"
        val completedKey = "${key}_completed"
        // Unlike markCompleted, this removes all three keys, so afterwards isCompleted returns
        // false and getWatchedText returns null.
        SPUtils.getInstance().remove(key)
        SPUtils.getInstance().remove(durationKey)
        SPUtils.getInstance().remove(completedKey)
        Log.d(TAG, "清除播放进度: $videoPath")
    }

    /**
     * 构建进度保存的key
     */
    fun buildProgressKey(videoPath: String?): String {
        // 使用视频路径的hashcode作为key
        return if (!videoPath.isNullOrEmpty()) {
            "VIDEO_PROGRESS_${videoPath.hashCode()}"
        } else {
            "INVALID_PATH"
        }
    }

    /**
     * 解析 M3U8 文件路径
     * 如果是目录，尝试找到其中的 index.m3u8 或第一个 .m3u8 文件
     */
    fun resolveM3u8Path(path: String?): String? {
        // A null or empty input is returned unchanged rather than replaced by null.
        if (path.isNullOrEmpty()) {
            return path
        }
        val file = File(path)
        if (!file.exists()) {
            // 文件不存在，直接返回原始路径
            return path
        }
        
        // A regular file that exists is returned as given; only a directory is searched.
        if (file.isDirectory) {
            // 如果是目录，尝试找到 index.m3u8 或第一个 .m3u8 文件
            val indexFile = File(file, "index.m3u8")
            if (indexFile.exists()) {
                return indexFile.absolutePath
            }
            
            // 尝试找到目录中的所有 .m3u8 文件
            val m3u8Files = file.listFiles()?.filter { it.name.endsWith(".m3u8") }
            // When listFiles returns null, the directory counts as having no match. The first
            // match follows listFiles order, which the filter does not sort.
            if (!m3u8Files.isNullOrEmpty()) {
                return m3u8Files[0].absolutePath
            }
        }
        
        // A directory without any .m3u8 file falls through here and its own path is returned.
        return path
    }
}
