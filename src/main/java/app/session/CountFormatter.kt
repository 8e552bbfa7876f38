package app.session

/**
 * The time shown on a comment or reply: how long ago it was posted, from its creation time
 * (epoch seconds; milliseconds are accepted too), or the server's own time text when there is
 * no usable timestamp.
 */
object CountFormatter {

    fun format(createTime: Number?, createTimeText: String?): String {
        val raw = createTime?.toLong() ?: 0L
        if (raw <= 0L) return createTimeText?.trim().orEmpty()
        val seconds = if (raw > 10_000_000_000L) raw / 1000L else raw
        val diff = System.currentTimeMillis() / 1000L - seconds
        // A month counts as 30 days and a year as 365; a time ahead of the clock shows "刚刚".
        return when {
            diff < 60L -> "刚刚"
            diff < 3600L -> "${diff / 60L}分钟前"
            diff < 86400L -> "${diff / 3600L}小时前"
            diff < 604800L -> "${diff / 86400L}天前"
            diff < 2592000L -> "${diff / 604800L}周前"
            diff < 31536000L -> "${diff / 2592000L}个月前"
            else -> "${diff / 31536000L}年前"
        }
    }
}
