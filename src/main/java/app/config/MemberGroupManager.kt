/*
 * Caches member groups parsed from startup data and answers access and label questions from that
 * cache. updateMemberGroups must fill memberGroups first. While the cache is empty, several
 * methods fall back to fixed ids (3 as VIP, 4 as SVIP) or to default labels. A group counts as VIP
 * if its isVip flag is set or its name or code contains "VIP". It counts as SVIP only through a
 * "SVIP" substring. isAccessAllowed first checks the user's VIP status, then tries the
 * level-expanded list from filterAllowedGroups, and finally uses the areAllSvip and isSvipGroup
 * rules.
 */
package app.config

import cn.zentetra.vod.bean.StartBean

/**
 * 统一管理会员组标签及权限校验
 *
 * 负责功能:
 * 1. 从 startup 接口解析 member_groups 列表
 * 2. 提供根据 groupId 判断权限的方法
 * 3. 提供组名（标签）查询
 */
object MemberGroupManager {

    /**
     * Replaced as a whole list on each update and never changed in place; every query reads this
     * shared list.
     */
    @JvmField
    var memberGroups: List<Row> = emptyList()

    /** 会员组数据 */
    data class Row(
        val id: Int,
        val groupCode: String,
        val groupName: String,
        val isVip: Boolean,
        val level: Int,
        val sort: Int,
        val status: Int,
        val allowNonMemberTrySee: Boolean,
        val nonMemberTrySeeMinutes: Int
    )

    /**
     * 根据起始页数据更新会员组缓存
     */
    @JvmStatic
    fun updateMemberGroups(bean: StartBean?) {
        val rows = bean?.memberGroups
        if (rows.isNullOrEmpty()) {
            memberGroups = emptyList()
            return
        }

        // Ids are capped at Int.MAX_VALUE, and non-positive ids are dropped. Names and codes are
        // trimmed, and negative try-see minutes become 0. Duplicate ids are kept, and
        // findGroupById returns the first one.
        memberGroups = rows.mapNotNull { row ->
            val id = row.id.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            if (id <= 0) return@mapNotNull null
            Row(
                id = id,
                groupCode = row.groupCode.orEmpty().trim(),
                groupName = row.groupName.orEmpty().trim(),
                isVip = row.isVip,
                level = row.level,
                sort = row.sort,
                status = row.status,
                allowNonMemberTrySee = row.allowNonMemberTrySee,
                nonMemberTrySeeMinutes = row.nonMemberTrySeeMinutes.coerceAtLeast(0)
            )
        }
    }

    /**
     * 检查用户是否拥有指定组的权限
     *
     * @param userGroupId 用户当前组 ID
     * @param isMember 用户是否是会员
     * @param requiredGroupIds 需要权限的组 ID 列表
     * @return true 表示有权限观看，false 表示无权限
     */
    @JvmStatic
    fun isAccessAllowed(userGroupId: Int, isMember: Boolean, requiredGroupIds: Collection<Int>?): Boolean {
        // 免费内容：所有人都能访问
        if (!isMember) return true

        // 如果需要会员权限但用户无效会员组ID，直接拒绝（用户无会员组ID不能有等级）
        if (userGroupId <= 0) return false

        // 验证用户组是否是 VIP/高级组
        if (!isVipLevel(userGroupId)) return false

        // 如果没有指定具体的权限组，说明只要是会员就可以（检查已验证）
        val authorizedGroups = requiredGroupIds?.filter { it > 0 }?.distinct() ?: return true
        // If every required id was non-positive, any verified VIP user passes.
        if (authorizedGroups.isEmpty()) return true

        // 方法1：在（按等级扩展后的）授权组列表中
        val filteredGroups = filterAllowedGroups(authorizedGroups)
        // Example: required [3], where group 3 has level 1 and group 4 has level 2. The expanded
        // list is [3, 4], so user 4 passes here.
        if (userGroupId in filteredGroups) return true

        // 方法2：授权组并非全是 SVIP 时，已验证的 VIP/SVIP 用户均可访问
        if (!areAllSvip(authorizedGroups)) return true

        // 授权组都是 SVIP 级别时，只有 SVIP 用户能访问
        return isSvipGroup(userGroupId)
    }

    /**
     * 判断用户组是否是 SVIP 及以上
     */
    @JvmStatic
    fun isSvipGroup(groupId: Int): Boolean {
        if (groupId <= 0) return false
        // A loaded group decides by its name or code. Id 4 is treated as SVIP only when no group
        // with that id is loaded.
        findGroupById(groupId)?.let { return it.isSvip() }
        return groupId == 4
    }

    /**
     * 判断用户组是否是 VIP（包括 SVIP）
     * 
     * 优先根据服务端加载的会员组数据判断（vip 字段或名称包含VIP/SVIP）
     * 如果未加载会员组数据，使用硬编码的VIP组号（3=VIP, 4=SVIP）
     */
    @JvmStatic
    fun isVipLevel(groupId: Int): Boolean {
        if (groupId <= 0) return false
        if (memberGroups.isEmpty()) {
            // With the cache empty, only the fixed ids 3 and 4 count as VIP. Once the cache is
            // loaded, an id that is not found returns false.
            return groupId == 3 || groupId == 4
        }
        val group = findGroupById(groupId) ?: return false
        return group.isVipOrSvip()
    }

    /**
     * 获取允许的组ID列表（用于过滤数据源配置）
     *
     * 解析 allowed_group_ids 时自动扩展到等级不低于最低授权等级的启用 VIP/SVIP 组，
     * 使高等级用户能访问低等级权限标记的内容。
     *
     * @param allowedGroupIds API 返回的 allowed_group_ids
     * @return 过滤并扩展后的会员组ID列表；如果无效则返回空列表
     */
    @JvmStatic
    fun filterAllowedGroups(allowedGroupIds: Collection<Int>): List<Int> {
        val normalized = allowedGroupIds.filter { it > 0 }.distinct()
        if (normalized.isEmpty()) return normalized

        // 如果没有加载会员组，直接返回规范化后的列表
        if (memberGroups.isEmpty()) return normalized

        val allowedSet = normalized.toSet()
        // The lowest level among the enabled VIP groups in the allowed set. If none of the allowed
        // ids matches such a group, the normalized list is returned unchanged.
        val minLevel = memberGroups
            .filter { it.status == 1 && it.id in allowedSet && it.isVipOrSvip() }
            .minOfOrNull { it.level }
            ?: return normalized

        // 扩展：在原列表基础上包含所有等级 >= minLevel 且启用的 VIP/SVIP 组
        val expanded = memberGroups
            .filter { it.status == 1 && it.isVipOrSvip() && it.level >= minLevel }
            .mapTo(normalized.toMutableSet()) { it.id }

        // The original ids keep their order, and added ids follow in cache order because the
        // mutable set preserves insertion order. Original ids that are disabled or non-VIP are
        // kept.
        return expanded.toList()
    }

    /**
     * 检查是否已加载会员组数据
     */
    @JvmStatic
    fun hasMemberGroups(): Boolean {
        return memberGroups.isNotEmpty()
    }

    /**
     * 检查用户组是否仅为 VIP（非 SVIP）
     */
    @JvmStatic
    fun isVipOnly(groupId: Int): Boolean {
        if (groupId <= 0) return false
        if (isSvipGroup(groupId)) return false
        return isVipLevel(groupId)
    }

    /**
     * 根据会员组ID找到会员组
     */
    fun findGroupById(groupId: Int): Row? {
        if (groupId <= 0) return null
        return memberGroups.firstOrNull { it.id == groupId }
    }

    /**
     * Unknown ids are skipped. The result is false when no id is known. Example: [4, 99] with
     * group 4 named "SVIP" gives true.
     */
    fun areAllSvip(groupIds: Collection<Int>): Boolean {
        var found = false
        groupIds.forEach { id ->
            val group = findGroupById(id) ?: return@forEach
            found = true
            if (!group.isSvip()) return false
        }
        return found
    }

    fun Row.isSvip(): Boolean {
        // Uppercasing makes the "SVIP" match case-insensitive.
        val normalizedName = groupName.uppercase()
        val normalizedCode = groupCode.uppercase()
        return normalizedName.contains("SVIP") || normalizedCode.contains("SVIP")
    }

    fun Row.isVipOrSvip(): Boolean {
        // The flag is enough on its own. Otherwise the "VIP" substring test also covers any "SVIP"
        // match.
        if (isVip) return true
        val normalizedName = groupName.uppercase()
        val normalizedCode = groupCode.uppercase()
        return normalizedName.contains("SVIP") || normalizedCode.contains("SVIP") ||
            normalizedName.contains("VIP") || normalizedCode.contains("VIP")
    }

    /**
     * 获取付费会员组 ID（最多两个），不足两个时按 sort/id 顺序用启用的 VIP 组补齐
     */
    @JvmStatic
    fun getPaidGroupIds(paidGroupIds: Collection<Long>): List<Int> {
        // Non-positive ids are dropped, but duplicates in the input are kept.
        val resultIds = paidGroupIds
            .filter { it > 0 }
            .toList()
            .toMutableList()

        // Filler groups need status 1 and the isVip flag; a name match is not enough. They are
        // taken in sort order, then by id, and ids already present are skipped.
        if (resultIds.size < 2 && memberGroups.isNotEmpty()) {
            memberGroups
                .filter { it.status == 1 && it.isVip }
                .sortedWith(compareBy<Row> { it.sort }.thenBy { it.id })
                .forEach { group ->
                    val groupId = group.id.toLong()
                    if (groupId !in resultIds) {
                        resultIds.add(groupId)
                    }
                    if (resultIds.size >= 2) return@forEach
                }
        }

        // take(2) caps the result at two ids.
        return resultIds
            .take(2)
            .map { it.toInt() }
    }

    /**
     * 获取允许的试看时长（分钟）
     *
     * - 无组信息：不允许试看 => 返回 0
     * - 有组信息：取允许组中最大的 nonMemberTrySeeMinutes（当某个组允许非会员试看）
     */
    @JvmStatic
    fun getMaxTrySeeMinutes(allowedGroupIds: Collection<Int>?): Int {
        if (memberGroups.isEmpty()) return 0
        val allowed = allowedGroupIds?.filter { it > 0 }?.distinct().orEmpty()
        if (allowed.isEmpty()) return 0

        // Example: allowed [3, 4], where group 3 allows 5 minutes and group 4 does not allow
        // try-see. The result is 5. If no group matches, the result is 0.
        return memberGroups
            .asSequence()
            .filter { it.id in allowed && it.allowNonMemberTrySee == true }
            .maxOfOrNull { it.nonMemberTrySeeMinutes }
            ?: 0
    }

    /**
     * 获取适用等级列表
     *
     * 说明：
     * - memberGroups 为空：返回兜底等级（普通用户/VIP/SVIP）
     * - memberGroups 非空：按 sort/id 排序，输出启用组的 (id -> name)
     */
    @JvmStatic
    fun getLevelOptions(): List<Pair<Int, String>> {
        // With the cache empty, getLevelName always returns null, so the default labels are used.
        if (memberGroups.isEmpty()) {
            return listOf(
                1 to "普通用户",
                3 to (getLevelName(3) ?: "VIP"),
                4 to (getLevelName(4) ?: "SVIP")
            )
        }

        return memberGroups
            .filter { it.status == 1 }
            .sortedWith(compareBy<Row> { it.sort }.thenBy { it.id })
            .map { row ->
                val name = row.groupName.ifEmpty { "组${row.id}" }
                row.id to name
            }
    }

    /**
     * 有效会员等级集合：来自会员组配置。
     *
     * 说明：
     * - memberGroups 为空：返回兜底等级
     * - memberGroups 非空：返回启用组 id 集合
     */
    @JvmStatic
    fun getValidLevelIds(): Set<Int> {
        // With the cache empty this gives {1, 3, 4}; otherwise it gives the enabled group ids.
        val ids = getLevelOptions().map { it.first }.filter { it > 0 }
        return ids.toSet()
    }

    /**
     * 根据会员等级获取组名（标签）- 用于页面显示
     */
    @JvmStatic
    fun getLevelName(level: Int): String? {
        if (level <= 0) return null
        // Returns null both when the group is unknown and when its trimmed name is empty.
        val groupName = findGroupById(level)?.groupName?.trim().orEmpty()
        return groupName.ifEmpty { null }
    }
}
