package app.login

import android.net.Uri
import android.util.Log
import api.VodApi
import app.api.ApiConfig
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.ApiGuard
import app.session.DeviceInfo2
import app.session.RetrofitManager
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LoginData

/**
 * 第三方 OAuth 统一登录助手
 *
 * 提供两种登录方式：
 * 1. loginWithToken() - accessToken + openId 模式
 * 2. loginWithAuthCode() / loginWithOAuthCode() - code 模式
 */
object OAuthLoginHelper {

    /**
     * Tag for the log call in loginWithCredentials; it only records which fields are present,
     * never their values.
     */
    private const val TAG = "OAuthLoginHelper"

    /**
     * OAuth 登录请求回调。
     *
     * @param successCallback 登录成功回调
     * @param errorCallback 登录失败回调
     */
    private class OAuthLoginCallback(
        private val successCallback: (LoginData) -> Unit,
        private val errorCallback: (String) -> Unit
    ) : ApiCallback<LoginData>() {

        /**
         * Both delivery paths forward to the same success callback. Which one fires is decided by
         * ApiCallback.
         */
        override fun onNext(data: LoginData) {
            successCallback.invoke(data)
        }

        override fun onSuccess(data: LoginData) {
            successCallback.invoke(data)
        }

        override fun onError(e: ApiException) {
            // An exception without a message still reaches the caller, with a default text.
            errorCallback.invoke(e.message ?: "登录失败")
        }
    }

    /**
     * 使用授权码或 accessToken + openId 换取登录信息。
     * accessToken 与 openId 都不为空时使用二者，否则使用 code。
     *
     * @param activity Activity 上下文
     * @param code 授权码
     * @param accessToken Access Token
     * @param openId OpenID
     * @param onSuccess 登录成功回调
     * @param onError 登录失败回调
     */
    fun loginWithCredentials(
        activity: BaseActivity,
        code: String,
        accessToken: String,
        openId: String,
        onSuccess: (LoginData) -> Unit,
        onError: (String) -> Unit
    ) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // If the service is unavailable, onError runs synchronously and no request is sent.
        if (ApiGuard.isServiceUnavailable(api)) {
            onError.invoke("服务不可用")
            return
        }

        val body = HashMap<String, Any>().apply {
            put("clientBase", getBaseUrl())
            put("platform", "android")
        }
        val trimmedCode = code.trim()
        val trimmedAccessToken = accessToken.trim()
        val trimmedOpenId = openId.trim()
        // The token pair wins only when both values are non-empty after trimming, so the body
        // never holds both modes. If the token is set but openId is blank, the request falls back
        // to code, and that code may be empty.
        if (trimmedAccessToken.isNotEmpty() && trimmedOpenId.isNotEmpty()) {
            body["accessToken"] = trimmedAccessToken
            body["openId"] = trimmedOpenId
        } else {
            body["code"] = trimmedCode
        }
        // bodyKeys is logged before the device parameters are added, so it lists only the
        // credential and base keys.
        Log.i(
            TAG,
            "loginWithQQCredentials hasToken=${trimmedAccessToken.isNotEmpty()} " +
                "hasOpenId=${trimmedOpenId.isNotEmpty()} hasCode=${trimmedCode.isNotEmpty()} " +
                "bodyKeys=${body.keys}"
        )

        // Device parameters go in after the credential mode is chosen, so they cannot affect that
        // choice.
        DeviceInfo2.fillDeviceParams(activity, body, "android")
        val observable = api.loginByQq(body)
        RequestSubscriber.subscribeForActivity(
            activity,
            observable,
            OAuthLoginCallback(onSuccess, onError)
        )
    }

    /**
     * 使用 code 换取登录信息。
     *
     * @param activity Activity 上下文
     * @param code 授权码
     * @param onSuccess 登录成功回调
     * @param onError 登录失败回调
     */
    fun loginWithAuthCode(
        activity: BaseActivity,
        code: String,
        onSuccess: (LoginData) -> Unit,
        onError: (String) -> Unit
    ) {
        // Empty token and openId force the code branch in loginWithCredentials.
        loginWithCredentials(activity, code, "", "", onSuccess, onError)
    }

    /**
     * 使用 accessToken + openId 换取登录信息。
     *
     * @param activity Activity 上下文
     * @param accessToken Access Token
     * @param openId OpenID
     * @param onSuccess 登录成功回调
     * @param onError 登录失败回调
     */
    fun loginWithToken(
        activity: BaseActivity,
        accessToken: String,
        openId: String,
        onSuccess: (LoginData) -> Unit,
        onError: (String) -> Unit
    ) {
        // An empty code means a blank token or openId sends an empty code, not an error.
        loginWithCredentials(activity, "", accessToken, openId, onSuccess, onError)
    }

    /**
     * OAuth 授权码登录
     *
     * @param activity Activity 上下文
     * @param oauthPlatform OAuth 平台类型
     * @param code OAuth 授权码
     * @param onSuccess 登录成功回调
     * @param onError 登录失败回调
     */
    fun loginWithOAuthCode(
        activity: BaseActivity,
        oauthPlatform: String,
        code: String,
        onSuccess: (LoginData) -> Unit,
        onError: (String) -> Unit
    ) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isServiceUnavailable(api)) {
            onError.invoke("服务不可用")
            return
        }

        val body = HashMap<String, Any>().apply {
            put("code", code.trim())
            put("clientBase", getBaseUrl())
            put("platform", "android")
            put("oauthPlatform", oauthPlatform)
        }

        DeviceInfo2.fillDeviceParams(activity, body, "android")
        val observable = api.loginByWeChat(body)
        RequestSubscriber.subscribeForActivity(
            activity,
            observable,
            OAuthLoginCallback(onSuccess, onError)
        )
    }

    /**
     * 从响应数据中提取客户端ID
     */
    fun extractClientId(data: Map<String, Any?>): String {
        // appId is checked first. A missing, blank or non-String value falls through to
        // redirectUrl.
        val direct = (data["appId"] as? String)?.trim().orEmpty()
        if (direct.isNotEmpty()) {
            return direct
        }
        val redirectUrl = (data["redirectUrl"] as? String)?.trim().orEmpty()
        if (redirectUrl.isEmpty()) {
            return ""
        }
        // client_id comes from the redirect URL's query string. A parse failure or a missing
        // parameter yields an empty string.
        return try {
            Uri.parse(redirectUrl).getQueryParameter("client_id")?.trim().orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取基础 URL（去掉末尾的 "/" 和 "/api"）
     */
    fun getBaseUrl(): String {
        // Trailing slashes go first, so "host/api/" becomes "host/api" and then "host". Only one
        // "/api" is removed: "host/api/api" becomes "host/api".
        val raw = ApiConfig.getBaseUrl().trim().trimEnd('/')
        return if (raw.endsWith("/api")) raw.removeSuffix("/api") else raw
    }
}
