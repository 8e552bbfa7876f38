package cn.zentetra.vod.bean

/** 创建/验证会话（Session） */
data class QRVerifySessionResp(
    val session_id: String,
    val user_info: cn.zentetra.vod.bean.UserInfoBean?
)
