package cn.zentetra.vod.bean

/**
 * 极验配置（id 与 key）
 */
data class GeetestConfig(val id: String, val key: String)
