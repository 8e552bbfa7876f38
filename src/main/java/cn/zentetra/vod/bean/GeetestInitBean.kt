package cn.zentetra.vod.bean

/**
 * 获取极验：status、response、session_key
 */
data class GeetestInitBean(
    val status: Int,
    val response: String,
    val session_key: String,
)
