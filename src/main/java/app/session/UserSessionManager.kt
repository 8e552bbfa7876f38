/*
 * Keeps the user's access token fresh by calling the refresh-token endpoint and maps each outcome
 * to a RESULT_ code. ensureSessionToken and syncSession decide from UserSession state whether a
 * refresh is needed. Both go through refreshSessionLocked, which lets one thread run
 * performTokenRefresh at a time while others wait on refreshLock. When the server rejects a
 * refresh as a forced logout, the reason and message are stored in the volatile fields and the
 * session is cleared; takeForcedLogoutMessage then hands that message out once.
 */
package app.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.api.ApiConfig
import cn.zentetra.vod.bean.LoginData
import cn.zentetra.vod.utils.StartupManager
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

object UserSessionManager {

    private const val TAG = "UserSessionManager"

    /**
     * Access tokens count as expired 90 minutes (5,400,000 ms) after they were saved.
     */
    private const val TOKEN_VALID_MS = 90L * 60 * 1000

    private const val CODE_TOKEN_INVALID_1 = 40101

    private const val CODE_TOKEN_INVALID_2 = 40102

    private const val CODE_TOKEN_INVALID_3 = 40103

    const val RESULT_OK = 1

    @JvmField
    @Volatile
    var forcedLogoutReason: String = ""

    @JvmField
    @Volatile
    var forcedLogoutMessage: String = ""

    const val RESULT_LOGGED_OUT = 2

    const val RESULT_RETRY_LATER = 3

    const val RESULT_NO_SESSION = 4

    /**
     * Guarded by refreshLock; it is true while one thread runs performTokenRefresh, and waiters
     * poll it.
     */
    @Volatile
    private var refreshing = false

    private val gson = Gson()

    private val refreshLock = Object()

    @JvmStatic
    fun takeForcedLogoutMessage(): String {
        // Both fields are cleared after reading, so a second call returns an empty string until
        // another forced logout is recorded.
        val out = forcedLogoutMessage
        forcedLogoutMessage = ""
        forcedLogoutReason = ""
        return out
    }

    @JvmStatic
    fun ensureSessionToken(context: Context): Int {
        // Without a refresh token nothing can be renewed, so the result depends only on whether
        // UserSession still counts as logged in.
        if (!UserSession.hasRefreshToken()) {
            return when {
                UserSession.isLoggedIn() -> RESULT_OK
                else -> RESULT_NO_SESSION
            }
        }
        val accessToken = UserSession.getAccessToken()
        val savedAt = UserSession.getTokenSavedAt()
        val now = System.currentTimeMillis()
        // The token is expired when it is empty, when there is no save time, or when it was saved
        // 90 minutes ago or more; e.g. saved 100 minutes ago gives now - savedAt = 6,000,000,
        // which is >= 5,400,000.
        val expired = accessToken.isEmpty() || savedAt <= 0L || (now - savedAt) >= TOKEN_VALID_MS
        if (!expired) {
            return RESULT_OK
        }

        val result = refreshSessionLocked(context.applicationContext)
        if (result != RESULT_OK) {
            Log.w(TAG, "pre-request refresh skipped token update, result=${result}")
        }
        return result
    }

    @JvmStatic
    fun refreshSessionLocked(context: Context): Int {
        synchronized(refreshLock) {
            if (refreshing) {
                // Another thread is already refreshing; wait for it and report its outcome.
                while (refreshing) {
                    try {
                        // Waits in 200 ms slices, which releases refreshLock, and checks the flag
                        // again after each timeout or notifyAll.
                        refreshLock.wait(200)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag so callers can still see it.
                        Thread.currentThread().interrupt()
                        return RESULT_RETRY_LATER
                    }
                }
                // A waiter reads its outcome from UserSession: a token gives RESULT_OK, a still
                // logged-in user gives RESULT_RETRY_LATER, and anything else gives
                // RESULT_LOGGED_OUT.
                return if (UserSession.hasAccessToken()) {
                    RESULT_OK
                } else if (UserSession.isLoggedIn()) {
                    RESULT_RETRY_LATER
                } else {
                    RESULT_LOGGED_OUT
                }
            }
            // The network call then runs outside the lock, so other callers block only in the wait
            // loop above.
            refreshing = true
        }

        return try {
            performTokenRefresh(context.applicationContext)
        } finally {
            // Clearing the flag in finally means an exception from the refresh cannot leave
            // waiters looping forever.
            synchronized(refreshLock) {
                refreshing = false
                refreshLock.notifyAll()
            }
        }
    }

    @JvmStatic
    fun refreshSessionAsync(context: Context, onDone: ((Int) -> Unit)? = null) {
        val appContext = context.applicationContext
        // Runs syncSession without force on a new thread and, if a callback is given, delivers the
        // result on the main thread.
        Thread {
            val result = syncSession(appContext, force = false)
            if (onDone != null) {
                Handler(Looper.getMainLooper()).post {
                    onDone(result)
                }
            }
        }.start()
    }

    @JvmStatic
    fun syncSession(context: Context, force: Boolean): Int {
        val appContext = context.applicationContext
        val startupManager = StartupManager.getInstance(appContext)
        val accessToken = UserSession.getAccessToken()
        val refreshToken = UserSession.getRefreshToken()

        // With neither token, a user cookie alone counts as logged in; otherwise the startup login
        // flag is cleared.
        if (accessToken.isEmpty() && refreshToken.isEmpty()) {
            return if (UserSession.hasUserCookie()) {
                startupManager.setUserLoggedIn()
                RESULT_OK
            } else {
                startupManager.clearUserLoggedIn()
                RESULT_NO_SESSION
            }
        }

        if (accessToken.isNotEmpty()) {
            startupManager.setUserLoggedIn()
            // An existing access token is used as is unless force is set and there is a refresh
            // token to renew it with; no expiry check happens here.
            if (!force || refreshToken.isEmpty()) {
                return RESULT_OK
            }
        } else if (refreshToken.isNotEmpty()) {
            startupManager.setUserLoggedIn()
        }

        // Reached with only a refresh token, or with force and both tokens.
        return refreshSessionLocked(appContext)
    }

    private fun performTokenRefresh(context: Context): Int {
        val refreshToken = UserSession.getRefreshToken()
        if (refreshToken.isEmpty()) {
            return if (UserSession.isLoggedIn()) RESULT_RETRY_LATER else RESULT_NO_SESSION
        }

        return try {
            val body = gson.toJson(mapOf("refreshToken" to refreshToken))
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(ApiConfig.resolveUrl("/user-center/auth/refresh-token"))
                .post(body)
                .header("Content-Type", "application/json")
                .build()
            // A new client is built for each refresh, with 15-second connect, read and write
            // timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return RESULT_RETRY_LATER
                }
                val text = response.body?.string().orEmpty()
                val json = JSONObject(text)
                val code = json.optInt("code", -1)
                if (code == 0 || code == 1 || code == 200) {
                    val dataObj = json.optJSONObject("data") ?: return RESULT_RETRY_LATER
                    val loginData = gson.fromJson(dataObj.toString(), LoginData::class.java)
                        ?: return RESULT_RETRY_LATER
                    val newAccess = loginData.accessTokenValue?.trim().orEmpty()
                    val newRefresh = loginData.refreshTokenValue?.trim().orEmpty()
                    // Keep the current refresh token when the server does not rotate it.
                    val refreshOut = if (newRefresh.isNotEmpty()) newRefresh else refreshToken
                    if (newAccess.isEmpty() || refreshOut.isEmpty()) {
                        return RESULT_RETRY_LATER
                    }
                    UserSession.saveTokens(newAccess, refreshOut)
                    UserSession.saveGroupId(loginData)
                    StartupManager.getInstance(context).setUserLoggedIn()
                    RESULT_OK
                } else {
                    val msg = json.optString("msg", "")
                    // A code outside 0, 1 and 200 logs the user out only if isForcedLogoutCode
                    // says so; any other code returns RESULT_RETRY_LATER, so a transient failure
                    // keeps the session.
                    if (isForcedLogoutCode(code, msg, json)) {
                        recordForcedLogout(json, msg)
                        clearSessionAndStop(context)
                        RESULT_LOGGED_OUT
                    } else {
                        RESULT_RETRY_LATER
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable turns network errors, malformed JSON and parse failures all into
            // RESULT_RETRY_LATER.
            Log.w(TAG, "performTokenRefresh failed: ${e.message}")
            RESULT_RETRY_LATER
        }
    }

    private fun recordForcedLogout(json: JSONObject, msg: String) {
        val data = json.optJSONObject("data")
        val reason = data?.optString("logoutReason", "")?.trim().orEmpty()
        val apiMessage = data?.optString("logoutMessage", "")?.trim().orEmpty()
        // The message prefers data.logoutMessage, then the top-level msg, then the text
        // SessionHelper gives for the reason.
        val finalMessage = apiMessage
            .ifEmpty { msg.trim() }
            .ifEmpty { SessionHelper.messageForReason(reason) }
        forcedLogoutReason = reason
        forcedLogoutMessage = finalMessage
        SessionHelper.remember(reason, finalMessage)
        Log.i(TAG, "force logout captured reason=$reason msg=$finalMessage")
    }

    private fun clearSessionAndStop(context: Context) {
        UserSession.logout()
        StartupManager.getInstance(context).clearUserLoggedIn()
    }

    private fun isForcedLogoutCode(code: Int, msg: String, json: JSONObject): Boolean {
        // The checks run in order: the three fixed codes, then a non-blank data.logoutReason, then
        // keywords in the lowercased msg.
        when (code) {
            CODE_TOKEN_INVALID_1,
            CODE_TOKEN_INVALID_2,
            CODE_TOKEN_INVALID_3 -> return true
        }

        val reason = json.optJSONObject("data")?.optString("logoutReason")
        if (!reason.isNullOrBlank()) {
            return true
        }

        val text = msg.trim().lowercase(Locale.ROOT)
        if (text.isEmpty()) {
            return false
        }

        // Matches any of several fixed phrases, or "refresh" together with "invalid" or "expired";
        // && binds tighter than ||, so that pair is grouped.
        if (text.contains("无效的刷新令牌") ||
            text.contains("刷新令牌已过期") ||
            text.contains("refresh") && (text.contains("invalid") || text.contains("expired")) ||
            text.contains("请重新登录") ||
            text.contains("登录已失效") ||
            text.contains("会话已失效") ||
            text.contains("强制") ||
            text.contains("下线") ||
            text.contains("解绑") ||
            text.contains("上限")
        ) {
            return true
        }

        return false
    }
}
