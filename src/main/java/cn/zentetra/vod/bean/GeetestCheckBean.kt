package cn.zentetra.vod.bean

/**
 * 检查是否需要极验
 */
data class GeetestCheckBean(
    val required: Boolean,
)
