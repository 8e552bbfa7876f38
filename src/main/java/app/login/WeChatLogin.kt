/*
 * Runs the WeChat OpenSDK authorization flow and hands the resulting auth code, or an error
 * message, back to the caller. login stores one pair of callbacks in this singleton and sends a
 * SendAuth request. The result later arrives through handleIntent, which routes it via
 * WeChatEventHandler to handleAuthResponse. Every dispatch clears both callbacks, so a pending
 * login receives one reply, and calling login again before that reply replaces the callbacks.
 */
package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatLogin {

    private const val DEFAULT_SCOPE = "snsapi_userinfo"
    private const val DEFAULT_STATE = "sample_wechat_app_login"

    private var api: IWXAPI? = null
    private var cachedAppId: String = ""

    private var onSuccessCallback: ((String) -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null

    private fun getApi(context: Context, appId: String): IWXAPI {
        val normalizedAppId = appId.trim()
        // The API object is reused until a different trimmed app id is requested; then it is
        // recreated and registered with the new id. The application context is passed so the
        // singleton holds no reference to the activity.
        if (api == null || cachedAppId != normalizedAppId) {
            cachedAppId = normalizedAppId
            api = WXAPIFactory.createWXAPI(context.applicationContext, normalizedAppId, true).also {
                it.registerApp(normalizedAppId)
            }
        }
        return api!!
    }

    private fun clearCallbacks() {
        onSuccessCallback = null
        onErrorCallback = null
    }

    private fun dispatchError(message: String) {
        // The callback is read into a local, invoked, and then both callbacks are cleared, so a
        // response that arrives with no login pending invokes nothing.
        val callback = onErrorCallback
        callback?.invoke(message)
        clearCallbacks()
    }

    private fun dispatchSuccess(code: String) {
        val callback = onSuccessCallback
        callback?.invoke(code)
        clearCallbacks()
    }

    fun login(
        activity: Activity,
        appId: String,
        scope: String = DEFAULT_SCOPE,
        state: String = DEFAULT_STATE,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // This early exit and the one below it call onError directly and never store the
        // callbacks.
        val appIdStr = appId.trim()
        if (appIdStr.isEmpty()) {
            onError.invoke("微信 AppID 未配置")
            return
        }

        val wxApi = getApi(activity, appIdStr)
        if (!wxApi.isWXAppInstalled) {
            onError.invoke("请先安装微信客户端")
            return
        }

        onSuccessCallback = onSuccess
        onErrorCallback = onError

        val req = SendAuth.Req().apply {
            // A blank or whitespace-only scope or state falls back to the default value.
            this.scope = scope.trim().ifEmpty { DEFAULT_SCOPE }
            this.state = state.trim().ifEmpty { DEFAULT_STATE }
        }
        // The stored callbacks are cleared before onError, so a response arriving later cannot
        // report a second result.
        if (!wxApi.sendReq(req)) {
            clearCallbacks()
            onError.invoke("无法拉起微信，请检查开放平台包名与签名")
        }
    }

    fun handleIntent(context: Context, intent: Intent?) {
        val wxApi = api
        // getApi creates api before login stores any callbacks, so while api is null no callback
        // is set and this dispatch invokes nothing.
        if (wxApi == null) {
            dispatchError("微信登录会话已失效，请重试")
            return
        }
        wxApi.handleIntent(intent, WeChatEventHandler)
    }

    private object WeChatEventHandler : IWXAPIEventHandler {

        override fun onReq(req: BaseReq?) = Unit

        override fun onResp(resp: BaseResp?) {
            handleAuthResponse(resp)
        }
    }

    fun handleAuthResponse(resp: BaseResp?) {
        val authResp = resp as? SendAuth.Resp
        if (authResp == null) {
            dispatchError("微信授权响应无效")
            return
        }

        when (authResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // The return inside ifEmpty exits handleAuthResponse, so an OK response with a
                // null or blank code reports an error instead of success.
                val code = authResp.code?.trim().orEmpty().ifEmpty {
                    dispatchError("未获取到微信授权码")
                    return
                }
                dispatchSuccess(code)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                dispatchError("已取消微信登录")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                dispatchError("微信授权被拒绝")
            }
            else -> {
                // Other error codes report errStr when it is present. For example, errCode -5 with
                // no errStr produces the fallback text ending in (-5).
                val detail = authResp.errStr?.trim().orEmpty()
                dispatchError(detail.ifEmpty { "微信登录失败(${authResp.errCode})" })
            }
        }
    }
}
