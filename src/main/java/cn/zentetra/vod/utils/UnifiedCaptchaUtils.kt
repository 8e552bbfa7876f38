/*
 * Runs a human-verification check for a named scene: it asks the backend which captcha provider
 * the scene uses, then hands the same success and failure callbacks to the matching provider
 * helper. Every path that can't reach the backend, or gets an error from it, falls back to the
 * built-in image captcha, so verification is never skipped by accident. The host screen must
 * forward activity results through onActivityResult and call release when it is done. After
 * release, all helper calls become no-ops.
 */
package cn.zentetra.vod.utils

import android.content.Context
import android.content.Intent
import android.util.Log

import app.session.RetrofitManager as ServiceLocator

import app.net.RequestSubscriber
import app.net.callback.ApiCallback

import api.VodApi

import exception.ApiException

import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CaptchaCheckRequiredBean
import cn.zentetra.vod.bean.CaptchaConfigBean

/**
 * 统一验证码工具类
 */
class UnifiedCaptchaUtils(private val context: Context) {

    /**
     * Scene values are sent unchanged to both backend endpoints. Type values are compared against
     * the backend's type only after it has been trimmed and lowercased.
     */
    companion object {
        const val TAG = "UnifiedCaptchaUtils"

        // 场景类型常量
        const val SCENE_LOGIN = "login"
        const val SCENE_REGISTER = "register"
        const val SCENE_FORGET_PASSWORD = "forget_password"
        const val SCENE_SMS = "sms"
        const val SCENE_BIND_PHONE = "bind_phone"
        const val SCENE_BIND_EMAIL = "bind_email"
        const val SCENE_CHANGE_PASSWORD = "change_password"

        // 验证码类型常量
        const val TYPE_TENCENT = "tencent"
        const val TYPE_GEETEST = "geetest"
        const val TYPE_GEETEST4 = "geetest4"
        const val TYPE_ALIYUN = "aliyun"
        const val TYPE_BUILTIN = "builtin"
    }

    /**
     * Each helper is built eagerly from the same context. The fields are nullable vars only so
     * release can drop them, which turns every later safe call on them into a no-op.
     */
    private var captchaService: VodApi? = ServiceLocator.createJsonService(VodApi::class.java)
    private var tencentCaptcha: TencentCaptchaUtils? = TencentCaptchaUtils(context)
    private var geetestCaptcha: GeetestUtils? = GeetestUtils(context)
    private var geetest4Captcha: Geetest4Utils? = Geetest4Utils(context)
    private var aliyunCaptcha: AliyunCaptchaUtils? = AliyunCaptchaUtils(context)
    private var builtinCaptcha: BuiltinCaptchaUtils? = BuiltinCaptchaUtils(context)

    // 当前场景和基础回调
    private var currentScene: String = ""
    private var successCallback: ((String) -> Unit)? = null
    private var failedCallback: (() -> Unit)? = null

    /**
     * 获取验证码配置
     */
    private fun fetchCaptchaConfig(
        scene: String,
        callback: (CaptchaConfigBean) -> Unit
    ) {
        // Three cases fall back to an enabled built-in config instead of failing: no service, a
        // context that isn't a BaseActivity, and a request error.
        captchaService?.let { service ->
            val activity = context as? BaseActivity
            if (activity != null) {
                RequestSubscriber.subscribeForActivity(
                    activity,
                    service.getAppCaptchaConfig(scene),
                    object : ApiCallback<CaptchaConfigBean>() {
                        // onNext forwards to onSuccess, so both delivery paths log the config and
                        // invoke the callback the same way.
                        override fun onNext(data: CaptchaConfigBean) {
                            onSuccess(data)
                        }

                        override fun onSuccess(data: CaptchaConfigBean) {
                            Log.d(
                                TAG,
                                "获取验证码配置成功: enabled=${data.enabled}, type=${data.type}"
                            )
                            callback.invoke(data)
                        }

                        // A failed lookup still demands verification rather than letting the
                        // caller through.
                        override fun onError(e: ApiException) {
                            Log.e(TAG, "获取验证码配置失败: ${e.message}")
                            // 默认启用内置图形验证码
                            callback.invoke(
                                CaptchaConfigBean(
                                    enabled = true,
                                    type = TYPE_BUILTIN
                                )
                            )
                        }
                    }
                )
            } else {
                // 默认启用内置图形验证码
                callback.invoke(
                    CaptchaConfigBean(
                        enabled = true,
                        type = TYPE_BUILTIN
                    )
                )
            }
        } ?: run {
            // 默认启用内置图形验证码
            callback.invoke(
                CaptchaConfigBean(
                    enabled = true,
                    type = TYPE_BUILTIN
                )
            )
        }
    }

    /**
     * Separate from verifyCaptcha and not called by it; it answers true whenever it can't ask the
     * backend, so callers lean towards verifying.
     */
    fun checkCaptchaRequired(
        scene: String,
        callback: (Boolean) -> Unit
    ) {
        captchaService?.let { service ->
            val activity = context as? BaseActivity
            if (activity != null) {
                RequestSubscriber.subscribeForActivity(
                    activity,
                    service.getCaptchaCheckRequired(scene),
                    object : ApiCallback<CaptchaCheckRequiredBean>() {
                        override fun onNext(data: CaptchaCheckRequiredBean) {
                            onSuccess(data)
                        }

                        override fun onSuccess(data: CaptchaCheckRequiredBean) {
                            callback.invoke(data.required)
                        }

                        override fun onError(e: ApiException) {
                            Log.e(TAG, "检查是否需要验证失败: ${e.message}")
                            // 默认需要验证
                            callback.invoke(true)
                        }
                    }
                )
            } else {
                callback.invoke(true)
            }
        } ?: run {
            callback.invoke(true)
        }
    }

    /**
     * 验证验证码（主入口）
     */
    fun verifyCaptcha(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit = { }
    ) {
        // The scene and callbacks are recorded before the config lookup, which may complete later.
        currentScene = scene
        successCallback = onSuccess
        failedCallback = onFailed

        // In the fallback cases the lambda runs before fetchCaptchaConfig returns; otherwise it
        // runs when the request delivers.
        fetchCaptchaConfig(scene) { config ->
            val captchaType = config.type.trim().lowercase()
            // The check on enabled comes before the type, so a disabled config succeeds with an
            // empty token whatever its type says.
            if (!config.enabled) {
                Log.d(TAG, "当前场景未启用人机验证，直接成功")
                onSuccess("")
                return@fetchCaptchaConfig
            }
            // Example: a type of " Tencent-Official " normalizes to "tencent-official" and selects
            // the Tencent helper, the same as "tencent".
            when (captchaType) {
                TYPE_TENCENT, "tencent-official" -> {
                    Log.d(TAG, "使用腾讯云验证码")
                    verifyTencent(scene, onSuccess, onFailed)
                }

                TYPE_GEETEST -> {
                    Log.d(TAG, "使用极验验证码")
                    verifyGeetest(scene, onSuccess, onFailed)
                }

                TYPE_GEETEST4 -> {
                    Log.d(TAG, "使用极验4.0验证码")
                    verifyGeetest4(scene, onSuccess, onFailed)
                }

                TYPE_ALIYUN -> {
                    Log.d(TAG, "使用阿里云验证码")
                    verifyAliyun(scene, onSuccess, onFailed)
                }

                TYPE_BUILTIN -> {
                    Log.d(TAG, "使用内置图形验证码")
                    verifyBuiltin(scene, onSuccess, onFailed)
                }

                "" -> {
                    // Reached when the type is empty or only whitespace, since trimming reduces it
                    // to "".
                    Log.d(TAG, "需验证但未返回类型，使用内置图形验证码")
                    verifyBuiltin(scene, onSuccess, onFailed)
                }

                else -> {
                    // The log shows the raw, untrimmed type, so unexpected casing or spacing is
                    // visible.
                    Log.w(TAG, "未识别的验证码类型: ${config.type}，回退内置图形验证码")
                    verifyBuiltin(scene, onSuccess, onFailed)
                }
            }
        }
    }

    /**
     * 验证内置验证码
     */
    private fun verifyBuiltin(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        // Each verify helper hands the caller's callbacks straight to one provider. Whether and
        // when they fire is up to that provider.
        builtinCaptcha?.start(scene, onSuccess, onFailed)
    }

    private fun verifyTencent(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        tencentCaptcha?.verifyForActivity(scene, onSuccess, onFailed)
    }

    private fun verifyGeetest(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        // Unlike the other providers, this one gets an extra fixed true argument.
        geetestCaptcha?.startVerification(scene, onSuccess, onFailed, true)
    }

    private fun verifyGeetest4(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        geetest4Captcha?.start(scene, onSuccess, onFailed)
    }

    private fun verifyAliyun(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        aliyunCaptcha?.verify(scene, onSuccess, onFailed)
    }

    /**
     * The same result triple goes to four helpers in turn. The classic Geetest helper isn't given
     * activity results.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        tencentCaptcha?.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        geetest4Captcha?.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        aliyunCaptcha?.onActivityResult(requestCode, resultCode, data)
        builtinCaptcha?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Forwards to the Geetest helper's changeDialogLayout. It does nothing once release has run.
     */
    fun resumeGeetest() {
        geetestCaptcha?.changeDialogLayout()
    }

    /**
     * 释放所有资源
     */
    fun release() {
        // Each helper is cleaned up through its own method (release, clearCallbacks or reset)
        // before its field is nulled. If verifyCaptcha is called after this, it still fetches the
        // config, but the chosen helper is null, so neither callback fires unless the config is
        // disabled.
        tencentCaptcha?.release()
        tencentCaptcha = null

        geetestCaptcha?.release()
        geetestCaptcha = null

        geetest4Captcha?.clearCallbacks()
        geetest4Captcha = null

        aliyunCaptcha?.reset()
        aliyunCaptcha = null

        builtinCaptcha?.clearCallbacks()
        builtinCaptcha = null

        successCallback = null
        failedCallback = null
    }
}
