package app.session

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date and time texts for lists.
 */
object TimeFormatter {

    /** Epoch milliseconds as "yyyy-MM-dd HH:mm" in the device's time zone. */
    fun formatTimestampShort(timestampMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestampMillis))

    /**
     * A watch time (epoch seconds; milliseconds are accepted too) as the period it falls in:
     * "刚刚", "N分钟前", "N小时前", "昨天", "7天内" or "更早". Zero or negative means unknown
     * and gives "更早"; a time ahead of the clock gives "刚刚".
     */
    fun formatTime(timestamp: Long): String {
        if (timestamp <= 0L) return "更早"
        val seconds = if (timestamp > 10_000_000_000L) timestamp / 1000L else timestamp
        val nowMillis = System.currentTimeMillis()
        val diff = nowMillis / 1000L - seconds
        if (diff < 60L) return "刚刚"
        if (diff < 3600L) return "${diff / 60L}分钟前"
        if (diff < 86400L) return "${diff / 3600L}小时前"

        val startOfToday = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val startOfYesterday = startOfToday - 86_400_000L
        val millis = seconds * 1000L
        if (millis >= startOfYesterday) return "昨天"
        if (millis >= startOfToday - 7L * 86_400_000L) return "7天内"
        return "更早"
    }
}
