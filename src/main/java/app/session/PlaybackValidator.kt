/*
 * Stateless checks over playback inputs, each returning a ValidationResult whose flag, message and
 * details map describe one aspect: cache age, URL scheme, index ranges, player position or a
 * switch between videos. validateVideoPlayback runs the bean, URL and parameter checks in a fixed
 * order and folds them into one result. Callers can then print any result through logResult, whose
 * default tag is TAG. Messages join every issue found, not only the first.
 */
package app.session

import android.util.Log
import cn.zentetra.vod.bean.VodBean

object PlaybackValidator {

    const val TAG = "StateValidator"

    /** 校验缓存是否可用 */
    fun validateCache(cacheExists: Boolean, cacheAge: Long, maxAge: Long): ValidationResult {
        if (!cacheExists) {
            return ValidationResult(false, "缓存不存在", mapOf("cacheExists" to cacheExists, "cacheAge" to cacheAge, "maxAge" to maxAge))
        }
        // The comparison is strictly greater, so an age equal to maxAge still counts as valid.
        val isExpired = cacheAge > maxAge
        return ValidationResult(
            isValid = !isExpired,
            message = if (isExpired) "缓存已过期" else "缓存有效",
            details = mapOf("cacheExists" to cacheExists, "cacheAge" to cacheAge, "maxAge" to maxAge, "isExpired" to isExpired)
        )
    }

    /** 校验播放 URL 是否有效 */
    fun validatePlayUrl(playUrl: String?): ValidationResult {
        if (playUrl.isNullOrBlank()) {
            return ValidationResult(false, "播放URL为空", emptyMap())
        }
        val isValid = playUrl.startsWith("http://") || playUrl.startsWith("https://") || playUrl.startsWith("rtmp://") || playUrl.startsWith("rtsp://")
        return ValidationResult(
            isValid = isValid,
            message = if (isValid) "播放URL有效" else "播放URL格式无效",
            details = mapOf("url" to playUrl, "urlLength" to playUrl.length)
        )
    }

    /** 校验播放参数是否合法（sourceIndex、urlIndex、playListSize） */
    fun validatePlayParams(sourceIndex: Int, urlIndex: Int, playListSize: Int): ValidationResult {
        val issues = mutableListOf<String>()
        if (sourceIndex < 0) issues.add("播放源索引为负数")
        if (urlIndex < 0) issues.add("URL索引为负数")
        // The range check on urlIndex only runs for a non-empty list, so a size of 0 reports only
        // the empty-list issue. For example, urlIndex 3 with size 3 adds the out-of-range issue,
        // since the valid indices are 0 to 2.
        if (playListSize <= 0) issues.add("播放列表为空")
        else if (urlIndex >= playListSize) issues.add("URL索引超出范围")

        val isValid = issues.isEmpty()
        return ValidationResult(
            isValid = isValid,
            message = if (isValid) "播放参数有效" else "播放参数无效：${issues.joinToString(", ")}",
            details = mapOf("sourceIndex" to sourceIndex, "urlIndex" to urlIndex, "playListSize" to playListSize, "issues" to issues)
        )
    }

    /** 校验播放器状态（ID、URL、进度等） */
    fun validatePlayerState(vodId: Int, playUrl: String, position: Long, duration: Long): ValidationResult {
        val issues = mutableListOf<String>()
        if (vodId <= 0) issues.add("视频ID无效")
        if (playUrl.isBlank()) issues.add("播放URL为空")
        if (position < 0) issues.add("播放位置为负数")
        if (duration < 0) issues.add("视频时长为负数")
        // Position is compared with duration only when duration is positive, so a duration of 0
        // never flags an overrun.
        if (duration > 0 && position > duration) issues.add("播放位置超出视频时长")

        val isValid = issues.isEmpty()
        // Progress is a percentage guarded against division by zero. Position 30000 with duration
        // 120000 gives 25.0, and duration 0 gives 0.
        return ValidationResult(
            isValid = isValid,
            message = if (isValid) "播放器状态有效" else "播放器状态无效：${issues.joinToString(", ")}",
            details = mapOf("vodId" to vodId, "playUrl" to playUrl, "position" to position, "duration" to duration, "progress" to if (duration > 0) position.toFloat() / duration * 100 else 0f, "issues" to issues)
        )
    }

    /** 综合校验视频播放状态，返回验证结果 */
    fun validateVideoPlayback(bean: VodBean?, playUrl: String?, sourceIndex: Int, urlIndex: Int): ValidationResult {
        val results = mutableListOf<ValidationResult>()

        // 1. VodBean 校验
        results.add(validateVodBean(bean))

        // 2. 播放 URL 校验
        results.add(validatePlayUrl(playUrl))

        // 3. 播放参数校验（从 VodBean 内部获取 playFromList）
        val playFrom = bean?.playFromList
        // A null bean, a null playFromList or a sourceIndex outside its indices yields a null
        // urlList and a size of 0. validatePlayParams then reports an empty playlist instead of
        // throwing.
        val urlList = playFrom?.takeIf { sourceIndex in it.indices }?.get(sourceIndex)?.urlList
        val listSize = urlList?.size ?: 0
        results.add(validatePlayParams(sourceIndex, urlIndex, listSize))

        // The details below read results by position, so the three adds above must keep the order
        // bean, URL, parameters.
        val allValid = results.all { it.isValid }
        val allIssues = results.filter { !it.isValid }.map { it.message }
        return ValidationResult(
            isValid = allValid,
            message = if (allValid) "视频播放状态有效" else "视频播放状态无效：${allIssues.joinToString("; ")}",
            details = mapOf(
                "vodBeanValid" to results[0].isValid,
                "playUrlValid" to results[1].isValid,
                "paramsValid" to results[2].isValid,
                "playListSize" to listSize,
                "sourceIndex" to sourceIndex,
                "urlIndex" to urlIndex,
                "issues" to allIssues
            )
        )
    }

    /** 校验视频切换是否有效（ID 与 URL 均须不同） */
    fun validateSwitch(oldVodId: Int, newVodId: Int, oldUrl: String, newUrl: String): ValidationResult {
        // Both must differ, so the same id with a new URL, or a new id with the same URL, is
        // rejected.
        val isValid = (oldVodId != newVodId) && (oldUrl != newUrl)
        return ValidationResult(
            isValid = isValid,
            message = if (isValid) "视频切换有效" else "视频切换无效：相同视频或相同URL",
            details = mapOf("oldVodId" to oldVodId, "newVodId" to newVodId, "oldUrl" to oldUrl, "newUrl" to newUrl)
        )
    }

    /** 校验 VodBean 基础字段是否完整 */
    fun validateVodBean(bean: VodBean?): ValidationResult {
        if (bean == null) {
            return ValidationResult(false, "视频信息为空", emptyMap())
        }
        val issues = mutableListOf<String>()
        if (bean.vodId <= 0) issues.add("视频ID无效")
        if (bean.vodName.isNullOrBlank()) issues.add("视频名称为空")
        if (bean.playFromList.isNullOrEmpty()) issues.add("播放源列表为空")

        val isValid = issues.isEmpty()
        return ValidationResult(
            isValid = isValid,
            message = if (isValid) "视频信息完整" else "视频信息不完整：${issues.joinToString(", ")}",
            details = mapOf("vodId" to bean.vodId, "vodName" to (bean.vodName ?: ""), "playListSize" to (bean.playFromList?.size ?: 0), "issues" to issues)
        )
    }

    /** 校验结果：是否通过、文字说明、详细字段 map */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val details: Map<String, Any>
    ) {
        fun detailsSummary(): String {
            // Entries print in the map's insertion order, which mapOf keeps.
            return details.entries.joinToString(", ") { (k, v) -> "$k=$v" }
        }

        fun logResult(tag: String = PlaybackValidator.TAG) {
            // Details are logged only for failures; a passing result logs just its message.
            if (isValid) {
                Log.d(tag, "验证通过: $message")
            } else {
                Log.w(tag, "验证失败: $message")
                Log.d(tag, "验证详情: $details")
            }
        }
    }
}
