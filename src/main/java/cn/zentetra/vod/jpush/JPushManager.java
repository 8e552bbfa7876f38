/*
 * Wraps the JPush SDK's alias, tag and push on/off calls behind a process-wide singleton built on
 * the application context. onLogin sets the user id as the alias and tags the role plus
 * "login_user"; onLogout removes both. The push switch is mirrored in SharedPreferences, so
 * isPushEnabled answers from that stored flag, which reads true until stopPush or
 * disablePushAndClear writes false. Each alias or tag call passes a fixed sequence number, which
 * the SDK returns in the JPushMessage that JPushReceiver logs.
 */
package cn.zentetra.vod.jpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JPushManager {

    public static final String TAG = "JPushManager";

    public static final String PREFS_NAME = "jpush_manager_prefs";

    public static final String KEY_PUSH_ENABLED = "push_enabled";

    public static volatile JPushManager instance;

    public final Context context;

    public final SharedPreferences prefs;

    private JPushManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取单例
     */
    public static JPushManager getInstance(Context context) {
        if (instance == null) {
            synchronized (JPushManager.class) {
                if (instance == null) {
                    instance = new JPushManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置别名
     */
    public void setAlias(String alias) {
        if (alias == null || alias.isEmpty()) {
            Log.w(TAG, "别名不能为空");
            return;
        }

        // Sequence numbers 1 to 4 tag the four operations so their results can be told apart when
        // they come back.
        int sequence = 1;
        JPushInterface.setAlias(context, sequence, alias);
        Log.i(TAG, "设置别名: " + alias);
    }

    /**
     * 删除别名
     */
    public void deleteAlias() {
        int sequence = 2;
        JPushInterface.deleteAlias(context, sequence);
        Log.i(TAG, "删除别名");
    }

    /**
     * 设置标签
     */
    public void setTags(String... tags) {
        if (tags == null || tags.length == 0) {
            Log.w(TAG, "标签不能为空");
            return;
        }

        // Duplicate tags collapse in the set, so setTags("vip", "vip") sends a single tag.
        Set<String> tagSet = new HashSet<>(Arrays.asList(tags));
        int sequence = 3;
        JPushInterface.setTags(context, sequence, tagSet);
        Log.i(TAG, "设置标签: " + Arrays.toString(tags));
    }

    /**
     * 清除标签
     */
    public void cleanTags() {
        int sequence = 4;
        JPushInterface.cleanTags(context, sequence);
        Log.i(TAG, "清除标签");
    }

    /**
     * 停止推送服务
     */
    public void stopPush() {
        JPushInterface.stopPush(context);
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, false).apply();
        Log.i(TAG, "推送服务已关闭");

        // 记录结果日志
        new JPushUPSCallbacks.PushSwitchCallback(false).onResult(0);
    }

    /**
     * 开启推送服务
     */
    public void resumePush() {
        JPushInterface.resumePush(context);
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, true).apply();
        Log.i(TAG, "推送服务已开启");

        // 记录结果日志
        new JPushUPSCallbacks.PushSwitchCallback(true).onResult(0);
    }

    /**
     * 检查推送是否开启
     */
    public boolean isPushEnabled() {
        // Defaults to true, so a fresh install reports push as on before any switch has been
        // stored.
        return prefs.getBoolean(KEY_PUSH_ENABLED, true);
    }

    /**
     * 获取Registration ID
     */
    public String getRegistrationId() {
        return JPushInterface.getRegistrationID(context);
    }

    /**
     * 用户登录时同步推送信息
     *
     * @param userId 用户ID
     * @param role   用户类型
     */
    public void onLogin(String userId, String role) {
        // Without a user id, neither the alias nor the tags are set.
        if (userId == null || userId.isEmpty()) {
            return;
        }

        // 设置别名（使用用户ID）
        setAlias(userId);

        // 设置标签（用户类型和登录标记）
        setTags(role, "login_user");

        Log.i(TAG, "用户登录，设置推送参数");
    }

    /**
     * 用户退出登录的处理
     */
    public void onLogout() {
        deleteAlias();
        cleanTags();

        Log.i(TAG, "用户注销，清除推送设置");
    }

    /**
     * 关闭推送并清除所有设置
     */
    public void disablePushAndClear() {
        deleteAlias();
        cleanTags();
        // Stopped last: the SDK ignores alias and tag calls once push is stopped.
        JPushInterface.stopPush(context);
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, false).apply();

        Log.i(TAG, "极光推送已停用并清除设置");

        // 记录结果日志
        new JPushUPSCallbacks.UnregisterCallback().onResult(0);
    }
}
