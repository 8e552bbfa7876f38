/*
 * Runs a Geetest 4 captcha in two steps: start fetches the public captcha config from VodApi, then
 * launches Geetest4CaptchaActivity with the configured captcha id and optional API server. The
 * host activity must forward onActivityResult, which maps the result to the stored success
 * callback with a ticket, or to the failure callback. The callbacks stay in fields from start
 * until clearCallbacks.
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
import cn.zentetra.vod.bean.CaptchaPublicConfigBean
import cn.zentetra.vod.ui.login.Geetest4CaptchaActivity

/**
 * 极验 4.0 验证码启动与结果处理
 */
class Geetest4Utils(private val context: Context) {

    companion object {
        private const val TAG = "Geetest4Utils"
        const val REQUEST_CODE_GEETEST = 2004
    }

    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onFailedCallback: (() -> Unit)? = null
    /**
     * Created once per instance and may be null, in which case every start fails at once.
     */
    private val captchaApi: VodApi? = RetrofitManager.createJsonService(VodApi::class.java)
    private var scene: String = ""

    fun start(scene: String, onSuccess: (String) -> Unit, onFailed: () -> Unit = {}) {
        this.scene = scene
        onSuccessCallback = onSuccess
        onFailedCallback = onFailed
        val activity = context as? BaseActivity
        if (activity == null) {
            ToastUtils2.showShort(context, "页面上下文错误")
            // Early failures call the onFailed argument directly, while later failures go through
            // the stored field. Those later ones are skipped once clearCallbacks has run.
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
            api.getCaptchaPublicConfig(),
            object : ApiCallback<CaptchaPublicConfigBean>() {
                override fun onNext(data: CaptchaPublicConfigBean) {
                    // Forwards each config item to the member onSuccess below, not to the String
                    // lambda passed to start.
                    onSuccess(data)
                }

                override fun onSuccess(data: CaptchaPublicConfigBean) {
                    // A null id and a whitespace-only id both become empty, so both count as not
                    // configured.
                    val captchaId = data.geetest4Id?.trim().orEmpty()
                    if (captchaId.isBlank()) {
                        ToastUtils2.showShort(this@Geetest4Utils.context, "未配置极验4.0")
                        onFailedCallback?.invoke()
                        return
                    }
                    // Unlike the id, a null server stays null and is passed on as it is.
                    val apiServer = data.geetest4ApiServer?.trim()
                    Geetest4CaptchaActivity.start(
                        this@Geetest4Utils.context as Activity,
                        this@Geetest4Utils.scene,
                        captchaId,
                        apiServer,
                        REQUEST_CODE_GEETEST
                    )
                }

                override fun onError(e: ApiException) {
                    Log.e(TAG, "getCaptchaPublicConfig failed: ${e.message}")
                    ToastUtils2.showShort(this@Geetest4Utils.context, "获取验证码配置失败")
                    onFailedCallback?.invoke()
                }
            }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_GEETEST) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A missing extra gives an empty ticket. Any result code other than RESULT_OK
                // calls the failure callback.
                val ticket = data?.getStringExtra("extra_gt4_ticket").orEmpty()
                onSuccessCallback?.invoke(ticket)
            }
            else -> onFailedCallback?.invoke()
        }
    }

    fun clearCallbacks() {
        onSuccessCallback = null
        onFailedCallback = null
    }
}
