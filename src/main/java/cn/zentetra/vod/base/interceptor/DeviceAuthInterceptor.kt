/*
 * An OkHttp interceptor that adds device credentials to every non-WebSocket request and reacts to
 * auth failures in the response. It copies the response body without consuming it and reads the
 * JSON `code` and `msg`. Codes 1003, 1005 and 1006 force a local logout. A code-7 login-invalid
 * message, or HTTP 401 when the body cannot be handled as JSON, triggers a session refresh
 * followed by one replay of the original request with the new token. A refresh result of 2 forces
 * a logout instead. Forced logouts run on the main thread and are debounced through a shared
 * atomic timestamp.
 */
package cn.zentetra.vod.base.interceptor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.zentetra.vod.App
import cn.zentetra.vod.bean.LogoutBean
import cn.zentetra.vod.utils.StartupManager
import com.blankj.utilcode.util.SPUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import app.session.DeviceConfigStore
import app.session.DeviceInfo2
import app.session.SessionHelper
import app.session.UserSessionManager
import app.session.UserSession
import java.util.concurrent.atomic.AtomicLong

/**
 * 设备鉴权拦截器
 * - 对每个请求补齐 Cookie: device_token
 * - code=1003/1005/1006 时强制退出（登录设备数量达到上限）
 */
class DeviceAuthInterceptor(private val context: Context) : Interceptor {

    /**
     * All three device-limit codes (1003, 1005, 1006) lead to the same logout reason and message.
     */
    companion object {
        private const val TAG = "DeviceAuthInterceptor"

        private const val DEVICE_EXPIRED_MSG = "设备已失效，请重新登录"

        /** 强退提示默认文案 */
        private const val LOGIN_EXPIRED_MSG = "登录已失效，请重新登录"

        /** 设备数量限制强退文案 */
        private const val DEVICE_LIMIT_MSG = "登录设备已达上限，已强制退出。开通会员可增加额度。"

        /** 两次强退之间的最短间隔 */
        private const val FORCE_LOGOUT_INTERVAL_MS = 3_000L

        /**
         * Serves both as the key in the "user_cookie" preferences store and as the cookie name
         * sent to the server.
         */
        private const val DEVICE_TOKEN_KEY = "device_token"

        /** code=7：需结合 msg 判断是否为未登录 / token 无效 */
        private const val TOKEN_INVALID_CODE = 7

        private const val SKIP_CODE_1003 = 1003
        private const val SKIP_CODE_1005 = 1005
        private const val SKIP_CODE_1006 = 1006
    }

    /** 上次强退的时间戳，用于去重 */
    private val lastForceLogoutTs = AtomicLong(0L)

    /**
     * Lets the logout steps run on the main thread whichever OkHttp thread detected the failure.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 本地登录失效退出。在主线程执行，并按 [lastForceLogoutTs] 去重（3s 内只执行一次）。
     */
    private fun forceLocalLogout(reason: String, msg: String) {
        // Debounce: the timestamp starts at 0, so the first call always passes. With last=10000
        // and now=12000, the 2000 ms gap is under 3000 and the call returns. When two threads
        // race, only the one whose compareAndSet succeeds goes on to log out.
        val now = System.currentTimeMillis()
        val last = lastForceLogoutTs.get()
        if (now - last < FORCE_LOGOUT_INTERVAL_MS) return
        if (!lastForceLogoutTs.compareAndSet(last, now)) return
        Log.w(TAG, "forceLocalLogout reason=$reason msg=$msg")
        mainHandler.post {
            UserSession.logout()
            try {
                // Errors from clearing the startup flag are swallowed so the token removal and
                // notifications below still run.
                App.getInstance()?.let { StartupManager.getInstance(it).clearUserLoggedIn() }
            } catch (e: Throwable) {
            }
            // Removing the stored token means later requests no longer get the device_token Cookie
            // header.
            SPUtils.getInstance("user_cookie").remove(DEVICE_TOKEN_KEY)
            EventBus.getDefault().post(LogoutBean())
            SessionHelper.notifyForceLogout(reason, msg)
        }
    }

    /**
     * 是否应尝试用 refresh-token 恢复会话（有会话或显式携带凭证）且不是鉴权类接口。
     */
    private fun shouldAttemptRefresh(path: String, hadUcToken: Boolean): Boolean {
        // Refresh is attempted only when the request carried a credential or a local session
        // exists.
        if (!hadUcToken && !UserSession.hasSession()) return false
        return !isAuthEndpoint(path)
    }

    /**
     * 用新 access token 重放一次请求。
     */
    private fun retryWithRefreshedToken(
        chain: Interceptor.Chain,
        original: Request,
        refreshResult: Int
    ): Response? {
        // The refresh-token call itself is never replayed, so a failing refresh cannot loop back
        // into another refresh.
        if (isRefreshTokenPath(original.url.encodedPath)) return null
        // Only result 1 allows a replay; for any other value, null tells the caller to fall back
        // to its own handling.
        if (refreshResult != 1) return null
        val newAccess = UserSession.getAccessToken()
        if (newAccess.isEmpty()) return null
        // `header()` replaces any existing token headers. The fingerprint and Cookie are then
        // re-applied to this rebuilt copy of the unmodified original request.
        val retryReq = attachAuthHeaders(
            original.newBuilder()
                .header("x-uc-token", newAccess)
                .header("Authorization", "Bearer $newAccess")
                .build()
        )
        // The replayed response goes to later interceptors only, so this interceptor does not
        // inspect it again.
        return chain.proceed(retryReq)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // WebSocket 升级请求直接放行，不读取响应体
        val isWebSocket = originalRequest.header("Upgrade")?.equals("websocket", ignoreCase = true) == true
            || originalRequest.url.encodedPath.endsWith("/watch-party/ws")
        // WebSocket upgrades bypass credential attachment and body inspection entirely.
        if (isWebSocket) {
            return chain.proceed(originalRequest)
        }

        // Checked on the request as the caller built it, before this interceptor adds anything.
        val hadUcToken = !originalRequest.header("x-uc-token").isNullOrEmpty()
                || originalRequest.header("Authorization")?.startsWith("Bearer ") == true
        val response = chain.proceed(attachAuthHeaders(originalRequest))

        // peekBody buffers the whole body as a copy, so the caller can still read the original
        // response body.
        val peek = response.peekBody(Long.MAX_VALUE)
        val bodyStr = peek.string()
        val requestPath = originalRequest.url.encodedPath

        try {
            // A non-JSON body throws here and switches handling to the HTTP-status branch in the
            // catch block.
            val json = JSONObject(bodyStr)
            // A missing `code` defaults to 0, which matches none of the cases below.
            val code = json.optInt("code", 0)
            val msg = json.optString("msg", "")

            // 1) 登录设备数量达到上限 → 强制退出
            if (code == SKIP_CODE_1003 || code == SKIP_CODE_1005 || code == SKIP_CODE_1006) {
                forceLocalLogout("device_limit", DEVICE_LIMIT_MSG)
                // The device-limit response is returned unchanged, and no refresh is attempted.
                return response
            }
            // 2) 登录失效 → 先尝试 refresh-token，成功则重放原请求
            //    仅当存在会话或显式携带凭证时才处理
            if (shouldHandleAuthFailure(code, msg, requestPath, hadUcToken)) {
                val refreshResult = UserSessionManager.refreshSessionLocked(context)
                val retried = retryWithRefreshedToken(chain, originalRequest, refreshResult)
                if (retried != null) {
                    // The first response is closed before the replay is returned so its connection
                    // is released.
                    response.close()
                    return retried
                }
                if (refreshResult == 2) {
                    // Message precedence: the manager's forced-logout message, then the pending
                    // message, then the server's `msg`, then the default text.
                    val logoutMsg = (UserSessionManager.forcedLogoutMessage.ifBlank {
                        SessionHelper.getPendingMessage()
                    }).ifBlank { msg.ifBlank { LOGIN_EXPIRED_MSG } }
                    val logoutReason = UserSessionManager.forcedLogoutReason.ifBlank { "uc_session_invalid" }
                    forceLocalLogout(logoutReason, logoutMsg)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse auth response: ${e.message}")
            // 响应体无法按 JSON 处理时，按 HTTP 401 判断登录失效
            if (response.code == 401 && shouldAttemptRefresh(originalRequest.url.encodedPath, hadUcToken)) {
                val refreshResult = UserSessionManager.refreshSessionLocked(context)
                val retried = retryWithRefreshedToken(chain, originalRequest, refreshResult)
                if (retried != null) {
                    response.close()
                    return retried
                }
                if (refreshResult == 2) {
                    // The server `msg` is not part of this fallback chain because the body was not
                    // parsed.
                    val logoutMsg = UserSessionManager.forcedLogoutMessage.ifBlank {
                        SessionHelper.getPendingMessage()
                    }.ifBlank { LOGIN_EXPIRED_MSG }
                    val logoutReason = UserSessionManager.forcedLogoutReason.ifBlank { "uc_http_unauthorized" }
                    forceLocalLogout(logoutReason, logoutMsg)
                }
            }
        }

        return response
    }

    private fun attachAuthHeaders(original: Request): Request {
        val builder = original.newBuilder()
        val fp = DeviceInfo2.getDeviceFingerprint(context)
        val uri = original.url
        // setQueryParameter replaces any existing device_fingerprint value. The parameter is added
        // only when the feature is enabled and the fingerprint is non-empty.
        val newUrl = if (DeviceConfigStore.isFeatureEnabled() && fp.isNotEmpty()) {
            uri.newBuilder().setQueryParameter("device_fingerprint", fp).build()
        } else {
            uri
        }
        builder.url(newUrl)

        val deviceToken = getDeviceToken()
        if (deviceToken.isNotEmpty()) {
            // `addHeader` appends this header even if the request already carries a Cookie header.
            builder.addHeader("Cookie", "$DEVICE_TOKEN_KEY=$deviceToken")
        }
        return builder.build()
    }

    /** 本地保存的 device_token */
    private fun getDeviceToken(): String {
        // Returns an empty string when no token is stored, and attachAuthHeaders then skips the
        // Cookie header.
        return SPUtils.getInstance("user_cookie").getString(DEVICE_TOKEN_KEY, "")
    }

    // 保存 device_token
    fun setDeviceToken(token: String) {
        // The `true` argument makes SPUtils commit the write synchronously rather than applying it
        // in the background.
        SPUtils.getInstance("user_cookie").put(DEVICE_TOKEN_KEY, token, true)
    }

    /** code=7 且 msg 表示未登录 / 登录、token 或会话失效时返回 true */
    private fun isLoginInvalidResponse(code: Int, msg: String): Boolean {
        // Matching is case-insensitive and uses substrings. For example, code 7 with "Token 已过期"
        // becomes "token 已过期", which contains both "token" and "过期", so the result is true. Any
        // message containing "not found" returns false before the keyword checks.
        if (code == TOKEN_INVALID_CODE) {
            val m = msg.trim().lowercase()
            if (m.isEmpty()) return false
            if (m.contains("record not found") || m.contains("not found")) return false
            if (m.contains("未登录")) return true
            if (m.contains("请先登录") || m.contains("请重新登录") ||
                m.contains("登录已失效") || m.contains("登录状态")) return true
            if (m.contains("token") && (m.contains("无效") || m.contains("过期") || m.contains("失效"))) return true
            return m.contains("会话") && (m.contains("无效") || m.contains("过期") || m.contains("失效"))
        }
        return false
    }

    private fun isRefreshTokenPath(path: String): Boolean {
        // The path is lowercased and substring-matched, so prefixes and letter case do not matter.
        return path.lowercase().contains("/user-center/auth/refresh-token")
    }

    /** 不触发登录失效处理的接口路径 */
    private fun isAuthEndpoint(path: String): Boolean {
        // Substring matching means these paths are recognised under any base prefix.
        val p = path.lowercase()
        return p.contains("/user-center/auth/password-login") ||
                p.contains("/user-center/auth/mobile-code-login") ||
                p.contains("/user-center/auth/email-code-login") ||
                p.contains("/user-center/auth/register-by-password") ||
                p.contains("/user-center/auth/reset-password") ||
                p.contains("/user-center/auth/refresh-token") ||
                p.contains("/user-center/auth/oneclick-login") ||
                p.contains("/user-center/device/setting") ||
                p.contains("/user-center/qr-login/generate") ||
                p.contains("/user-center/qr-login/check-status") ||
                p.contains("/user-center/invite/system-config")
    }

    /** 是否应按登录失效处理该响应（需有会话或携带凭证，且不是鉴权类接口） */
    private fun shouldHandleAuthFailure(
        code: Int,
        msg: String,
        path: String,
        hadUcToken: Boolean
    ): Boolean {
        // Requires a session or a sent credential, a path that is not an auth endpoint, and a
        // login-invalid code/msg pair.
        if (!UserSession.hasSession() && !hadUcToken) return false
        if (isAuthEndpoint(path)) return false
        if (!isLoginInvalidResponse(code, msg)) return false
        return hadUcToken || UserSession.hasSession()
    }
}
