package cn.zentetra.vod.bean

/** 简化用户信息 */
data class SimpleUserInfo(
    val user_id: Int,
    val user_name: String?,
    val user_nick_name: String?,
    val user_portrait: String?
)
