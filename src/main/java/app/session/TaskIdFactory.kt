/*
 * Builds underscore-joined task ids that start with a type word and end with the current
 * millisecond time and a process-wide counter, and splits them back into TaskInfo. The counter
 * keeps ids made in the same millisecond distinct. parseTaskId reads only the first field and the
 * last two, so it depends on this layout.
 */
package app.session

import java.util.concurrent.atomic.AtomicLong

/**
 * TaskId generation and parsing helpers.
 */
object TaskIdFactory {
    private val SEQUENCE = AtomicLong(0L)

    fun newParseTaskId(prefix: Int, sourceIndex: Int, vodId: Int): String {
        return "parse_${prefix}_${sourceIndex}_${vodId}_${System.currentTimeMillis()}_${SEQUENCE.incrementAndGet()}"
    }

    fun newSwitchTaskId(vodId: Int): String {
        return "switch_${vodId}_${System.currentTimeMillis()}_${SEQUENCE.incrementAndGet()}"
    }

    fun newCacheTaskId(prefix: Int, operation: String): String {
        return "cache_${operation}_${prefix}_${System.currentTimeMillis()}_${SEQUENCE.incrementAndGet()}"
    }

    fun newTaskIdWithParams(prefix: String, params: Map<String, Any?>): String {
        // Values go in through string templates, so null becomes "null"; an underscore inside a
        // key or value adds fields, though the last two still parse.
        val paramStr = params.entries.joinToString("_") { "${it.key}_${it.value}" }
        return "${prefix}_${paramStr}_${System.currentTimeMillis()}_${SEQUENCE.incrementAndGet()}"
    }

    /**
     * Example: "switch_42_1000_7" splits into four parts, giving type "switch", timestamp 1000 and
     * sequence 7. A non-numeric tail gives 0, not null; fewer than three parts gives null.
     */
    fun parseTaskId(taskId: String): TaskInfo? {
        return try {
            val parts = taskId.split("_")
            if (parts.size < 3) return null
            TaskInfo(
                type = parts[0],
                timestamp = parts[parts.size - 2].toLongOrNull() ?: 0L,
                sequence = parts[parts.size - 1].toLongOrNull() ?: 0L,
                parts = parts.toList()
            )
        } catch (_: Exception) {
            null
        }
    }

    data class TaskInfo(
        val type: String,
        val timestamp: Long,
        val sequence: Long,
        val parts: List<String>
    ) {
        /**
         * For ids from newTaskIdWithParams the type is the prefix's first underscore field, so
         * these flags hold only when that field is one of these words.
         */
        val isParse: Boolean get() = type == "parse"
        val isSwitch: Boolean get() = type == "switch"
        val isCache: Boolean get() = type == "cache"

        val timeMillis: Long get() = timestamp
        val taskType: String get() = type
    }
}
