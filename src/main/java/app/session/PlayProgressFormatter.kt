package app.session

/**
 * The progress line of a play-history entry, from its duration (seconds), position and
 * watched fraction: "已看完" from 98% on, "观看不足1%" below 1%, otherwise "观看至 N%".
 */
object PlayProgressFormatter {

    fun format(durationSeconds: Number?, curProgress: Number?, percentage: Number?): String {
        val duration = durationSeconds?.toLong() ?: 0L
        val position = curProgress?.toLong() ?: 0L
        // The stored fraction decides (0..1, or 0..100 in older records); without one, the
        // position against the duration, both in seconds as the server reports them.
        val fraction = percentage?.toDouble() ?: 0.0
        val ratio = when {
            fraction > 1.0 -> fraction / 100.0
            fraction > 0.0 -> fraction
            duration > 0L && position > 0L -> position.toDouble() / duration.toDouble()
            else -> 0.0
        }.coerceIn(0.0, 1.0)
        return when {
            ratio >= 0.98 -> "已看完"
            ratio < 0.01 -> "观看不足1%"
            else -> "观看至 ${(ratio * 100).toInt()}%"
        }
    }
}
