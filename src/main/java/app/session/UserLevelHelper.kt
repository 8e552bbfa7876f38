/*
 * Turns member level strings and comment authors into display data: parsed levels, colours, avatar
 * and badge URLs, and a badge image loaded with Glide. Level strings pass through parseMemberLevel
 * before MemberGroupManager tests them. Relative paths are joined to ApiConfig's base URL by
 * normalizeUrl.
 */
package app.session

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.CommentBean
import cn.zentetra.vod.bean.UserInfoBean
import app.api.ApiConfig
import app.config.MemberGroupManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object UserLevelHelper {

    @JvmStatic
    fun normalizeUrl(url: String?): String? {
        if (url == null) return null
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            return trimmed
        }
        // Slashes are stripped on both sides of the join so exactly one remains; a base ending in
        // "/" plus "/img/a.png" becomes the base followed by "/img/a.png".
        val base = ApiConfig.getBaseUrl().trimEnd('/')
        val path = trimmed.trimStart('/')
        return "$base/$path"
    }

    @JvmStatic
    fun userInfoFromComment(comment: CommentBean): UserInfoBean {
        return UserInfoBean().apply {
            uid = comment.userId
            name = comment.name
            val info = comment.userInfo
            if (info != null) {
                // A missing or unparseable groupId falls back to 1, and a negative one is raised
                // to 0. For example, " 5 " gives 5, "abc" gives 1 and "-3" gives 0.
                val groupIdVal = (info.groupId?.trim()?.toIntOrNull() ?: 1).coerceAtLeast(0)
                // Zero is mapped to 1 for the avatar path, the group id and the getLevelName
                // lookup. The fallback names below still test the unmapped value, which can be 0.
                val avatarGroupId = if (groupIdVal > 0) groupIdVal else 1
                avatar = "upload/user/$avatarGroupId/${comment.userId}.jpg"
                level = info.level.toString()
                group = UserInfoBean.GroupBean().apply {
                    id = if (groupIdVal > 0) groupIdVal else 1
                    name = MemberGroupManager.getLevelName(if (groupIdVal > 0) groupIdVal else 1)
                        ?.takeIf { it.isNotBlank() }
                        ?: when {
                            MemberGroupManager.isSvipGroup(groupIdVal) -> "SVIP会员"
                            MemberGroupManager.isVipLevel(groupIdVal) -> "VIP会员"
                            groupIdVal > 1 -> "默认会员"
                            else -> "游客"
                        }
                }
            } else {
                avatar = "upload/user/1/${comment.userId}.jpg"
                level = "0"
                group = UserInfoBean.GroupBean().apply {
                    id = 1
                    name = "游客"
                }
            }
        }
    }

    /** 兼容旧调用：成长档位请使用 loadLevelBadge / growthLevelBadgeUrl */
    @JvmStatic
    @Deprecated("成长档位请使用 loadGrowthLevelBadgeIfAny")
    fun getGrowthLevelBadge(context: Context, level: String?, growthValue: Int): Int = 0

    @JvmStatic
    fun avatarUrl(uid: Int, level: String?): String {
        // Levels that are missing, unparseable or not above zero use folder 1.
        val id = level?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val base = ApiConfig.getBaseUrl()
        return "$base/upload/user/$id/$uid.jpg"
    }

    @JvmStatic
    fun levelColor(context: Context, level: String?): Int {
        val lev = parseMemberLevel(level)
        // SVIP is tested first, so a level accepted by both checks gets the SVIP colour.
        return when {
            MemberGroupManager.isSvipGroup(lev) -> Color.parseColor("#FFC119")
            MemberGroupManager.isVipLevel(lev) -> Color.parseColor("#D50000")
            else -> ContextCompat.getColor(context, R.color.color_text_primary)
        }
    }

    @JvmStatic
    fun levelColorHex(level: String?): String {
        val lev = parseMemberLevel(level)
        // Uses the same tests as levelColor, but the fallback is a fixed hex string rather than a
        // colour resource.
        return when {
            MemberGroupManager.isSvipGroup(lev) -> "#FFC119"
            MemberGroupManager.isVipLevel(lev) -> "#D50000"
            else -> "#EAEAEA"
        }
    }

    /** 成长档位：按 growthValue 匹配档位；取当前档位，无则取下一档位 */
    @JvmStatic
    fun growthLevelBadgeUrl(level: String?, growthValue: Int): String? {
        val lev = parseMemberLevel(level)
        // Only VIP levels can have growth badges; anything else returns null at once.
        if (lev <= 0 || !MemberGroupManager.isVipLevel(lev)) return null
        val levels = GrowthLevelMatcher.getGrowthLevels(lev)
        if (levels.isEmpty()) return null
        val match = GrowthLevelMatcher.findGrowthMatch(lev, growthValue)
        // The current tier is preferred. When match.current is null, match.next is used, and with
        // neither the result is null.
        val item = match.current ?: match.next ?: return null
        val url = item.vipLevelImage?.trim().orEmpty()
        if (url.isEmpty()) return null
        return normalizeUrl(url)
    }

    @JvmStatic
    fun isSvip(level: String?): Boolean =
        MemberGroupManager.isSvipGroup(parseMemberLevel(level))

    @JvmStatic
    fun isVip(level: String?): Boolean =
        MemberGroupManager.isVipLevel(parseMemberLevel(level))

    /** 成长档位标识（匹配后展示 url 图片）；无数据不占位 */
    @JvmStatic
    fun loadLevelBadge(imageView: ImageView, level: String?, growthValue: Int) {
        val url = growthLevelBadgeUrl(level, growthValue)
        // GONE rather than INVISIBLE, so a level without a badge takes no layout space.
        if (url.isNullOrEmpty()) {
            imageView.visibility = View.GONE
            return
        }
        imageView.visibility = View.VISIBLE
        Glide.with(imageView)
            .load(url)
            .apply(RequestOptions().centerCrop())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(android.R.color.transparent)
            .into(imageView)
    }

    /**
     * Trims, parses and clamps the level to zero or more, and null, blank or non-numeric input
     * gives 0. For example, " 3 " gives 3 and "-2" gives 0.
     */
    @JvmStatic
    fun parseMemberLevel(level: String?): Int = level?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    @JvmStatic
    fun parseScore(level: String?): Int {
        if (level.isNullOrBlank()) return 0
        return try {
            // Commas are removed and the value is parsed as a float, then truncated, so "1,234.9"
            // gives 1234. Parse failures land in the catch and give 0.
            level.replace(",", "").toFloat().toInt().coerceAtLeast(0)
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Missing or unparseable levels parse to 0 and therefore count as basic.
     */
    fun isBasicLevel(level: String?): Boolean = parseMemberLevel(level) <= 1

    fun isMiddleLevel(level: String?): Boolean = parseMemberLevel(level) == 2
}
