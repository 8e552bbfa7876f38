package cn.zentetra.vod.bean

// 验证请求
data class CaptchaVerifyRequest(
    val scene: String,    // 场景标识
    val type: String,     // 类型
    val data: Map<String, String> // 验证数据
)
