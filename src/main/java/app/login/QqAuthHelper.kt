/*
 * Runs one QQ SDK login at a time and ends it with exactly one success or error callback.
 * startLogin stores the callbacks, appId and listener, saves a timestamped pending record in
 * SharedPreferences, and calls Tencent.login. Results can arrive through handleActivityResult,
 * handleIntent/onNewIntent or onResume. Each of these first reads the token and openid straight
 * from Intent extras, then falls back to the SDK handlers and a delayed read of the Tencent
 * session. finishWithSuccess and finishWithError cancel that delayed read, fire the callback and
 * reset state, so later deliveries find successCallback null and do nothing.
 */
package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * QQ Android SDK 登录助手。
 *
 * 1. Tencent 实例在未创建或 appId 变更时重建，使用 Application Context。
 * 2. 在 onActivityResult / onNewIntent / onResume 处都分发结果。
 * 3. 可直接从 Intent extras 解析 access_token + openid。
 * 4. 用 SharedPreferences 记录 pendingAppId，供重启后恢复。
 * 5. 分发后延迟从 Tencent session 读取 Token 作为兜底。
 */
internal object QqAuthHelper {

    private const val TAG = "QQAuthHelper"
    private const val QQ_PACKAGE = "com.tencent.mobileqq"
    private const val PREFS_NAME = "qq_auth_state"
    private const val KEY_PENDING_APP_ID = "pending_app_id"
    private const val KEY_PENDING_TIME = "pending_time"
    /**
     * Delay in ms for the scheduled session read; because scheduleRecover cancels the previous
     * runnable, only the latest request within this window runs.
     */
    private const val RECOVER_DELAY_MS = 400L
    /**
     * Posts on the main looper, so tryRecoverFromSession always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前 Tencent 实例绑定的 appId（变更时需要重建） */
    private var currentAppId: String = ""
    /** 本次登录使用的 appId，用于从 session 恢复 */
    private var lastAppId: String = ""
    /**
     * Shared SDK instance, rebuilt by createTencent only when it is null or the trimmed appId
     * differs from currentAppId; resetState keeps it.
     */
    private var tencent: Tencent? = null
    /**
     * Set fresh by startLogin; getListener recreates one lazily if a result arrives after
     * resetState has nulled it.
     */
    private var listener: IUiListener? = null
    private var appContext: Context? = null
    /**
     * Non-null only while a login is in flight; most entry points use it as the "login pending"
     * flag.
     */
    private var successCallback: ((String, String) -> Unit)? = null
    private var errorCallback: ((String) -> Unit)? = null
    private var pendingRecover: Runnable? = null

    /**
     * 应用启动时尝试从本地持久化的 appId 恢复 Tencent session。
     *
     * 恢复成功时通过 onSuccess 回调 access_token + openid
     */
    fun tryRecoverAfterRestart(
        context: Context,
        onSuccess: (accessToken: String, openId: String) -> Unit,
        onError: (String) -> Unit
    ) {
        // A login held in memory takes precedence, so restart recovery only runs when no callbacks
        // are stored.
        if (successCallback != null) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val appId = prefs.getString(KEY_PENDING_APP_ID, null)?.trim().orEmpty()
        val savedAt = prefs.getLong(KEY_PENDING_TIME, 0L)
        if (appId.isEmpty()) return
        // Stale records are dropped: saved 6 minutes ago gives 360000 ms > 300000 ms, so prefs are
        // cleared and nothing is reported.
        if (System.currentTimeMillis() - savedAt > 5 * 60 * 1000L) {
            clearPendingState(context)
            return
        }
        val t = createTencent(context, appId) ?: return
        // An invalid session or empty credentials leave the record in place, so a later call
        // within five minutes can still succeed.
        if (!t.isSessionValid) return

        val token = t.accessToken?.trim().orEmpty()
        val openId = t.openId?.trim().orEmpty()
        if (token.isEmpty() || openId.isEmpty()) return

        Log.i(TAG, "tryRecoverAfterRestart success openId=$openId")
        // Cleared before the callback, so a repeated call cannot report the same session twice.
        clearPendingState(context)
        onSuccess(token, openId)
    }

    /**
     * 尝试用上次 appId 从 Tencent session 恢复结果并回调
     */
    private fun tryRecoverFromSession(ctx: Context) {
        if (successCallback == null) return
        // Falls back to the instance's appId when lastAppId has already been cleared.
        val appId = lastAppId.trim()
            .ifEmpty { currentAppId.trim() }
        if (appId.isEmpty()) return
        val t = createTencent(ctx, appId) ?: return
        // Failure here reports no error; the login stays pending for the listener or a later
        // schedule.
        if (!t.isSessionValid) {
            Log.i(TAG, "tryRecoverFromSession session invalid")
            return
        }
        val token = t.accessToken?.trim().orEmpty()
        val openId = t.openId?.trim().orEmpty()
        if (token.isNotEmpty() && openId.isNotEmpty()) {
            Log.i(TAG, "tryRecoverFromSession success openId=$openId")
            finishWithSuccess(token, openId)
        } else {
            Log.i(TAG, "tryRecoverFromSession empty token or openId")
        }
    }

    /**
     * 在未创建或 appId 变更时重建 Tencent 实例。
     */
    private fun createTencent(ctx: Context, appId: String): Tencent? {
        // Trimmed appId; a blank one returns null, which callers treat as an init failure.
        val appContext = appId.trim()
        if (appContext.isEmpty()) return null
        val needRecreate =
            tencent == null || currentAppId != appContext
        if (needRecreate) {
            currentAppId = appContext
            val app = ctx.applicationContext
            // Authority is the package name plus ".fileprovider", e.g. "com.example" gives
            // "com.example.fileprovider".
            val authorities = "${ctx.packageName}.fileprovider"
            tencent = Tencent.createInstance(appContext, app, authorities)
        }
        return tencent
    }

    private fun cancelPendingRecover() {
        pendingRecover?.let { mainHandler.removeCallbacks(it) }
        pendingRecover = null
    }

    private fun clearPendingState(ctx: Context?) {
        // Uses the given context, then the stored one; with neither, the prefs are left as they
        // are.
        val app = ctx?.applicationContext ?: appContext ?: return
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_APP_ID)
            .remove(KEY_PENDING_TIME)
            .apply()
    }

    private fun resetState() {
        // Runs before appContext is nulled, since clearPendingState may need it.
        clearPendingState(appContext)
        successCallback = null
        errorCallback = null
        lastAppId = ""
        appContext = null
        listener = null
    }

    private fun createListener(): IUiListener {
        return object : IUiListener {
            override fun onComplete(response: Any?) {
                Log.i(TAG, "onComplete isJson=${response is JSONObject}")
                // Any non-JSON response ends the login as an error.
                val json = response as? JSONObject
                if (json == null) {
                    finishWithError("QQ 授权响应无效")
                    return
                }
                reportResponse(json)
            }

            override fun onError(e: UiError?) {
                Log.e(TAG, "onError code=${e?.errorCode} msg=${e?.errorMessage}")
                val msg = e?.errorMessage?.trim().orEmpty()
                finishWithError(
                    if (msg.isEmpty()) "QQ 登录失败(${e?.errorCode ?: ""})" else msg
                )
            }

            override fun onWarning(code: Int) {
                // Warnings are only logged; the login stays pending.
                Log.w(TAG, "onWarning code=$code")
            }

            override fun onCancel() {
                finishWithError("已取消 QQ 登录")
            }
        }
    }

    private fun getListener(): IUiListener {
        return listener ?: createListener().also { listener = it }
    }

    private fun finishWithSuccess(token: String, openId: String) {
        // Cancelled first so a queued session read cannot report a second result; reset afterwards
        // makes any later delivery a no-op.
        cancelPendingRecover()
        successCallback?.invoke(token, openId)
        resetState()
    }

    private fun finishWithError(message: String) {
        cancelPendingRecover()
        errorCallback?.invoke(message)
        resetState()
    }

    private fun reportResponse(json: JSONObject) {
        val token = json.optString("access_token").trim()
        val openId = json.optString("openid").trim()
        // Token plus openid wins whatever ret says.
        if (token.isNotEmpty() && openId.isNotEmpty()) {
            finishWithSuccess(token, openId)
            return
        }
        // A missing ret reads as -1, e.g. {"ret":5} with no msg gives "QQ 登录失败(5)", and ret 0
        // without credentials gives the missing-info message.
        val ret = json.optInt("ret", -1)
        if (ret != 0) {
            val msg = json.optString("msg").trim()
            finishWithError(if (msg.isEmpty()) "QQ 登录失败($ret)" else msg)
        } else {
            finishWithError("未获取到 QQ 授权信息")
        }
    }

    private fun isQqInstalled(ctx: Context): Boolean {
        return try {
            // Throws NameNotFoundException when the package is not visible, which maps to false.
            ctx.packageManager.getPackageInfo(QQ_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 发起 QQ 授权（调起 QQ 客户端）
     *
     * @param scope 权限列表，默认 get_user_info
     */
    fun startLogin(
        activity: Activity,
        appId: String,
        scope: String = DEFAULT_SCOPE,
        onSuccess: (accessToken: String, openId: String) -> Unit,
        onError: (String) -> Unit
    ) {
        val id = appId.trim()
        // These checks run before any state is stored, so early errors leave nothing pending.
        if (id.isEmpty()) {
            onError("QQ AppID 未配置")
            return
        }
        if (!isQqInstalled(activity)) {
            onError("请先安装 QQ 客户端")
            return
        }
        // Persisted first so tryRecoverAfterRestart can pick the login up if the process is
        // restarted.
        savePendingState(activity, id)
        lastAppId = id
        appContext = activity.applicationContext
        successCallback = onSuccess
        errorCallback = onError
        listener = createListener()
        val t = createTencent(activity, id)
        if (t == null) {
            // finishWithError also clears the pending record just saved and resets the callbacks.
            finishWithError("QQ 登录初始化失败，请检查 AndroidManifest 配置")
            return
        }
        // A blank scope falls back to DEFAULT_SCOPE.
        val scopeAll = scope.trim().ifEmpty { DEFAULT_SCOPE }
        t.login(activity, scopeAll, listener)
    }

    private fun savePendingState(ctx: Context, appId: String) {
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_APP_ID, appId)
            .putLong(KEY_PENDING_TIME, System.currentTimeMillis())
            .apply()
    }

    fun onNewIntent(intent: Intent?) {
        handleIntent(intent)
    }

    /** onResume 时若登录仍在进行，延迟尝试从 session 恢复 */
    fun onResume(context: Context) {
        if (successCallback == null) return
        val app = appContext ?: context.applicationContext
        // Schedules a session read in 400 ms; if an intent or activity result finishes the login
        // first, that read is cancelled.
        scheduleRecover(app)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!shouldHandleResult(requestCode, data)) return
        Log.i(
            TAG,
            "handleActivityResult requestCode=$requestCode resultCode=$resultCode hasData=${data != null}"
        )
        // Results parsed from extras skip the SDK handlers entirely.
        if (dispatchFromIntent(data)) return
        val l = getListener()
        // Both handlers get the same listener; whichever finishes first resets state, so a second
        // delivery invokes no callback.
        Tencent.onActivityResultData(requestCode, resultCode, data, l)
        tencent?.handleLoginData(data, l)
        // Fallback read in case neither handler called the listener.
        recoverIfPending()
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        Log.i(TAG, "handleIntentResult hasExtras=${intent.extras != null} data=${intent.data}")
        if (dispatchFromIntent(intent)) return
        val l = getListener()
        Tencent.handleResultData(intent, l)
        tencent?.handleLoginData(intent, l)
        recoverIfPending()
    }

    private fun recoverIfPending() {
        val ctx = appContext
        // Requires both a pending callback and the stored context from startLogin.
        if (successCallback != null && ctx != null) {
            scheduleRecover(ctx)
        }
    }

    private fun scheduleRecover(ctx: Context) {
        cancelPendingRecover()
        val runnable = Runnable { tryRecoverFromSession(ctx) }
        pendingRecover = runnable
        mainHandler.postDelayed(runnable, RECOVER_DELAY_MS)
    }

    private fun dispatchFromIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val response = parseResponse(intent) ?: return false
        Log.i(TAG, "dispatchFromIntent openid=${response.optString("openid")}")
        reportResponse(response)
        return true
    }

    /** 判断 onActivityResult 的结果是否应交给 QQ SDK 处理 */
    private fun shouldHandleResult(requestCode: Int, data: Intent?): Boolean {
        // These request codes and the range below are accepted whether or not a login is pending.
        if (requestCode == 10100 ||
            requestCode == 11101
        ) {
            return true
        }
        if (requestCode in 5656..6656) {
            return true
        }
        if (data != null && data.hasExtra("key_response")) return true
        // Otherwise a result is accepted only while a login is pending and only with data.
        return successCallback != null && data != null
    }

    /**
     * 从 Intent extras 解析 QQ 授权结果：优先 key_response，其次 access_token + openid
     */
    private fun parseResponse(intent: Intent): JSONObject? {
        // key_response is preferred; if it is present but not valid JSON, this returns null
        // without trying the other extras.
        val fromResponse = intent.getStringExtra("key_response")?.trim().orEmpty()
        if (fromResponse.isNotEmpty()) {
            return runCatching { JSONObject(fromResponse) }.getOrNull()
        }
        val token = intent.getStringExtra("access_token")?.trim().orEmpty()
        val openId = intent.getStringExtra("openid")?.trim().orEmpty()
        if (token.isNotEmpty() && openId.isNotEmpty()) {
            // Builds a ret 0 response so reportResponse takes its success path.
            return JSONObject().apply {
                put("ret", 0)
                put("access_token", token)
                put("openid", openId)
            }
        }
        return null
    }

    private const val DEFAULT_SCOPE = "get_user_info"
}
