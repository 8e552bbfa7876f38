/*
 * Keeps first-launch, logged-in and force-login flags in private SharedPreferences and decides at
 * startup whether to route into login. needsLogin first syncs the stored logged-in flag with
 * UserSession, then takes force-login from App.authGateConfig, falling back to the stored flag.
 * Login is required only when the user is not logged in and either force-login is on or this is
 * the first launch.
 */
package cn.zentetra.vod.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.UserSession;

import cn.zentetra.vod.App;
import cn.zentetra.vod.bean.AuthGateConfig;

public class StartupManager {
    public static final String PREFS_NAME = "startup_preferences";
    public static final String KEY_FIRST_LAUNCH = "first_launch";
    public static final String KEY_USER_LOGGED_IN = "user_logged_in";
    public static final String KEY_FORCE_LOGIN_MOBILE = "force_login_mobile";

    public static StartupManager instance;
    public SharedPreferences prefs;

    private StartupManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds from the application context; later calls ignore their context argument.
     */
    public static StartupManager getInstance(Context context) {
        if (instance == null) {
            instance = new StartupManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isFirstLaunch() {
        // Reads true until markLaunched stores false, or again after resetStartupState.
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public boolean isForceLoginMobile() {
        return prefs.getBoolean(KEY_FORCE_LOGIN_MOBILE, false);
    }

    public boolean isUserLoggedIn() {
        return prefs.getBoolean(KEY_USER_LOGGED_IN, false);
    }

    public void markLaunched() {
        // apply writes to disk asynchronously, but later reads through prefs see the new value
        // immediately.
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    public void setUserLoggedIn() {
        prefs.edit().putBoolean(KEY_USER_LOGGED_IN, true).apply();
    }

    public void clearUserLoggedIn() {
        prefs.edit().putBoolean(KEY_USER_LOGGED_IN, false).apply();
    }

    public void resetStartupState() {
        prefs.edit()
                .putBoolean(KEY_FIRST_LAUNCH, true)
                .putBoolean(KEY_USER_LOGGED_IN, false)
                .apply();
    }

    public void setForceLoginMobile(boolean force) {
        prefs.edit().putBoolean(KEY_FORCE_LOGIN_MOBILE, force).apply();
    }

    /**
    * 检查是否需要登录
    * @return true 需要登录（需要进入登录流程），false 不需要登录（进入主页）
    */
    public boolean needsLogin() {
        // Stays false if UserSession throws, so that case is treated as not logged in.
        boolean isLoggedIn = false;
        try {
            isLoggedIn = UserSession.isLoggedIn();
            if (isLoggedIn && !isUserLoggedIn()) {
                // 会话判断已登录，但本地未记录，则更新本地状态
                setUserLoggedIn();
            } else if (!isLoggedIn && isUserLoggedIn()) {
                // 会话判断未登录，但本地记录已登录，则清除本地状态
                clearUserLoggedIn();
            }
        } catch (Throwable t) {
            // 忽略异常
        }

        boolean forceLogin = false;
        // 优先使用 AuthGateConfig 配置
        try {
            AuthGateConfig config = App.authGateConfig;
            if (config != null) {
                forceLogin = config.isForceLoginRequired();
            }
        } catch (Throwable t) {
            // 异常忽略
        }
        // 降级到本地配置
        if (!forceLogin) {
            // Used when the config is absent or says false, so either source alone can turn on
            // forced login.
            forceLogin = isForceLoginMobile();
        }

        // 如果未登录且强制登录，则需要登录流程
        if (!isLoggedIn && !isUserLoggedIn() && forceLogin) {
            // isUserLoggedIn was synced above and usually matches isLoggedIn; both are checked
            // because the sync may have been skipped by an exception.
            return true;
        }

        // 如果是首次启动且未登录，则需要登录流程
        if (isFirstLaunch() && !isLoggedIn && !isUserLoggedIn()) {
            // Example: first launch, no session, force-login off, gives true, so new users still
            // see login once.
            return true;
        }

        // 其他情况进入主页
        return false;
    }
}
