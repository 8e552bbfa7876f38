/*
 * Decides whether an ApiException means the user must bind a phone number or an email, and if so
 * shows a confirm dialog whose positive button opens the matching bind screen. Callers run
 * isBindRequired first. showBindPrompt then picks the message text and the target screen from the
 * exception and hands both to showDialog. showDialog falls back from the custom theme to the
 * default one, and if no dialog can be built or shown it opens the bind screen directly, so the
 * user is routed either way.
 */
package app.session

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.app.AlertDialog
import exception.ApiException
import cn.zentetra.vod.R
import cn.zentetra.vod.ui.login.BindEmailActivity
import cn.zentetra.vod.ui.login.BindPhoneActivity
import com.blankj.utilcode.util.ConvertUtils

/**
 * 绑定提示工具
 *
 * 后端返回 1100（需要绑定手机）/1101（需要绑定邮箱）时，
 * 弹出提示并引导用户前往对应的绑定页面。
 */
object BindPromptDialog {

    /** 后端错误码：需要绑定手机号 */
    const val TYPE_PHONE_BIND = "1100"
    /** 后端错误码：需要绑定邮箱 */
    const val TYPE_EMAIL_BIND = "1101"

    /**
     * 判断是否是"需要绑定"错误。
     *
     * 识别方式（二选一）：
     * 1. 后端返回的 errorType 字段为 "1100" 或 "1101"
     * 2. errorMsg 文字包含 "绑定手机" 或 "绑定邮箱" 关键词（兜底兼容）
     *
     * @return true 表示是绑定相关错误
     *         false 表示不是绑定相关错误，调用方自行处理
     */
    fun isBindRequired(e: ApiException): Boolean {
        val type = e.errorType
        // A null errorMsg is treated as empty, so the keyword checks below simply fail instead of
        // throwing.
        val msg = e.errorMsg ?: ""
        return type == TYPE_PHONE_BIND || type == TYPE_EMAIL_BIND
                || msg.contains("绑定手机") || msg.contains("绑定邮箱")
    }

    /**
     * 构建并弹出绑定提示 Dialog，确认后跳转对应的绑定页面。
     *
     * @param context Activity 上下文（用于启动 Activity）
     * @param e       后端返回的 ApiException，含 errorType 和 errorMsg
     */
    fun showBindPrompt(context: Context, e: ApiException) {
        val errorMsg = e.errorMsg?.trim() ?: ""
        // The backend text wins. Only an empty or all-whitespace message falls back to local text.
        // Code 1101 gives the email text; anything else, including 1100 or a keyword-only match,
        // gives the phone text.
        val displayMsg = when {
            errorMsg.isNotEmpty() -> errorMsg  // 直接用后端返回的提示文字
            e.errorType == TYPE_EMAIL_BIND -> "使用该功能前请先绑定邮箱"
            else -> "使用该功能前请先绑定手机号"
        }
        // Email is chosen on code 1101 or when the message mentions 绑定邮箱. Every other case, even
        // an unknown code, goes to phone binding. For example, errorType null with message
        // "请先绑定邮箱" opens BindEmailActivity.
        val isEmailBind = e.errorType == TYPE_EMAIL_BIND || errorMsg.contains("绑定邮箱")
        showDialog(context, displayMsg, isEmailBind)
    }

    fun showDialog(context: Context, message: String, isEmailBind: Boolean) {
        // 依次尝试：自定义主题 → 默认主题 → 直接跳转
        val builder = runCatching {
            AlertDialog.Builder(context, R.style.CustomDialogTheme)
        }.recoverCatching {
            AlertDialog.Builder(context)
        }.getOrNull()

        if (builder == null) {
            // 无法创建 Builder，直接跳转绑定页
            if (isEmailBind) BindEmailActivity.start(context) else BindPhoneActivity.start(context)
            return
        }

        // create() and show() run inside runCatching, so any exception while building or showing
        // leaves dialog null.
        val dialog = runCatching {
            builder
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("去绑定") { d, _ ->
                    d.dismiss()
                    if (isEmailBind) {
                        BindEmailActivity.start(context)
                    } else {
                        BindPhoneActivity.start(context)
                    }
                }
                .setNegativeButton("取消") { d, _ -> d.dismiss() }
                .setCancelable(true)
                .create().also { dlg ->
                    dlg.setOnShowListener {
                        // Styling runs only once the window is showing, in its own runCatching. A
                        // failure here keeps the default background and leaves the dialog on
                        // screen.
                        runCatching {
                            val bg = GradientDrawable().apply {
                                setColor(Color.parseColor("#282828"))
                                cornerRadius = ConvertUtils.dp2px(5f).toFloat()
                            }
                            dlg.window?.setBackgroundDrawable(bg)
                        }
                    }
                    // show() runs inside also, so its failure is caught by the outer runCatching
                    // rather than escaping to the caller.
                    dlg.show()
                }
        }.getOrNull()

        if (dialog == null) {
            // 创建或显示 Dialog 失败（如 WindowManager.BadTokenException），直接跳转
            if (isEmailBind) BindEmailActivity.start(context) else BindPhoneActivity.start(context)
        }
    }
}
