/*
 * Fetches the scene's captcha config through VodApi, starts TencentCaptchaActivity for a result
 * under REQUEST_CODE_TENCENT, and reports the outcome through callbacks kept in fields.
 * verifyForActivity stores the callbacks before any request runs. The host activity must pass its
 * own onActivityResult calls to this object, because the success callback is only reached there.
 * release drops the callbacks so that late results call nothing.
 */
package cn.zentetra.vod.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import api.VodApi
import exception.ApiException
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.RetrofitManager
import app.session.ToastUtils2
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CaptchaConfigBean
import cn.zentetra.vod.ui.login.TencentCaptchaActivity

/**
 * 腾讯云验证码启动与结果处理: reads the scene's Tencent app id and mode from the app captcha
 * config, opens [TencentCaptchaActivity] and hands its verify ticket to the success callback.
 */
class TencentCaptchaUtils(private val context: Context) {

    companion object {
        private const val TAG = "TencentCaptchaUtils"
        const val REQUEST_CODE_TENCENT = 2003
    }

    /**
     * Kept in fields because the result arrives in a later, separate onActivityResult call; a
     * second verifyForActivity replaces both callbacks.
     */
    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onFailedCallback: (() -> Unit)? = null
    private val captchaApi: VodApi? = RetrofitManager.createJsonService(VodApi::class.java)

    fun verifyForActivity(scene: String, onSuccess: (String) -> Unit, onFailed: () -> Unit = {}) {
        onSuccessCallback = onSuccess
        onFailedCallback = onFailed
        // A BaseActivity is required because RequestSubscriber.subscribeForActivity is tied to it
        // and the captcha screen is started from it for a result.
        val activity = context as? BaseActivity
        if (activity == null) {
            ToastUtils2.showShort(context, "页面上下文错误")
            onFailed()
            return
        }
        val api = captchaApi
        if (api == null) {
            ToastUtils2.showShort(context, "网络服务初始化失败")
            onFailed()
            return
        }
        RequestSubscriber.subscribeForActivity(
            activity,
            api.getAppCaptchaConfig(scene),
            object : ApiCallback<CaptchaConfigBean>() {
                override fun onSuccess(data: CaptchaConfigBean) {
                    // A missing tencent block, a null app_id and a whitespace-only id all trim
                    // down to blank and end in the failure callback.
                    val appId = data.tencent?.app_id?.trim().orEmpty()
                    if (appId.isBlank()) {
                        ToastUtils2.showShort(context, "未配置腾讯云验证码")
                        onFailedCallback?.invoke()
                        return
                    }
                    TencentCaptchaActivity.start(
                        activity as Activity,
                        scene,
                        appId,
                        data.tencent?.mode.orEmpty(),
                        REQUEST_CODE_TENCENT
                    )
                }

                override fun onError(e: ApiException) {
                    Log.e(TAG, "getAppCaptchaConfig failed: ${e.message}")
                    ToastUtils2.showShort(context, "获取验证码配置失败")
                    onFailedCallback?.invoke()
                }
            }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes return early, so the host can pass all of its results here.
        if (requestCode != REQUEST_CODE_TENCENT) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                // RESULT_OK with no intent or no ticket extra still calls success, with an empty
                // string.
                val ticket = data?.getStringExtra(TencentCaptchaActivity.EXTRA_VERIFY_TICKET).orEmpty()
                onSuccessCallback?.invoke(ticket)
            }
            else -> onFailedCallback?.invoke()
        }
    }

    fun release() {
        onSuccessCallback = null
        onFailedCallback = null
    }
}
