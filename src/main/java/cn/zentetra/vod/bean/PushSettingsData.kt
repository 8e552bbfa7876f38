package cn.zentetra.vod.bean

/**
 * The property names are the JSON keys; any absent key keeps its default of 1.
 */
data class PushSettingsData(
    // 点赞
    var push_like_status: Int = 1,
    // 评论回复
    var push_reply_status: Int = 1,
    // 系统服务消息
    var push_service_status: Int = 1,
    // 公告消息
    var push_announce_status: Int = 1,
    // APP 系统消息
    var push_system_status: Int = 1,
)
