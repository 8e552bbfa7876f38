/*
 * Builds and posts local notifications whose tap action comes from the same JSON extras used for
 * push routing. showNotification makes sure both channels exist and reads type and the important
 * flag from the extras. It then asks createPendingIntent for a tap target and posts under a
 * time-based id in one shared group. createPendingIntent picks the screen from type alone and
 * falls back to the launcher activity. isAppInForeground and clearAllNotifications are standalone
 * utilities over ActivityManager and NotificationManager.
 */
package app.push;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.browser.BrowserActivity;
import cn.zentetra.vod.ui.customer.CustomerServiceActivity;
import cn.zentetra.vod.ui.notice.MessageCenterActivity;
import cn.zentetra.vod.ui.play.CommentDetailActivity;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知帮助类，负责显示和管理应用通知
 */
public class NotificationHelper {
    public static final String TAG = "NotificationHelper";

    // 默认通知渠道
    public static final String DEFAULT_CHANNEL_ID = "default";
    // 高优先级通知渠道
    public static final String IMPORTANT_CHANNEL_ID = "important";
    // 通知分组键
    public static final String GROUP_KEY = "group_messages";

    /**
     * 创建通知渠道
     */
    public static void createChannels(NotificationManager notificationManager) {
        // 创建默认通知渠道
        NotificationChannel defaultChannel = new NotificationChannel(
                DEFAULT_CHANNEL_ID,
                "普通通知",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Channel ids must stay stable: recreating a channel with an existing id does not reset
        // user-changed settings such as importance or lights, so calling this before every
        // notification is harmless.
        defaultChannel.setDescription("普通优先级的通知");
        defaultChannel.enableLights(true);
        defaultChannel.setLightColor(Color.BLUE);
        defaultChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(defaultChannel);

        // 创建高优先级通知渠道
        NotificationChannel importantChannel = new NotificationChannel(
                IMPORTANT_CHANNEL_ID,
                "重要通知",
                NotificationManager.IMPORTANCE_HIGH);
        importantChannel.setDescription("高优先级的通知");
        importantChannel.enableLights(true);
        importantChannel.setLightColor(Color.RED);
        importantChannel.setShowBadge(true);
        // Only the high-importance channel turns on vibration; both channels show a badge and a
        // light.
        importantChannel.enableVibration(true);
        notificationManager.createNotificationChannel(importantChannel);
    }

    /**
     * 创建通知对应的PendingIntent
     */
    public static PendingIntent createPendingIntent(Context context, int type, String extras) {
        // Any exception thrown in the branches, such as malformed extras for types 1-3 or 5-6,
        // lands in the catch below, and the launcher fallback is used instead.
        try {
            Intent intent = null;

            switch (type) {
                case 1: // 浏览器页面
                    JSONObject browserJson = new JSONObject(extras);
                    String url = browserJson.optString("url", "");
                    intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("url", url);
                    break;

                case 2: // 播放页面
                    JSONObject playJson = new JSONObject(extras);
                    int videoId = playJson.optInt("video_id", 0);
                    intent = new Intent(context, PlayActivity.class);
                    intent.putExtra("vodId", videoId);
                    intent.putExtra("showProgress", true);
                    break;

                case 3: // 专题详情页面
                    JSONObject topicJson = new JSONObject(extras);
                    int topicId = topicJson.optInt("topic_id", 0);
                    intent = new Intent(context, TopicDetailActivity.class);
                    intent.putExtra("topic_id", topicId);
                    break;

                case 4: // 消息中心页面
                    Log.d(TAG, "公告消息通知处理：直接打开消息中心-通知页面");
                    // 直接创建消息中心Intent
                    intent = new Intent(context, MessageCenterActivity.class);
                    intent.putExtra("message_type", 5);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction("cn.zentetra.vod.ACTION_OPEN_NOTICE_TAB");
                    break;

                case 5:
                case 6:  // 点赞/回复通知
                    // 点赞和回复都跳转到评论详情页面
                    JSONObject likeJson = new JSONObject(extras);

                    // 安全地解析 vod_id（兼容字符串和数字）
                    int vodId = 0;
                    // 0 means an id is missing, and -1 means no parent; only a positive parent is
                    // put into the intent.
                    int commentId = 0;
                    int parentCommentId = -1;

                    // Each id may be a JSON string or a number. If one fails to parse, the fields
                    // after it keep their defaults, which then fails the positivity check below.
                    try {
                        if (likeJson.has("vod_id")) {
                            Object vodIdObj = likeJson.get("vod_id");
                            if (vodIdObj instanceof String) {
                                vodId = Integer.parseInt(likeJson.getString("vod_id"));
                            } else {
                                vodId = likeJson.getInt("vod_id");
                            }
                        }

                        // 安全地解析 comment_id（兼容字符串和数字）
                        if (likeJson.has("comment_id")) {
                            Object commentIdObj = likeJson.get("comment_id");
                            if (commentIdObj instanceof String) {
                                commentId = Integer.parseInt(likeJson.getString("comment_id"));
                            } else {
                                commentId = likeJson.getInt("comment_id");
                            }
                        }

                        // 安全地解析 parent_comment_id（兼容字符串和数字）
                        if (likeJson.has("parent_comment_id")) {
                            Object parentCommentIdObj = likeJson.get("parent_comment_id");
                            if (parentCommentIdObj instanceof String) {
                                parentCommentId = Integer.parseInt(likeJson.getString("parent_comment_id"));
                            } else {
                                parentCommentId = likeJson.getInt("parent_comment_id");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析点赞/回复通知参数失败", e);
                    }

                    // Both ids must be positive; otherwise the launcher intent is used. If that
                    // intent is null, the fallback after the try also finds none and the method
                    // returns null.
                    if (vodId > 0 && commentId > 0) {
                        intent = new Intent(context, CommentDetailActivity.class);
                        intent.putExtra("vod_id", vodId);
                        intent.putExtra("highlight_comment_id", commentId);
                        if (parentCommentId > 0) {
                            intent.putExtra("parent_comment_id", parentCommentId);
                        }
                    } else {
                        Log.e(TAG, "无效的参数：vodId=" + vodId + ", commentId=" + commentId);
                        // 降级处理，打开主界面
                        intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    }
                    break;

                case 7: // 客服页面
                    intent = new Intent(context, CustomerServiceActivity.class);
                    break;

                default:
                    // 默认打开主界面
                    intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    break;
            }

            if (intent != null) {
                // setFlags replaces any flags set in a branch, so every target opens with
                // NEW_TASK|CLEAR_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The millisecond clock cast to int keeps only its low 32 bits but differs between
                // calls in different milliseconds. That gives each notification its own request
                // code, so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's
                // extras. FLAG_IMMUTABLE supplies the explicit mutability flag the platform
                // requires.
                int requestCode = (int) System.currentTimeMillis();
                return PendingIntent.getActivity(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "创建PendingIntent失败", e);
        }

        // 降级处理，打开主界面
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int requestCode = (int) System.currentTimeMillis();
            return PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        // A null result means showNotification posts a notification with no tap action.
        return null;
    }

    /**
     * 检查应用是否在前台运行
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        try {
            // A null process list is treated as background.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }

            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only a foreground process whose name equals the package name counts, so a
                // secondary process such as ":push" does not make this return true.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查应用前台状态失败", e);
        }
        return false;
    }

    /**
     * 显示通知，支持消息分组
     * @param context 上下文
     * @param title 通知标题
     * @param content 通知内容
     * @param extras 通知附加信息（JSON格式）
     */
    public static void showNotification(Context context, String title, String content, String extras) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification manager nothing is shown and no error is logged.
            if (notificationManager == null) {
                return;
            }

            // 创建通知渠道
            createChannels(notificationManager);

            // 确定通知渠道和类型
            String channelId = DEFAULT_CHANNEL_ID;
            // Absent or malformed extras leave type 0 and the default channel, which
            // createPendingIntent turns into the launcher intent.
            int notificationType = 0;
            if (!TextUtils.isEmpty(extras)) {
                try {
                    JSONObject json = new JSONObject(extras);
                    notificationType = json.optInt("type", 0);
                    // Only an explicit "important": true selects the high-importance channel;
                    // setPriority below only matters on platform releases without channels.
                    if (json.optBoolean("important", false)) {
                        channelId = IMPORTANT_CHANNEL_ID;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析通知extras失败", e);
                }
            }

            // 创建PendingIntent
            PendingIntent pendingIntent = createPendingIntent(context, notificationType, extras);

            // 创建大图标
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            // 获取默认通知音
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // 构建通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(GROUP_KEY);

            // 如果内容较长，使用BigTextStyle
            if (content != null && content.length() > 50) {
                // Bodies longer than 50 characters, for example 51, get an expandable view showing
                // the full text instead of one truncated line.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(content);
                builder.setStyle(bigTextStyle);
            }

            // 显示通知
            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "显示通知失败", e);
        }
    }

    /**
     * 取消所有通知
     */
    public static void clearAllNotifications(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // cancelAll removes every notification this app has posted, not only those created
                // by showNotification.
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            Log.e(TAG, "取消所有通知失败", e);
        }
    }


}
