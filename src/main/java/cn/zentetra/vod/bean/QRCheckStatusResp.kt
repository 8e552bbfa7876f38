package cn.zentetra.vod.bean

// 二维码登录状态监听参数
data class QRCheckStatusResp(
    val qrcode_id: String,      // 二维码标识
    val status: Int,             // 扫码状态
    val status_text: String?,    // 状态文字
    val expire_time: Long,       // 过期时间
    val user_info: UserInfoBean?,    // 用户信息（可选）
    val session_id: String?,       // 会话 ID（可选）
    val token: String?             // 令牌（可选）
)
