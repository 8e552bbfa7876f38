/*
 * Converts one UcPlayProgressItemBean into a PlayScoreBean in a single pass, with TitleNormalizer
 * deciding the episode label. That label then sets typeId. Progress is stored in seconds along
 * with a 0–1 percentage, and Long ids are capped so they fit in Int. The platform string and the
 * last-play timestamp are converted by the two helpers below, and each helper returns a default
 * instead of throwing.
 */
package app.session

import app.playback.TitleNormalizer
import cn.zentetra.vod.bean.PlayScoreBean
import cn.zentetra.vod.bean.UcPlayProgressItemBean

/**
 * 播放历史映射器
 * 将 UcPlayProgressItemBean 映射为 PlayScoreBean
 */
object PlayScoreMapper {

    /**
     * 将 UcPlayProgressItemBean 映射为 PlayScoreBean
     */
    @JvmStatic
    fun toPlayScoreBean(item: UcPlayProgressItemBean): PlayScoreBean {
        return PlayScoreBean().apply {
            // 基础播放信息映射
            vodName = item.title.orEmpty()
            
            // 清理剧集显示名称，去除首尾空白
            val cleanEpisodeName = item.episodeDisplay
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            
            // 清理副标题，去除首尾空白
            val cleanSubTitle = item.subTitle
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            
            // Movie types get an empty label. Otherwise the trimmed subtitle is preferred, and the
            // episode display name is used only when the subtitle is null or blank.
            vodSelectedWorks = when {
                TitleNormalizer.isMovieType(item.contentType) -> ""
                cleanSubTitle != null -> TitleNormalizer.extractLabel(item.title.orEmpty(), cleanSubTitle)
                else -> TitleNormalizer.extractLabel(item.title.orEmpty(), cleanEpisodeName)
            }
            // typeId follows the label: a non-empty label gives 3, and an empty one, including
            // every movie type, gives 1.
            if (vodSelectedWorks.isNotEmpty()) {
                typeId = 3
            } else {
                typeId = 1
            }
            
            // 集数ID映射到 goEpisodeId，限制在Int32范围内
            goEpisodeId = item.episodeId?.takeIf { it > 0L }
                ?.coerceAtMost(Int.MAX_VALUE.toLong())
                ?.toInt()
                ?: 0
            
            // 设置为秒制
            isProgressInSeconds = true
            vodImgUrl = item.cover.orEmpty()
            
            // 计算进度百分比
            val duration = item.durationSeconds
            val current = item.progressSeconds
            // Example: 1,800 of 3,600 seconds gives 0.5. Progress past the duration is capped at
            // 1, and a duration of zero or less gives 0 without dividing.
            percentage = if (duration > 0) {
                (current.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
            
            // 其他字段映射，确保在Int32范围内
            vodId = item.contentId.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            urlIndex = 0
            playSourceIndex = 0
            // curProgress keeps the raw progress seconds without any cap, while percentage is
            // capped.
            curProgress = current
            durationSeconds = duration
            // Example: an id of 3,000,000,000 becomes 2,147,483,647, so large ids that differ all
            // end up as the same value.
            recordId = item.id.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            
            // 设备类型映射
            deviceType = toDeviceType(item.platform)
            
            // 解析 lastPlayAtValue 为 lastViewTime
            lastViewTime = parseTimeToSeconds(item.lastPlayAt)
        }
    }

    /**
     * 解析时间字符串为秒级时间戳
     */
    @JvmStatic
    fun parseTimeToSeconds(timeStr: String?): Long {
        if (timeStr.isNullOrBlank()) {
            return 0L
        }
        
        // A 'T' separator becomes a space and the text is cut to 19 characters, which drops
        // fractional seconds and any zone suffix. The date is then read in the default zone,
        // because the SimpleDateFormat sets none.
        return try {
            // 取前19个字符去除毫秒: "yyyy-MM-dd HH:mm:ss"
            val cleanTime = timeStr.trim().replace('T', ' ').take(19)
            
            // 解析日期
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            // parse throws on text it cannot read, and the catch turns that into 0.
            val date = sdf.parse(cleanTime)
            
            // Dividing milliseconds by 1,000 truncates, giving whole epoch seconds.
            date?.let { it.time / 1_000L } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * 设备类型映射
     * pc/web -> "pc", tv -> "tv", 其他 -> "mobile"
     */
    fun toDeviceType(platform: String?): String {
        // Lowercasing makes "PC" or "Web" match too. Null, empty and unknown values all become
        // "mobile".
        return when (platform?.lowercase()) {
            "pc", "web" -> "pc"
            "tv" -> "tv"
            else -> "mobile"
        }
    }
}
