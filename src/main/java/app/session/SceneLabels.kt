/*
 * Holds scene and provider code constants and turns a scene code into a Chinese action label for
 * display.
 */
package app.session

/**
 * 场景标签中文化：将场景码转换为用户可读中文
 */
object SceneLabels {
  const val SCENE_DANMU = "danmu"
  const val SCENE_COMMENT = "comment"
  const val SCENE_COMMENT_REPLY = "comment_reply"
  const val SCENE_SMS_VERIFY = "sms_verify"
  const val SCENE_LOGIN = "login"
  const val SCENE_REGISTER = "register"
  const val SCENE_FORGET_PASSWORD = "forget_password"
  const val SCENE_SMS = "sms"
  const val SCENE_BIND_PHONE = "bind_phone"
  const val SCENE_BIND_EMAIL = "bind_email"
  const val SCENE_CHANGE_PASSWORD = "change_password"

  const val PROVIDER_TENCENT = "tencent"
  const val PROVIDER_GEETEST = "geetest"
  const val PROVIDER_GEETEST4 = "geetest4"
  const val PROVIDER_ALIYUN = "aliyun"
  const val PROVIDER_BUILTIN = "builtin"

  /** 场景码 → 中文动作描述 */
  fun getSceneLabel(scene: String): String = when (scene) {
    // Matching is exact and case-sensitive. Any code not listed, SCENE_SMS included, gives 未知场景.
    SCENE_LOGIN -> "用户登录"
    SCENE_REGISTER -> "用户注册"
    SCENE_COMMENT -> "发表评论"
    SCENE_COMMENT_REPLY -> "回复评论"
    // Both danmu and the alternate spelling danmaku map to the same label.
    SCENE_DANMU, "danmaku" -> "发送弹幕"
    SCENE_FORGET_PASSWORD -> "找回密码"
    SCENE_SMS_VERIFY -> "获取验证码"
    SCENE_BIND_PHONE -> "绑定手机号"
    SCENE_BIND_EMAIL -> "绑定邮箱"
    SCENE_CHANGE_PASSWORD -> "修改密码"
    else -> "未知场景"
  }
}
