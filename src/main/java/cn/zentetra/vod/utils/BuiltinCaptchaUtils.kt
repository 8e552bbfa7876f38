/*
 * Launches BuiltinCaptchaActivity from a BaseActivity host and turns its result into either a
 * success callback carrying a ticket string or a failure callback. The host must forward
 * onActivityResult here, and clearCallbacks drops the stored callbacks.
 */
package cn.zentetra.vod.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.session.ToastUtils2
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.ui.login.BuiltinCaptchaActivity

/**
 * 内置验证码启动与结果处理
 */
class BuiltinCaptchaUtils(private val context: Context) {

    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onFailedCallback: (() -> Unit)? = null
    private var scene: String = ""

    fun start(scene: String, onSuccess: (String) -> Unit, onFailed: () -> Unit = {}) {
        this.scene = scene
        // Callbacks are stored per call, so a second start replaces the callbacks of the first.
        onSuccessCallback = onSuccess
        onFailedCallback = onFailed
        val activity = context as? BaseActivity
        if (activity == null) {
            ToastUtils2.showShort(context, "页面上下文错误")
            onFailed()
            return
        }
        BuiltinCaptchaActivity.start(activity, scene, REQUEST_CODE_CAPTCHA)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_CAPTCHA) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A missing extra yields an empty ticket, which is still passed to the success
                // callback. Any result other than RESULT_OK, including a cancel, calls the failure
                // callback.
                val ticket = data?.getStringExtra("extra_builtin_ticket").orEmpty()
                onSuccessCallback?.invoke(ticket)
            }
            else -> onFailedCallback?.invoke()
        }
    }

    fun clearCallbacks() {
        onSuccessCallback = null
        onFailedCallback = null
    }

    companion object {
        const val REQUEST_CODE_CAPTCHA = 2001
    }
}
