/*
 * Looks up a member group in App.startBean by id and places a growth value among that group's
 * growth levels. getGrowthLevels sorts the levels by growth and then by level, and findGrowthMatch
 * scans that sorted list by each item's range start and end. It returns the matched index, the
 * matched level and the level after it. Values below, above or between ranges get index -1 or the
 * last level as current.
 */
package app.session

import cn.zentetra.vod.App
import cn.zentetra.vod.bean.StartBean.MemberGroupGrowthLevelItem
import cn.zentetra.vod.bean.StartBean.MemberGroupItem

object GrowthLevelMatcher {

    @JvmStatic
    fun findMemberGroup(groupId: Int): MemberGroupItem? {
        // Non-positive ids never match, so they return null without reading startBean.
        if (groupId <= 0) return null
        val groups = App.startBean?.getMemberGroup()
        return groups?.firstOrNull { it.getId() == groupId.toLong() }
    }

    @JvmStatic
    fun getGrowthLevels(groupId: Int): List<MemberGroupGrowthLevelItem> {
        val group = findMemberGroup(groupId) ?: return emptyList()
        val levels = group.getGrowthLevel() ?: return emptyList()
        return levels.sortedWith(
            compareBy<MemberGroupGrowthLevelItem> { it.getGrowth() }
                .thenBy { it.getLevel() }
        )
    }

    data class GrowthMatch(
        val matchedIndex: Int,
        val current: MemberGroupGrowthLevelItem?,
        val next: MemberGroupGrowthLevelItem?,
        val sorted: List<MemberGroupGrowthLevelItem>
    )

    @JvmStatic
    fun findGrowthMatch(groupId: Int, growthValue: Int): GrowthMatch {
        val levels = getGrowthLevels(groupId)
        if (levels.isEmpty()) {
            return GrowthMatch(-1, null, null, levels)
        }

        /**
         * Negative growth is compared as 0, e.g. -5 becomes 0.
         */
        val v = growthValue.toLong().coerceAtLeast(0L)
        val first = levels.first()
        val last = levels.last()

        /**
         * Below the first range there is no current level and the first level is offered as next;
         * past the last range end the last level is current with no next.
         */
        when {
            v < first.getRangeStart() -> {
                return GrowthMatch(-1, null, first, levels)
            }
            v > last.getRangeEnd() -> {
                return GrowthMatch(levels.lastIndex, last, null, levels)
            }
        }
        var matchedIndex = -1
        var matchedItem: MemberGroupGrowthLevelItem? = null
        for (i in levels.indices) {
            val item = levels[i]
            if (v >= item.getRangeStart() && v <= item.getRangeEnd()) {
                matchedIndex = i
                matchedItem = item
                break
            }
        }

        if (matchedItem != null) {
            val nextItem = if (matchedIndex < levels.lastIndex) levels[matchedIndex + 1] else null
            return GrowthMatch(matchedIndex, matchedItem, nextItem, levels)
        }

        // The value falls between two ranges: point to the first level above it.
        val i0 = levels.indexOfFirst { v < it.getRangeStart() }.takeIf { it >= 0 }
        /**
         * When no range starts above v, the last level is used as next, and coerceIn keeps the
         * index inside the list.
         */
        val nextIdx = (i0 ?: levels.lastIndex).coerceIn(0, levels.lastIndex)
        return GrowthMatch(-1, null, levels[nextIdx], levels)
    }

    @JvmStatic
    fun clampedStart(item: MemberGroupGrowthLevelItem?): Int {
        // A null item gives -1; otherwise a negative start is raised to 0 before the Long becomes
        // an Int.
        if (item == null) {
            return -1
        }
        return item.getRangeStart().coerceAtLeast(0L).toInt().coerceAtMost(Int.MAX_VALUE)
    }
}
