/*
 * Models the entries of a social login list: either a platform record from the server or a fixed
 * other-methods item. Social derives its label and icon from the record and falls back to the
 * companion lookups, which map QQ and the three WeChat types.
 */
package app.login

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.AuthOauthSocialPlatformBean

sealed class SocialLoginEntry {
    abstract val iconRes: Int
    abstract val label: String

    data class Social(val bean: AuthOauthSocialPlatformBean) : SocialLoginEntry() {
        override val iconRes: Int get() = iconFor(bean.platform)
        override val label: String
            get() {
                // A non-blank displayName wins; otherwise e.g. "wechat_mp" gives "微信登录".
                val raw = bean.displayName?.trim().orEmpty()
                if (raw.isNotEmpty()) return raw
                return labelFor(bean.platform)
            }
        val type: String get() = bean.platform.orEmpty()
        /**
         * A blank icon URL becomes null.
         */
        val iconUrl: String? get() = bean.icon?.trim()?.takeIf { it.isNotEmpty() }
    }

    object OtherItem : SocialLoginEntry() {
        override val iconRes: Int = R.drawable.ic_login_other_method
        override val label: String = ""
    }

    companion object {
        fun labelFor(type: String?): String {
            // Matches on the trimmed type, but unknown types return the untrimmed string, and null
            // returns "".
            return when (type?.trim()) {
                "qq" -> "QQ 登录"
                "wechat_app", "wechat_pc", "wechat_mp" -> "微信登录"
                else -> type.orEmpty()
            }
        }

        fun iconFor(type: String?): Int {
            // Unknown or null types get the other-methods icon.
            return when (type?.trim()) {
                "qq" -> R.drawable.ic_login_qq
                "wechat_app", "wechat_pc", "wechat_mp" -> R.drawable.ic_login_wechat
                else -> R.drawable.ic_login_other_method
            }
        }
    }
}
