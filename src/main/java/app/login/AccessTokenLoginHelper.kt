/*
 * Exchanges a one-click login access token for LoginData by posting it to the loginOneClick
 * endpoint. The private callback passes the request outcome on to the caller's success or error
 * lambda. If the service is unavailable, the method calls onError before any request is built.
 */
package app.login

import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.ApiGuard
import app.session.DeviceInfo2
import app.session.RetrofitManager
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LoginData

/**
 * 一键登录（Access Token 模式）助手
 *
 * 使用 accessToken 换取登录信息。
 */
object AccessTokenLoginHelper {

    /**
     * 使用 accessToken 登录。
     *
     * @param activity Activity 上下文
     * @param accessToken Access Token
     * @param onSuccess 登录成功回调
     * @param onError 登录失败回调
     */
    fun loginWithAccessToken(
        activity: BaseActivity,
        accessToken: String,
        onSuccess: (LoginData) -> Unit,
        onError: (String) -> Unit
    ) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        
        // When the guard reports the service unavailable, onError gets a fixed message and no
        // request is sent.
        if (ApiGuard.isServiceUnavailable(api)) {
            onError.invoke("服务不可用")
            return
        }

        val body = HashMap<String, Any>().apply {
            // The token is trimmed before it is sent; countryCode and platform are fixed values.
            put("accessToken", accessToken.trim())
            put("countryCode", "86")
            put("platform", "android")
        }

        // Device parameters are added to the same map after the fixed keys and before the
        // observable is created.
        DeviceInfo2.fillDeviceParams(activity, body, "android")
        
        val observable = api.loginOneClick(body)
        RequestSubscriber.subscribeForActivity(activity, observable, AccessTokenLoginCallback(onSuccess, onError))
    }

    /**
     * Access Token 登录回调
     */
    private class AccessTokenLoginCallback(
        private val successCallback: (LoginData) -> Unit,
        private val errorCallback: (String) -> Unit
    ) : ApiCallback<LoginData>() {

        override fun onSuccess(data: LoginData) {
            successCallback.invoke(data)
        }

        override fun onError(e: ApiException) {
            // If the exception has no message, a generic failure text is used, so onError always
            // gets a non-null string.
            errorCallback.invoke(e.message ?: "一键登录失败")
        }
    }
}
