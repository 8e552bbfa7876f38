/*
 * Groups download tasks into series for display and orders both the groups and the episodes inside
 * each one. The group key is the task's own group title when set; otherwise a series title is
 * parsed from the task title; otherwise it is the task id. The regex helpers here feed both the
 * key choice and the episode sort.
 */
package download.presentation.viewmodel

import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadTask

object EpisodeGrouper {
    fun extractSeriesTitle(title: String): String? {
        val trimmed = title.trim()
        if (trimmed.isBlank()) return null

        // Patterns are tried in order, and the first non-blank capture wins. For "Show Episode 3",
        // the lazy group plus the optional separator yields "Show".
        val patterns = listOf(
            Regex("^(.*?)[\\s_-]?第\\s*\\d+\\s*[集话季].*$"),
            Regex("^(.*?)[\\s_-]?Episode\\s*\\d+.*$", RegexOption.IGNORE_CASE),
            Regex("^(.*?)[\\s_-]?EP?\\s*\\d+.*$", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val match = pattern.find(trimmed) ?: continue
            val seriesTitle = match.groups[1]?.value?.trim()?.ifBlank { null }
            if (seriesTitle != null) return seriesTitle
        }

        // This is a fallback for titles like "Show - Pilot", which gives "Show". Index 0 is
        // excluded, so a leading " - " yields null.
        val splitIndex = trimmed.indexOf(" - ")
        if (splitIndex > 0) {
            return trimmed.substring(0, splitIndex).trim().ifBlank { null }
        }
        return null
    }

    fun groupTasksByEpisode(tasks: List<DownloadTask>): List<DownloadEpisodeGroup> {
        if (tasks.isEmpty()) return emptyList()

        // A linked map keeps groups in first-seen order, which survives the stable sort below for
        // tied groups.
        val grouped = linkedMapOf<String, MutableList<DownloadTask>>()
        tasks.forEach { task ->
            val explicitGroupKey = task.groupTitle?.takeIf { it.isNotBlank() }
            // Falling back to the id keeps each unrecognised task in a group of its own.
            val groupKey = explicitGroupKey ?: extractSeriesTitle(task.title) ?: task.id
            grouped.getOrPut(groupKey) { mutableListOf() }.add(task)
        }

        // Larger groups come first, then groups with more completed tasks, then groups with higher
        // progress.
        val comparator = compareByDescending { group: DownloadEpisodeGroup -> group.totalCount }
            .thenByDescending { group: DownloadEpisodeGroup -> group.completedCount }
            .thenByDescending { group: DownloadEpisodeGroup -> group.progress }

        return grouped.map { (key, groupTasks) ->
            val sortedTasks = groupTasks
                .sortedWith(compareBy<DownloadTask> { task -> episodeNumberOf(task.title) ?: Int.MAX_VALUE }
                    .thenBy { task -> task.createTime })
            DownloadEpisodeGroup(
                key = key,
                title = groupTasks.firstOrNull()?.groupTitle?.takeIf { it.isNotBlank() }
                    ?: extractSeriesTitle(groupTasks.firstOrNull()?.title ?: key)
                    ?: key,
                coverUrl = groupTasks.firstNotNullOfOrNull { task -> task.posterUrl?.takeIf { it.isNotBlank() } },
                tasks = sortedTasks
            )
        }.sortedWith(comparator)
    }

    /**
     * For example, "第 12 集" gives 12. A digit run too large for Int gives null, so the next
     * pattern is tried.
     */
    private fun episodeNumberOf(title: String): Int? {
        val patterns = listOf(
            Regex("第\\s*(\\d+)\\s*[集话季]"),
            Regex("(?:EP|Episode)\\s*(\\d+)", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val value = pattern.find(title)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null) return value
        }
        return null
    }
}
