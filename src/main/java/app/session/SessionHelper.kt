/*
 * Holds one pending forced-logout notice in shared preferences and shows it as a non-cancelable
 * dialog. notifyForceLogout stores the reason and text through remember, then posts tryShowPending
 * to the main looper. The stored message stays until a dialog is actually built, so a notice
 * raised while no Activity is usable waits for a later tryShowPending call. An atomic flag plus a
 * weak reference to the dialog's Activity keep it to one dialog at a time.
 */
package app.session

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.zentetra.vod.R
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object SessionHelper {
    const val SP_NAME = "force_logout_notice"

    const val KEY_PENDING_REASON = "pending_reason"
    const val KEY_PENDING_MESSAGE = "pending_message"
    const val LOG_TAG = "ForceLogoutNotice"
    const val DEFAULT_MESSAGE = "登录已失效，请重新登录。"

    /**
     * Set before the dialog is built; cleared on dismiss, when showing throws, when no Activity is
     * usable, or when found stale.
     */
    private val showing = AtomicBoolean(false)
    /**
     * Weak so a finished Activity is not kept alive; read only to tell whether the showing flag is
     * stale.
     */
    private var shownOn: WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 判断是否有待展示的下线通知
     */
    @JvmStatic
    fun hasPending(): Boolean {
        // Pending is decided by the message alone; the stored reason is not read here.
        return getPendingMessage().isNotBlank()
    }

    /**
     * 清除待展示的下线通知
     */
    @JvmStatic
    fun clearPending() {
        SPUtils.getInstance(SP_NAME).remove(KEY_PENDING_REASON)
        SPUtils.getInstance(SP_NAME).remove(KEY_PENDING_MESSAGE)
    }

    /**
     * 根据下线原因生成对应提示文案
     */
    @JvmStatic
    fun messageForReason(reason: String?): String {
        // The reason is trimmed, so " kickout " matches "kickout"; null, empty and unknown reasons
        // get DEFAULT_MESSAGE.
        return when (reason?.trim().orEmpty()) {
            "reset_password" -> "密码已重置，请使用新密码重新登录。"
            "logout_other_devices" -> "您已在其他设备上退出了本机登录，请重新登录。"
            "manual" -> "您已退出登录。"
            "device_unbind" -> "当前设备已从账号解绑，请重新登录。"
            "admin_device_unbind" -> "当前设备已被管理员解绑，请重新登录。"
            "kickout" -> "您的账号已在其他设备上被退出登录，请重新登录。"
            "admin_kick" -> "您的登录已被管理员强制下线，请重新登录。"
            "device_limit" -> "登录设备已达上限，已被强制退出。开通会员可增加额度。"
            "relogin_same_device" -> "本机已重新登录，旧会话已失效，请重新登录。"
            else -> DEFAULT_MESSAGE
        }
    }
/**
     * 获取待展示的下线文案
     */
    @JvmStatic
    fun getPendingMessage(): String {
        return SPUtils.getInstance(SP_NAME).getString(KEY_PENDING_MESSAGE, "")
    }


/**
     * 记录下线信息（原因+文案）并保存到本地
     */
    @JvmStatic
    fun remember(reason: String?, message: String?) {
        // A blank caller message falls back to the text for the reason, so a notice is stored even
        // with no message.
        val safeMessage = message?.trim().orEmpty().ifEmpty { messageForReason(reason) }
        if (safeMessage.isEmpty()) return
        // Passing true makes SPUtils commit synchronously, so the notice is on disk before the
        // dialog is posted.
        SPUtils.getInstance(SP_NAME).put(KEY_PENDING_REASON, reason?.trim()
            .orEmpty(), true)
        SPUtils.getInstance(SP_NAME).put(KEY_PENDING_MESSAGE, safeMessage, true)
        Log.i(LOG_TAG, "remember reason=${reason.orEmpty()} msg=${safeMessage}")
    }
    /**
     * 记录下线信息，并在主线程尝试展示下线通知
     */
    @JvmStatic
    fun notifyForceLogout(reason: String?, message: String?) {
        // 存储下线原因和消息
        remember(reason, message)
        // 切换到主线程显示弹窗
        mainHandler.post {
            // Posting runs the show on the main thread even for background callers; the message is
            // already saved if no Activity is usable then.
            tryShowPending()
        }
    }

    /**
     * 尝试展示待提示的下线通知
     * @param activity 优先使用的 Activity，不可用时改用栈顶 Activity
     */
    @JvmStatic
    @JvmOverloads
    fun tryShowPending(activity: Activity? = null) {
        val message = getPendingMessage()
        if (message.isBlank()) return
        // Only one notice dialog at a time. A call made while one is showing leaves the message
        // stored for a later call.
        // A dialog whose Activity has gone away no longer counts as showing.
        if (showing.get() && shownOn?.get()?.isActivityUsable() != true) showing.set(false)
        // compareAndSet claims the slot atomically; a caller losing the race returns and the
        // message stays stored for later.
        if (!showing.compareAndSet(false, true)) return

        // A passed Activity is used only if it is neither finishing nor destroyed; otherwise the
        // top Activity from ActivityUtils is tried.
        val targetActivity = if (activity != null && activity.isActivityUsable()) {
            activity
        } else {
            ActivityUtils.getTopActivity()
        }

        // The slot is released so a later call can retry, and the pending message is left in
        // place.
        if (targetActivity == null || !targetActivity.isActivityUsable()) {
            showing.set(false)
            return
        }

        try {
            // Cleared before showing so later calls do not repeat the same notice; the catch block
            // stores the message again if showing throws.
            clearPending()
            shownOn = WeakReference(targetActivity)
            AlertDialog.Builder(targetActivity, R.style.CustomDialogTheme)
                .setTitle("下线通知")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定") { dialog, _ -> dialog.dismiss() }
                .setOnDismissListener { showing.set(false)
                }
                .show()
        } catch (t: Throwable) {
            showing.set(false)
            Log.w(LOG_TAG, "tryShowPending failed: ${t.message}")
            // 弹窗失败时重新保存文案，并改用提示方式展示
            remember(null,message)
            ToastUtils2.showShort(targetActivity,message)
        }
    }

    /**
     * Activity 未结束且未销毁
     */
    private fun Activity.isActivityUsable(): Boolean = !isFinishing && !isDestroyed
}
