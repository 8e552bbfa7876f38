/*
 * Holds the signed-in user's state. Tokens, server cookies, the member group id and a device token
 * live in the "user_cookie" SharedPreferences file, while the fetched profile lives in the
 * in-memory userInfo. Token writes, reads and clears share LOCK, so an access token and its
 * saved-at time change together; cookie and group writes do not take the lock. Session checks
 * accept an access token, a refresh token, or a user id together with a check cookie.
 * refreshUserProfile fills userInfo from the network behind an atomic flag, and logout resets that
 * flag, wipes the file and drops userInfo.
 */
package app.session

import android.util.Log
import cn.zentetra.vod.App
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LoginData
import cn.zentetra.vod.bean.UcUserProfileBean
import cn.zentetra.vod.bean.UserInfoBean
import cn.zentetra.vod.jpush.JPushManager
import com.blankj.utilcode.util.SPUtils
import api.VodApi
import exception.ApiException
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import okhttp3.Cookie
import app.config.MemberGroupManager
import java.util.ArrayList
import java.util.Locale

object UserSession {

    /**
     * Profile from the last successful refreshUserProfile. getMemberGroupId and isVip prefer its
     * group data over stored values, and logout sets it back to null.
     */
    @JvmStatic
    var userInfo: UserInfoBean? = null

    @JvmStatic
    fun getDeviceToken(): String {
        // Returns an empty string until saveCookies or saveDeviceToken has stored a token.
        return SPUtils.getInstance("user_cookie").getString("device_token", "")
    }

    @JvmStatic
    fun saveTokens(accessToken: String?, refreshToken: String?) {
        synchronized(LOCK) {
            // Unlike updateTokens, an empty argument here deletes the stored value, so
            // saveTokens(null, null) removes both tokens. The saved-at time is written and removed
            // together with the access token.
            if (accessToken.isNullOrEmpty()) {
                SPUtils.getInstance("user_cookie").remove(KEY_ACCESS_TOKEN, true)
                SPUtils.getInstance("user_cookie").remove(KEY_TOKEN_SAVED_AT, true)
            } else {
                SPUtils.getInstance("user_cookie").put(KEY_ACCESS_TOKEN, accessToken, true)
                SPUtils.getInstance("user_cookie").put(KEY_TOKEN_SAVED_AT, System.currentTimeMillis(), true)
            }
            if (refreshToken.isNullOrEmpty()) {
                SPUtils.getInstance("user_cookie").remove(KEY_REFRESH_TOKEN, true)
            } else {
                SPUtils.getInstance("user_cookie").put(KEY_REFRESH_TOKEN, refreshToken, true)
            }
        }
    }

    @JvmStatic
    fun saveCookies(cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            when {
                // Names are matched by prefix in this order and the first matching branch wins, so
                // a cookie named user_id_x is stored as user_id; cookies matching no prefix are
                // dropped. Each value is stored with its domain so that getCookies can rebuild it.
                cookie.name.startsWith("user_id") -> {
                    Log.d("====cookie", "====cookie" + cookie.value)
                    // The true flag makes SPUtils commit synchronously instead of applying in the
                    // background.
                    SPUtils.getInstance("user_cookie").put("cookie_user_id", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_user_id_domain", cookie.domain, true)
                }
                cookie.name.startsWith("user_name") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_user_name", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_user_name_domain", cookie.domain, true)
                }
                cookie.name.startsWith("user_nick_name") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_user_nick_name", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_user_nick_name_domain", cookie.domain, true)
                }
                cookie.name.startsWith("group_id") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_group_id", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_group_id_domain", cookie.domain, true)
                }
                cookie.name.startsWith("group_name") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_group_name", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_group_name_domain", cookie.domain, true)
                }
                cookie.name.startsWith("user_check") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_user_check", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_user_check_domain", cookie.domain, true)
                }
                cookie.name.startsWith("user_portrait") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_user_portrait", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_user_portrait_domain", cookie.domain, true)
                }
                cookie.name.startsWith("gbook_timespan") -> {
                    SPUtils.getInstance("user_cookie").put("cookie_gbook_timespan", cookie.value, true)
                    SPUtils.getInstance("user_cookie").put("cookie_gbook_timespan_domain", cookie.domain, true)
                }
                cookie.name.startsWith("device_token") -> {
                    // The device token is stored under its own key with no domain, and getCookies
                    // never sends it back; getDeviceToken reads it.
                    SPUtils.getInstance("user_cookie").put("device_token", cookie.value, true)
                    Log.d("====cookie", "\u6fde\uff45\u6d26\u7efb\u509e\u60ba\u923a\u7200vice_token: ${cookie.value.take(10)}...")
                }
            }
        }
    }

    @JvmStatic
    fun saveDeviceToken(token: String) {
        // Same key that saveCookies writes, so whichever call runs last wins.
        SPUtils.getInstance("user_cookie").put("device_token", token, true)
        Log.d("UserUtils", "\u6fde\uff45\u6d26\u7efb\u509e\u60ba\u923a\u7200vice_token: ${token.take(10)}...")
    }

    @JvmStatic
    fun updateTokens(accessToken: String?, refreshToken: String?) {
        synchronized(LOCK) {
            // Empty arguments leave stored values in place, so a call with only a new access token
            // keeps the old refresh token.
            if (!accessToken.isNullOrEmpty()) {
                SPUtils.getInstance("user_cookie").put(KEY_ACCESS_TOKEN, accessToken, true)
                SPUtils.getInstance("user_cookie").put(KEY_TOKEN_SAVED_AT, System.currentTimeMillis(), true)
            }
            if (!refreshToken.isNullOrEmpty()) {
                SPUtils.getInstance("user_cookie").put(KEY_REFRESH_TOKEN, refreshToken, true)
            }
        }
    }

    @JvmStatic
    fun saveGroupId(loginData: LoginData?) {
        // The long id is capped before narrowing, so 3000000000 becomes 2147483647 instead of
        // wrapping to a negative value; a null loginData or id saves nothing.
        loginData?.memberGroupIdValue?.let { saveMemberGroupId(it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) }
    }

    @JvmStatic
    fun saveMemberGroupId(groupId: Int) {
        // Zero and negative ids are ignored, so a missing group never overwrites a stored one.
        if (groupId <= 0) return
        SPUtils.getInstance("user_cookie").put(KEY_MEMBER_GROUP_ID, groupId.toString(), true)
    }

    @JvmStatic
    fun clearTokens() {
        synchronized(LOCK) {
            // Only the token keys are removed; cookies and the group id remain, so hasSession can
            // still be true through hasUserCookie.
            SPUtils.getInstance("user_cookie").remove(KEY_ACCESS_TOKEN, true)
            SPUtils.getInstance("user_cookie").remove(KEY_REFRESH_TOKEN, true)
            SPUtils.getInstance("user_cookie").remove(KEY_TOKEN_SAVED_AT, true)
        }
    }

    @JvmStatic
    fun getMemberGroupId(): Int {
        // Lookup order is profile group id, then profile memberGroupId, then the stored id, then
        // the group_id cookie, and each of the first three is accepted only when positive.
        // Example: with no profile and a stored "0", a cookie of "5" gives 5; a non-numeric cookie
        // gives 0.
        userInfo?.group?.id?.takeIf { it > 0 }?.let { return it }
        userInfo?.memberGroupId?.takeIf { it > 0 }?.let { return it }
        val fromSp = SPUtils.getInstance("user_cookie").getString(KEY_MEMBER_GROUP_ID, "")
            .toIntOrNull()
        if (fromSp != null && fromSp > 0) return fromSp
        return SPUtils.getInstance("user_cookie").getString("cookie_group_id", "").toIntOrNull() ?: 0
    }

    @JvmStatic
    fun getCookies(): List<Cookie> {
        val cookies = ArrayList<Cookie>()
        // Without a session, stored cookie keys are not replayed.
        if (!hasSession()) return cookies

        val sp = SPUtils.getInstance("user_cookie")
        fun add(name: String, valueKey: String, domainKey: String) {
            // An entry is rebuilt only when both value and domain are present; trimming keeps a
            // whitespace-only domain out.
            val domain = sp.getString(domainKey, "").trim()
            val value = sp.getString(valueKey, "")
            if (domain.isEmpty() || value.isEmpty()) return
            // 非法的 cookie 字段直接忽略
            try {
                cookies.add(
                    Cookie.Builder()
                        .name(name)
                        .value(value)
                        .domain(domain)
                        .build(),
                )
            } catch (e: IllegalArgumentException) {
            }
        }

        // Only these seven cookies are rebuilt; gbook_timespan is stored by saveCookies but not
        // sent back here.
        add("user_id", "cookie_user_id", "cookie_user_id_domain")
        add("user_name", "cookie_user_name", "cookie_user_name_domain")
        add("user_nick_name", "cookie_user_nick_name", "cookie_user_nick_name_domain")
        add("group_id", "cookie_group_id", "cookie_group_id_domain")
        add("group_name", "cookie_group_name", "cookie_group_name_domain")
        add("user_check", "cookie_user_check", "cookie_user_check_domain")
        add("user_portrait", "cookie_user_portrait", "cookie_user_portrait_domain")
        return cookies
    }

    @JvmStatic
    fun getAccessToken(): String = synchronized(LOCK) {
        SPUtils.getInstance("user_cookie").getString(KEY_ACCESS_TOKEN, "")
    }

    @JvmStatic
    fun getRefreshToken(): String = synchronized(LOCK) {
        SPUtils.getInstance("user_cookie").getString(KEY_REFRESH_TOKEN, "")
    }

    @JvmStatic
    fun getTokenSavedAt(): Long = synchronized(LOCK) {
        SPUtils.getInstance("user_cookie").getLong(KEY_TOKEN_SAVED_AT, 0L)
    }

    @JvmStatic
    fun isMemberExpired(): Boolean {
        // Returns false when there is no session, or when MemberGroupManager does not treat the
        // group as a VIP level.
        if (!hasSession()) return false
        val groupId = getMemberGroupId()
        if (!MemberGroupManager.isVipLevel(groupId)) return false
        val expireAt = userInfo?.memberExpireAt ?: 0L
        if (expireAt <= 0L) return true
        return expireAt > System.currentTimeMillis() / 1000L
    }

    @JvmStatic
    fun hasUserCookie(): Boolean {
        val uid = SPUtils.getInstance("user_cookie").getString("cookie_user_id")
        val check = SPUtils.getInstance("user_cookie").getString("cookie_user_check")
        // Both the user id and the check cookie must be non-empty; SPUtils returns an empty string
        // for a missing key.
        return uid.isNotEmpty() && check.isNotEmpty()
    }

    @JvmStatic
    fun isLoggedIn(): Boolean =
        getAccessToken().isNotEmpty() || getRefreshToken().isNotEmpty() || hasUserCookie()

    @JvmStatic
    fun hasAccessToken(): Boolean = getAccessToken().isNotEmpty()

    @JvmStatic
    fun hasRefreshToken(): Boolean = getRefreshToken().isNotEmpty()

    @JvmStatic
    fun hasSession(): Boolean =
        getAccessToken().isNotEmpty() || getRefreshToken().isNotEmpty() || hasUserCookie()

    @JvmStatic
    fun isVip(): Boolean {
        if (!hasSession()) return false
        // App.startExtra is read as a comma-separated list of VIP group ids. Example: "3, 5,x"
        // parses to [3, 5], so group 5 is VIP and group 0 never is.
        val vipGroupIds = parseGroupIds(App.startExtra)
        val groupId = getMemberGroupId()
        // With no configured ids, MemberGroupManager decides if it has groups; otherwise the group
        // name is checked.
        if (vipGroupIds.isEmpty()) {
            if (MemberGroupManager.hasMemberGroups()) {
                return MemberGroupManager.isVipLevel(groupId)
            }
            // The profile group name wins unless it is blank, otherwise the stored group_name
            // cookie is used. The contains check is case-sensitive, so "vip" does not match.
            val groupName = userInfo?.group?.name?.takeIf { it.isNotBlank() }
                ?: SPUtils.getInstance("user_cookie").getString("cookie_group_name", "")
            return groupName.contains("VIP")
        }
        return groupId > 0 && vipGroupIds.contains(groupId)
    }

    @JvmStatic
    fun logout() {
        // runCatching swallows any push logout failure so that the local sign-out below still
        // runs.
        runCatching {
            App.getInstance()?.let { app ->
                JPushManager.getInstance(app).onLogout()
            }
        }
        // Resetting the flag lets refreshUserProfile run again for the next login.
        refreshing.set(false)
        synchronized(LOCK) {
            // Clears every key in the file, including device_token, cookies and the saved group
            // id, not only the tokens.
            SPUtils.getInstance("user_cookie").clear(true)
        }
        userInfo = null
    }

    // 规范化 tab，忽略大小写，未知值降级为 all
    @JvmStatic
    fun normalizeTab(tab: String?): String {
        // Example: " VIP " becomes "vip", null becomes "all" and "home" becomes "all".
        val t = tab?.trim()?.lowercase(Locale.ROOT) ?: "all"
        return when (t) {
            "all", "vip", "login" -> t
            else -> "all"
        }
    }

    fun parseGroupIds(raw: String?): List<Int> {
        if (raw.isNullOrBlank()) return emptyList()
        // Entries that do not parse as Int are dropped and duplicates are kept; null or blank
        // input gives an empty list.
        return raw.split(',').mapNotNull { it.trim().toIntOrNull() }
    }

    // 拉取用户信息，填充 userInfo
    @JvmStatic
    fun refreshUserProfile(activity: BaseActivity) {
        // No request is made without an access token, or when getMemberGroupId already finds a
        // positive id from any source.
        if (!hasAccessToken()) return
        if (getMemberGroupId() > 0) return
        // compareAndSet claims the flag atomically, so a second call made while one is pending
        // returns at once.
        if (!refreshing.compareAndSet(false, true)) return

        val service = RetrofitManager.createJsonService(VodApi::class.java)
        // When the guard reports the service as blocked, the flag is released here because no
        // request will be sent.
        if (ApiGuard.isBlocked(service)) { refreshing.set(false); return }

        RequestSubscriber.subscribeForActivity(
            activity,
            service.getUserProfile(),
            object : ApiCallback<UcUserProfileBean>() {
                override fun onSuccess(data: UcUserProfileBean) {
                    // Replaces the whole profile with the converted response; later
                    // getMemberGroupId and isVip calls read it first.
                    userInfo = UserInfoConverter.toUserInfo(data)
                }

                override fun onError(e: ApiException) {
                    // Releasing the flag on error lets a later call retry.
                    refreshing.set(false)
                }
            }
        )
    }

    /**
     * A function object that builds a new list of endpoint paths on each invoke, in the order they
     * are added; apiPaths invokes it once.
     */
    object ApiPathList : () -> ArrayList<String> {
        override fun invoke(): ArrayList<String> {
            val paths = ArrayList<String>()

        // 用户信息
        paths.add("/user-center/user/profile")

        // 弹幕
        paths.add("/content/danmaku/send")
        paths.add("/content/danmaku/")
        paths.add("/content/danmaku/")
        paths.add("/content/danmaku/")

        // 每日任务
        paths.add("/user-center/user/daily-tasks")
        paths.add("/user-center/user/daily-task/search-log")
        paths.add("/user-center/user/daily-task/share-log")
        paths.add("/user-center/user/daily-task/rating-log")

        // 每周签到
        paths.add("/user-center/user/weekly-sign/info")
        paths.add("/user-center/user/weekly-sign/sign")
        paths.add("/user-center/user/weekly-sign/claim")

        // 金币与成长值明细
        paths.add("/user-center/user/pay/coin-log")
        paths.add("/user-center/user/growth-log")

        // 基础信息
        paths.add("/user-center/user/profile")
        paths.add("/user-center/user/avatar/upload") // 上传头像

        // 评论
        paths.add("/content/comment")

        // 意见反馈
        paths.add("/user-center/user/feedback")
        paths.add("/user-center/user/feedback/types")
        paths.add("/user-center/user/feedback")
        paths.add("/user-center/user/feedback")
        paths.add("/user-center/user/feedback")
        paths.add("/user-center/user/feedback")

        // 收藏与影片
        paths.add("/content/movie/favorites")
        paths.add("/content/topic/favorites")
        paths.add("/content/movie/")
        paths.add("/content/movie/check-try-see")
        paths.add("/content/movie/detail")

        // 播放记录
        paths.add("/user-center/user/play-progress")

        // 成长任务与宝箱
        paths.add("/user-center/user/growth-tasks")
        paths.add("/user-center/user/growth-tasks/claim")
        paths.add("/user-center/user/task-chests")
        paths.add("/user-center/user/task-chests/claim")

        // 背景管理
        paths.add("/user-center/user/backgrounds")
        paths.add("/user-center/user/background/set")

        // 我要看
        paths.add("/user-center/user/want-see/config")
        paths.add("/user-center/user/want-see")
        // 消息与推送
        paths.add("/user-center/user/messages/inbox")
        paths.add("/user-center/user/messages/read")
        paths.add("/user-center/push/register-device")
        paths.add("/user-center/user/messages/unread-count")
        // 设备与会话
        paths.add("user-center/device/list")
        paths.add("user-center/session/list")
        paths.add("user-center/session/logout-all")

        // 扫码登录
        paths.add("/user-center/qr-login/scan")
        paths.add("/user-center/qr-login/confirm")
        paths.add("/user-center/qr-login/cancel")

        // 在线客服
        paths.add("/user-center/user/cs/chat/history")
        paths.add("/user-center/user/cs/chat/send")
        paths.add("/user-center/user/cs/chat/unread-count")
        paths.add("/user-center/user/cs/chat/mark-read")

        // 跳过规则
        paths.add("/user-center/user/skip-rule/has")
        paths.add("/user-center/user/skip-rule/submit")
        paths.add("/user-center/user/skip-rule/my")
        paths.add("/user-center/user/skip-rule/pending")
        paths.add("/user-center/user/skip-rule/cancel")
        paths.add("/user-center/user/messages/push-settings")
        paths.add("/user-center/user/change-password")
        paths.add("user-center/user/account-deletion/code")
        paths.add("user-center/user/account-deletion/apply")
        paths.add("user-center/user/account-deletion/cancel")
        paths.add("user-center/user/account-deletion/status")
        // 邀请
        paths.add("user-center/user/invite/my-code")
        paths.add("user-center/user/invite/bind-code")
        paths.add("user-center/user/invite/my-status")
        paths.add("user-center/user/invite/my-list")
        paths.add("user-center/user/invite/stats")
        paths.add("user-center/user/invite/share-info")
        paths.add("user-center/user/invite/regenerate-code")
        paths.add("user-center/user/invite/regenerate-config")
        paths.add("user-center/user/invite/my-invite-flags")

        return paths
        }
    }

    private const val KEY_ACCESS_TOKEN = "uc_access_token"

    private const val KEY_REFRESH_TOKEN = "uc_refresh_token"

    private const val KEY_TOKEN_SAVED_AT = "uc_token_saved_at"
    private const val KEY_MEMBER_GROUP_ID = "uc_member_group_id"

    /**
     * Monitor shared by every token read, token write and the logout clear.
     */
    private val LOCK = Any()
    /**
     * Set while a profile request is pending; it is cleared on error, when the guard blocks the
     * request, and on logout.
     */
    private val refreshing = java.util.concurrent.atomic.AtomicBoolean(false)

    /** API 路径列表（懒加载） */
    @JvmStatic
    val apiPaths: List<String> by lazy { ApiPathList() }
}
