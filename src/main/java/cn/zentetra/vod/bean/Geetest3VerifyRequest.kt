package cn.zentetra.vod.bean

/**
 * 极验 v3 native validate 提交
 */
data class Geetest3VerifyRequest(
    val challenge: String,
    val validate: String,
    val seccode: String,
    val userId: String? = null,
    val clientType: String = "native",
)
