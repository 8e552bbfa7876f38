/*
 * Runs a captcha check in three stages: fetch the public captcha config, open
 * AliyunCaptchaActivity for a result, then report a ticket through stored callbacks. verify saves
 * the scene and callbacks in fields, so the host must pass its onActivityResult into this class to
 * finish the flow. reset clears the callbacks once the host is done.
 */
package cn.zentetra.vod.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import app.net.RequestSubscriber
import app.net.callback.ApiCallback

import api.VodApi

import exception.ApiException

import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CaptchaPublicConfigBean
import cn.zentetra.vod.ui.login.AliyunCaptchaActivity

/**
 * 阿里云验证码逻辑工具类
 * * 该工具类封装了完整的阿里云 WebView 验证码流程：
 * 1. 自动调用 API 获取验证码配置 (SceneId, Prefix)
 * 2. 自动启动 AliyunCaptchaActivity 进行验证
 * 3. 通过回调返回验证结果 Ticket
 */
class AliyunCaptchaUtils(private val context: Context) {

    companion object {
        const val TAG = "AliyunCaptchaUtils"
        /**
         * Activity request code. onActivityResult reacts only to results that carry this code.
         */
        const val REQUEST_CODE_CAPTCHA = 2002
    }



    /**
     * These hold the callbacks from the latest verify call. A second call replaces them, so only
     * the newest caller hears the result.
     */
    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onFailedCallback: (() -> Unit)? = null

    /**
     * Created once, when the object is built. If it is null, every verify call fails at once with
     * a toast.
     */
    private val apiService: VodApi? = ServiceLocator.createJsonService(VodApi::class.java)

    // 缓存 Scene，用于 Activity 跳转时传递
    private var scene: String = ""


    /**
     * 开始验证流程
     * * @param scene 场景标识
     * @param onSuccess 验证成功回调，返回阿里云返回的 Ticket
     * @param onFailed 验证失败或流程中断回调
     */
    fun verify(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit = {}
    ) {
        this.scene = scene
        this.onSuccessCallback = onSuccess
        this.onFailedCallback = onFailed

        // 安全检查：确保 Context 是 BaseActivity
        if (context !is BaseActivity) {
            // This check runs before any network call, because the subscription and the activity
            // launch both need the context as an activity.
            ToastUtils2.showShort(context, "页面上下文错误")
            onFailed()
            return
        }

        if (apiService != null) {
            // 1. 发起网络请求获取公共配置
            val observable = apiService!!.getCaptchaPublicConfig()

            // 2. 订阅
            RequestSubscriber.subscribeForActivity(context, observable, object : ApiCallback<CaptchaPublicConfigBean>() {

                // 直接交由 onSuccess 处理
                override fun onNext(data: CaptchaPublicConfigBean) {
                    onSuccess(data)
                }

                override fun onSuccess(data: CaptchaPublicConfigBean) {
                    // 校验数据完整性
                    // 优先使用 sceneIdWebview，如果没有则用 sceneId
                    val targetSceneId = (data.aliyunSceneIdWebview ?: data.aliyunSceneId ?: "").trim()
                    val targetPrefix = (data.aliyunPrefix ?: "").trim()

                    if (targetSceneId.isBlank() || targetPrefix.isBlank()) {
                        ToastUtils2.showShort(context, "未配置阿里云验证码")
                        onFailedCallback?.invoke()
                        return
                    }

                    // 3. 启动 WebView 验证页面
                    AliyunCaptchaActivity.start(
                        activity = context as Activity,
                        scene = this@AliyunCaptchaUtils.scene, // 透传 scene
                        sceneId = targetSceneId,
                        prefix = targetPrefix,
                        region = "cn", // 默认国内区域
                        requestCode = REQUEST_CODE_CAPTCHA
                    )
                }

                // A config request that fails ends the flow with the stored failure callback, and
                // the captcha page never opens.
                override fun onError(e: ApiException) {
                    Log.e(TAG, "getCaptchaPublicConfig failed: ${e.message}")
                    ToastUtils2.showShort(context, "获取验证码配置失败")
                    onFailedCallback?.invoke()
                }
            })

        } else {
            ToastUtils2.showShort(context, "网络服务初始化失败")
            onFailed()
        }
    }

    /**
     * 处理 Activity 返回结果
     * 请在 Fragment 或 Activity 的 onActivityResult 中调用此方法
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored, so a host can forward all of its results
        // here.
        if (requestCode == REQUEST_CODE_CAPTCHA) {
            if (resultCode == Activity.RESULT_OK) {
                // 取出阿里云返回的 Ticket
                val ticket = data?.getStringExtra("extra_aliyun_ticket") ?: ""
                onSuccessCallback?.invoke(ticket)
            } else {
                // 用户取消或失败
                onFailedCallback?.invoke()
            }
        }
    }

    /**
     * 释放回调引用，防止内存泄漏
     */
    fun reset() {
        // After this, a late activity result calls neither callback.
        onSuccessCallback = null
        onFailedCallback = null
    }
}
