package app.session

import app.config.MemberGroupManager
import cn.zentetra.vod.bean.UcUserProfileBean
import cn.zentetra.vod.bean.UserInfoBean
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * UcUserProfileBean → UserInfoBean 转换器。
 */
object UserInfoConverter {

    /**
     * Exposes the converter to Java callers as a static method.
     */
    @JvmStatic
    fun toUserInfo(profile: UcUserProfileBean): UserInfoBean {
        // Builds a fresh UserInfoBean from the profile; null text fields become empty strings, and
        // Long numbers are clamped or skipped so they fit in Int.
        return UserInfoBean().apply {
            // 用户ID
            if (profile.id in 1..Int.MAX_VALUE.toLong()) {
                // Only ids from 1 to Int.MAX_VALUE are copied; zero, negative or larger ids leave
                // userId at the bean's default.
                userId = profile.id.toInt()
            }
            // 用户编号
            userNo = profile.userNo ?: ""
            // 昵称：优先 nickname，fallback 到 userNo
            nickName = profile.nickname?.takeIf { it.isNotBlank() } ?: profile.userNo ?: ""
            // 用户名（资料里没有账号名，取显示名）
            name = nickName
            // 头像
            avatar = profile.avatarUrl ?: ""
            // 金币
            coin = profile.points.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // 积分
            points = profile.points.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // 成长值（显示格式）
            growthValue = "${profile.growthValue}.00"
            // 邮箱
            email = profile.emailMasked ?: ""
            // 手机号
            mobile = profile.mobileMasked ?: ""
            // 注册时间
            regTime = parseDateToSeconds(profile.registerAt).toInt()
            // 会员过期时间
            val expireTime = parseDateToEpochSeconds(profile.memberExpireAt)
            // Expiry is stored in epoch seconds; a missing or unparseable date gives 0, which also
            // makes isVip false below.
            memberExpireTime = expireTime

            // 会员等级信息
            val isVip = expireTime > System.currentTimeMillis() / 1000
            // Values above Int.MAX_VALUE are capped, e.g. 3000000000 becomes 2147483647.
            val groupId = profile.memberGroupId.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // Apart from groupId and groupName, the group bean gets fixed default values.
            val groupBean = UserInfoBean.GroupBean().apply {
                this.groupId = groupId
                groupStatus = 1
                groupRemark = ""
                groupLevel = 0
                groupDiscount = 0
                groupPrice = 0
                groupDays = 0
                groupSort = 0
                // 优先取 MemberGroupManager 中的等级名称，缺失时按会员状态兜底。
                val groupName = MemberGroupManager.getLevelName(groupId)
                // A non-blank name from MemberGroupManager wins; otherwise an unexpired membership
                // gets an SVIP or VIP label, and an expired or missing one gets the default label.
                val finalName = if (!groupName.isNullOrBlank()) {
                    groupName
                } else if (isVip && MemberGroupManager.isSvipGroup(groupId)) {
                    "SVIP会员"
                } else if (isVip && MemberGroupManager.isVipLevel(groupId)) {
                    "VIP会员"
                } else if (isVip) {
                    "VIP会员"
                } else {
                    "默认会员"
                }
                this.groupName = finalName
            }
            group = groupBean
            // The same groupId fills group, groupId, levelInfo.level and memberInfo.memberGroupId,
            // so readers of any of them see one value.
            this.groupId = groupId
            // 等级信息（评论列表读取）：会员等级即会员组，成长值为分数
            levelInfo = UserInfoBean.LevelInfoBean().apply { level = groupId }
            memberInfo = UserInfoBean.MemberInfoBean().apply { memberGroupId = groupId }
            // score keeps the raw growth value, while growthValue has ".00" appended: 120 gives
            // "120" and "120.00".
            score = profile.growthValue.toString()

            // Each conversion with a positive group id stores it in UserSession; zero or negative
            // ids leave the stored value alone.
            if (groupId > 0) {
                UserSession.saveMemberGroupId(groupId)
            }
        }
    }

    /** 将日期字符串转为秒时间戳 */
    fun parseDateToSeconds(dateStr: String?): Long {
        // Null, empty or whitespace-only input returns 0 without parsing.
        if (dateStr.isNullOrBlank()) return 0L
        return try {
            // Each call creates its own formatter, so no SimpleDateFormat instance is shared
            // between threads; the text is read in the device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(dateStr.trim())
            (date?.time ?: 0L) / 1000L
        } catch (e: Exception) {
            // Any parse failure, such as a different layout, gives 0 instead of throwing.
            0L
        }
    }

    /** 将日期字符串转为时间戳（秒） */
    fun parseDateToEpochSeconds(dateStr: String?): Long {
        // Follows the same rules as parseDateToSeconds; the membership expiry is read through this
        // one.
        if (dateStr.isNullOrBlank()) return 0L
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(dateStr.trim())
            (date?.time ?: 0L) / 1000L
        } catch (e: Exception) {
            0L
        }
    }
}
