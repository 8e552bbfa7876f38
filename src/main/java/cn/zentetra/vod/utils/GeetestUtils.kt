/*
 * Runs a Geetest captcha step before a business action and hands the caller either a JSON string
 * with the validation triple or an empty string when no captcha is needed. startVerification
 * stores the callbacks and may first ask the server whether the scene needs a captcha.
 * startCustomFlow then builds the SDK config and starts the SDK, whose listener drives the rest: a
 * button click triggers requestApi1, the register response feeds configureFromInit to show the
 * challenge, and onDialogResult ends in parseValidateResult. The callbacks, config bean and
 * failure flag are instance state shared by these asynchronous steps, so one instance serves one
 * verification at a time. Both network calls need a BaseActivity context, and the SDK object needs
 * an Activity.
 */
package cn.zentetra.vod.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.net.callback.ApiCallback
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.Geetest3RegisterBean
import cn.zentetra.vod.bean.GeetestInitBean
import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3ErrorBean
import com.geetest.sdk.GT3GeetestUtils
import com.geetest.sdk.GT3Listener
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2
import exception.ApiException
import app.net.RequestSubscriber
import org.json.JSONObject

class GeetestUtils(private val context: Context) {

    /**
     * TAG labels all log output; the scene constants are values callers pass to startVerification,
     * which forwards them to checkGeetestRequired as the scene parameter.
     */
    companion object {
        private const val TAG = "GeetestUtils"
        // 场景标识
        const val SCENE_LOGIN = "login"
        const val SCENE_REGISTER = "register"
        const val SCENE_FORGET_PASSWORD = "forget_password"
        const val SCENE_SMS = "sms"
        const val SCENE_BIND_PHONE = "bind_phone"
        const val SCENE_BIND_EMAIL = "bind_email"
        const val SCENE_CHANGE_PASSWORD = "change_password"
    }

    /**
     * Created only when context is an Activity; otherwise it stays null, and startCustomFlow,
     * changeDialogLayout and the dialog helpers do nothing.
     */
    private var gt3GeetestUtils: GT3GeetestUtils? = null
    /**
     * Set by startCustomFlow before the SDK starts; configureFromInit attaches the register
     * response to it and fails the run if it is still null.
     */
    private var gt3ConfigBean: GT3ConfigBean? = null
    /**
     * Both callbacks are replaced by every startVerification call, so a second call made before
     * the first finishes sends the first run's outcome to the new callbacks.
     */
    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onFailedCallback: (() -> Unit)? = null
    /**
     * Read only by the log line in requestApi1.
     */
    private var currentScene: String = ""
    private var currentChallenge: String = ""
    /**
     * Reset to false each time startCustomFlow starts a run.
     */
    private var failureReported = false
    /**
     * requestApi1 fails the run through onFailedCallback when this is null.
     */
    private var vodService: api.VodApi? = null

    init {
        initGeetest()
        vodService = ServiceLocator.createJsonService(api.VodApi::class.java)
    }

    /**
     * 初始化极验SDK（仅当context为Activity时）
     */
    private fun initGeetest() {
        if (context is Activity) {
            gt3GeetestUtils = GT3GeetestUtils(context)
        }
    }

    /**
     * 改变验证框的样式
     */
    fun changeDialogLayout() {
        gt3GeetestUtils?.changeDialogLayout()
    }

    /**
     * 开始验证流程
     * @param scene 业务场景标识（login, register等）
     * @param onSuccess 验证成功回调，返回验证数据
     * @param onFailed 验证失败回调
     * @param forceInteractive 为true时跳过检查，直接拉起极验
     */
    fun startVerification(
        scene: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit = {},
        forceInteractive: Boolean = false
    ) {
        currentScene = scene
        onSuccessCallback = onSuccess
        onFailedCallback = onFailed

        // With forceInteractive the server check is skipped and the SDK flow starts at once;
        // otherwise the check's answer chooses between the SDK flow and an immediate onSuccess
        // with an empty string.
        if (forceInteractive) {
            Log.d(TAG, "forceInteractive=true，跳过 check_required，直接拉起极验")
            startCustomFlow()
            return
        }

        // 先调用检查是否需要验证的API
        checkVerificationRequired(scene) { needGeetest ->
            if (needGeetest) {
                // 需要验证，开始极验流程
                startCustomFlow()
            } else {
                // 不需要验证，直接回调成功
                onSuccess("")
            }
        }
    }

    /**
     * 检查是否需要验证
     * @param scene 业务场景
     * @param callback 回调结果
     */
    private fun checkVerificationRequired(scene: String, callback: (Boolean) -> Unit) {
        vodService?.let { service ->
            val activity = context as? BaseActivity
            if (activity != null) {
                RequestSubscriber.subscribeForActivity(
                    activity,
                    service.checkGeetestRequired(scene),
                    CheckRequiredCallback(callback)
                )
            } else {
                // A context that is not a BaseActivity counts as no captcha needed, so
                // startVerification calls onSuccess("") right away.
                callback(false)
            }
        }
    }

    /**
     * 执行API1请求，获取初始化数据
     */
    private fun requestApi1() {
        Log.d(TAG, "开始执行API1请求，场景: $currentScene")

        vodService?.let { service ->
            val activity = context as? BaseActivity
            if (activity != null) {
                // Reached only from the SDK's button click; every failure path here (network
                // error, conversion error, non-BaseActivity context, null service) ends in
                // onFailedCallback.
                RequestSubscriber.subscribeForActivity(
                    activity,
                    service.geetest3Register(),
                    object : ApiCallback<Geetest3RegisterBean>() {
                        override fun onNext(data: Geetest3RegisterBean) {
                            onSuccess(data)
                        }

                        override fun onSuccess(data: Geetest3RegisterBean) {
                            try {
                                // Rebuilds the register response as the API1 JSON the SDK takes,
                                // with defaults for null fields: success 0, and empty strings for
                                // challenge and gt.
                                val json = JSONObject().apply {
                                    put("success", data.success ?: 0)
                                    put("challenge", data.challenge ?: "")
                                    put("gt", data.gt ?: "")
                                    // newCaptcha takes precedence over new_captcha, and true is
                                    // used when both are null; for example newCaptcha=null with
                                    // new_captcha=false gives false.
                                    put("new_captcha", data.newCaptcha ?: (data.new_captcha ?: true))
                                }
                                // status and session_key are fixed values; configureFromInit reads
                                // only response.
                                val initData = GeetestInitBean(
                                    status = 1,
                                    response = json.toString(),
                                    session_key = ""
                                )
                                Log.d(TAG, "API1(geetest3/register)成功，开始配置SDK")
                                currentChallenge = ""
                                configureFromInit(initData)
                            } catch (e: Exception) {
                                Log.e(TAG, "构造极验API1数据失败: ${e.message}")
                                ToastUtils2.showShort(
                                    context,
                                    "验证初始化失败，请重试"
                                )
                                onFailedCallback?.invoke()
                            }
                        }

                        override fun onError(e: ApiException) {
                            Log.e(TAG, "极验API1(geetest3/register)失败: ${e.message}")
                            ToastUtils2.showShort(
                                context,
                                "验证初始化失败，请重试"
                            )
                            onFailedCallback?.invoke()
                        }
                    }
                )
            } else {
                Log.e(TAG, "context不是BaseActivity类型")
                onFailedCallback?.invoke()
            }
        } ?: run {
            Log.e(TAG, "vodService为空")
            onFailedCallback?.invoke()
        }
    }

    /**
     * 根据API1返回的数据配置SDK并显示验证界面
     * @param body API1返回的数据
     */
    private fun configureFromInit(body: GeetestInitBean) {
        try {
            Log.d(TAG, "API1成功，开始配置SDK，数据: ${body.response}")

            // Parses the string just built; if it is malformed, JSONObject throws and the catch
            // below shows a toast and fails the run.
            val jsonObject = JSONObject(body.response)

            Log.d(TAG, "解析结果 - success: ${jsonObject.optInt("success", 0)}, challenge: ${jsonObject.optString("challenge")}, gt: ${jsonObject.optString("gt")}")

            // Depends on startCustomFlow having stored the config first; requestApi1 is reached
            // only through the listener attached to that config, so it is normally set by now.
            val config = gt3ConfigBean
            if (config == null) {
                Log.e(TAG, "gt3ConfigBean 为空")
                onFailedCallback?.invoke()
                return
            }

            // 设置API1返回的配置数据
            config.setApi1Json(jsonObject)
            Log.d(TAG, "已设置API1数据到configBean")

            // 配置完成后，显示验证界面
            gt3GeetestUtils?.let { geetest ->
                Log.d(TAG, "调用getGeetest()显示验证界面")
                // The user's answer to the challenge arrives later in onDialogResult, or in
                // onFailed if verification fails.
                geetest.getGeetest()
            } ?: run {
                Log.e(TAG, "gt3GeetestUtils 为空")
                onFailedCallback?.invoke()
            }

        } catch (e: Exception) {
            Log.e(TAG, "配置极验SDK失败: ${e.message}")
            ToastUtils2.showShort(
                context,
                "验证初始化失败"
            )
            onFailedCallback?.invoke()
        }
    }

    /**
     * 构造SDK配置，绑定监听器并开始验证流程
     */
    private fun startCustomFlow() {
        // Each run builds a fresh config and listener; with no SDK object (non-Activity context)
        // nothing here runs.
        gt3GeetestUtils?.let { geetest ->
            failureReported = false
            // 构建SDK配置
            val config = GT3ConfigBean().apply {
                pattern = 1
                // 点击遮罩是否关闭验证码
                isCanceledOnTouchOutside = false
                // 设置语言
                lang = null
                // 设置超时时间
                timeout = 10000
                // 设置webview超时时间
                webviewTimeout = 10000
                // 设置监听器
                listener = createListener()
            }

            // Stored before init so that configureFromInit, reached later through onButtonClick,
            // attaches the API1 data to this same config.
            gt3ConfigBean = config

            // 初始化
            geetest.init(config)

            // 开始验证流程
            geetest.startCustomFlow()
        }
    }


    /**
     * 创建验证监听器
     */
    private fun createListener(): GT3Listener {
        return object : GT3Listener() {

            /**
             * 用户点击验证按钮，需执行API1请求
             */
            override fun onButtonClick() {
                Log.d(TAG, "用户点击验证按钮，执行API1请求")
                // 执行API1请求
                requestApi1()
            }

            /**
             * 验证码关闭结果
             */
            override fun onClosed(closeType: Int) {
                Log.d(TAG, "验证码关闭: $closeType")
                // Any close type reports a failure to the caller; unlike onFailed, this path
                // neither checks nor sets failureReported.
                onFailedCallback?.invoke()
            }

            /**
             * 验证码加载完成
             */
            override fun onDialogReady(dialogType: String?) {
                Log.d(TAG, "验证码加载完成: $dialogType")
            }

            /**
             * 验证结果
             */
            override fun onDialogResult(result: String?) {
                Log.d(TAG, "API2验证结果: $result")
                // The success dialog is shown before the result is parsed, so a result that then
                // fails to parse still shows success briefly and is dismissed 300 ms later.
                showSuccessAndScheduleDismiss()
                // 验证结果回调
                // result = {"geetest_challenge":"xxxxxxxxxxxxx", "geetest_validate":"xxxxxxxxxxxxx", "geetest_seccode":"xxxxxxxxxxxxx"}
                if (result != null) {
                    parseValidateResult(result)
                }
            }

            /**
             * 验证失败
             */
            override fun onFailed(gt3ErrorBean: GT3ErrorBean?) {
                Log.e(TAG, "验证失败: ${gt3ErrorBean?.toString()}")
                // Dismissing the SDK's dialog below reports a failure of its own; a run reports one failure once.
                if (failureReported) return
                failureReported = true
                // The toast, the failure dialog and the dismissal are all requested before
                // onFailedCallback, so the caller is notified after the SDK UI has been asked to
                // close.
                ToastUtils2.showShort(
                    context,
                    "验证失败，请重试"
                )
                // 显示失败提示框
                showFailedDialog()
                // 关闭验证框
                dismissGeetestDialog()
                onFailedCallback?.invoke()
            }

            /**
             * 验证码验证成功
             */
            override fun onSuccess(result: String?) {
                Log.d(TAG, "验证成功: $result")
            }

            /**
             * 统计信息
             */
            override fun onStatistics(result: String?) {
                Log.d(TAG, "统计信息: $result")
            }

            /**
             * 图形验证结果
             */
            override fun onReceiveCaptchaCode(code: Int) {
                Log.d(TAG, "图形验证结果: $code")
            }
        }
    }

    /**
     * 显示失败提示框
     */
    private fun showFailedDialog() {
        // Each SDK dialog call is wrapped so that an exception from the SDK is logged as a warning
        // instead of escaping into the listener callback that triggered it.
        try {
            gt3GeetestUtils?.showFailedDialog()
        } catch (t: Throwable) {
            Log.w(TAG, "showFailedDialog failed: ${t.message}")
        }
    }

    /**
     * 关闭验证框
     */
    private fun dismissGeetestDialog() {
        try {
            gt3GeetestUtils?.dismissGeetestDialog()
        } catch (t: Throwable) {
            Log.w(TAG, "dismissGeetestDialog failed: ${t.message}")
        }
    }

    /**
     * 显示成功提示框，300ms后关闭验证框
     */
    private fun showSuccessAndScheduleDismiss() {
        try {
            gt3GeetestUtils?.showSuccessDialog()
        } catch (t: Throwable) {
            Log.w(TAG, "showSuccessDialog failed: ${t.message}")
        }
        // Posted to the main looper so the dismissal runs on the UI thread about 300 ms after the
        // success dialog, whatever thread the listener ran on.
        Handler(Looper.getMainLooper()).postDelayed({
            dismissGeetestDialog()
        }, 300)
    }

    /**
     * 解析验证结果
     * @param result 验证结果字符串
     */
    private fun parseValidateResult(result: String) {
        try {
            // optString returns an empty string for a missing key, so absent fields pass through
            // as ""; only a result that is not valid JSON reaches the catch.
            val json = JSONObject(result)
            val challenge = json.optString("geetest_challenge")
            val validate = json.optString("geetest_validate")
            val seccode = json.optString("geetest_seccode")

            Log.d(
                TAG,
                "开始二次验证 - challenge: $challenge, validate: $validate, seccode: $seccode"
            )

            // 构造三元组JSON
            val secValidateResultJson = JSONObject().apply {
                // Keys are renamed from the SDK's snake_case to camelCase; for example,
                // geetest_validate becomes geetestValidate in the string given to
                // onSuccessCallback.
                put("geetestChallenge", challenge)
                put("geetestValidate", validate)
                put("geetestSeccode", seccode)
            }
            val secValidateResult = secValidateResultJson.toString()

            Log.d(TAG, "二次验证完成，返回三元组JSON（不做预校验）")

            // 回调成功，返回序列化的极验三元组JSON
            onSuccessCallback?.invoke(secValidateResult)

        } catch (e: Exception) {
            Log.e(TAG, "解析验证结果失败: ${e.message}")
            ToastUtils2.showShort(
                context,
                "验证失败"
            )
            onFailedCallback?.invoke()
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Clearing the callbacks makes any later SDK or network event a no-op through the ?.invoke
        // calls; vodService is not cleared.
        gt3GeetestUtils?.destory()
        gt3GeetestUtils = null
        gt3ConfigBean = null
        onSuccessCallback = null
        onFailedCallback = null
    }
}
