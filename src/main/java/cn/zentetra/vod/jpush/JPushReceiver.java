/*
 * Receives JPush SDK callbacks and routes them. A custom message is first rebroadcast inside the
 * app. It is then shown through InAppMessageManager's popup queue when
 * NotificationHelper.isAppInForeground returns true, or as a system notification otherwise. A tap
 * on an SDK notification passes its extras string to JPushHelper.handleExtras, and registration
 * hands the new id to JPushHelper. The connection, notification arrival and dismissal, and command
 * callbacks only log; the operation-result callbacks call super first and then log.
 */
package cn.zentetra.vod.jpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import app.push.JPushHelper;
import app.push.NotificationHelper;

public class JPushReceiver extends JPushMessageReceiver {

    public static final String TAG = "JPushReceiver";

    @Override
    public void onConnected(Context context, boolean connected) {
        Log.d(TAG, "连接状态：" + connected);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.d(TAG, "极光推送注册成功，Registration ID: " + registrationId);

        // 保存Registration ID
        JPushHelper.saveRegistrationId(context, registrationId);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.d(TAG, "收到自定义消息：" + customMessage.message);
        // 广播自定义消息
        broadcastCustomMessage(context, customMessage);

        // 获取消息内容
        String messageId = customMessage.messageId;
        String title = customMessage.title;
        String content = customMessage.message;
        String extras = customMessage.extra;

        if (NotificationHelper.isAppInForeground(context)) {
            // APP在前台：使用应用内消息方式显示
            InAppMessageManager.getInstance(context).enqueueMessage(messageId, title, content, extras);
        } else {
            // APP在后台：使用通知栏通知方式
            NotificationHelper.showNotification(context, title, content, extras);
        }
    }

    /**
     * 广播自定义消息事件
     */
    public final void broadcastCustomMessage(Context context, CustomMessage message) {
        Intent intent = new Intent("cn.zentetra.vod.RECEIVE_CUSTOM_MESSAGE");
        intent.putExtra("title", message.title);
        intent.putExtra("message", message.message);
        intent.putExtra("extras", message.extra);
        // Restricting the intent to this package keeps the broadcast from reaching other apps.
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.d(TAG, "收到通知：" + message.notificationTitle);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.d(TAG, "用户关闭通知：" + message.notificationTitle);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.d(TAG, "用户点击通知：" + message.notificationTitle);
        Log.d(TAG, "通知内容：" + message.notificationContent);
        Log.d(TAG, "通知extras：" + message.notificationExtras);

        // 处理通知点击事件
        handleNotificationClick(context, message);
    }

    /**
     * 处理通知点击事件
     */
    public final void handleNotificationClick(Context context, NotificationMessage message) {
        try {
            // 获取extras
            String extras = message.notificationExtras;
            Log.d(TAG, "通知点击，extras: " + extras);

            // 使用 JPushHelper 处理 extras
            JPushHelper.handleExtras(context, extras);

        } catch (Exception e) {
            Log.e(TAG, "处理通知点击事件失败", e);
        }
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        // The super calls keep the base receiver's handling of operation results; each override
        // only adds a log line.
        super.onMobileNumberOperatorResult(context, jPushMessage);
        Log.d(TAG, "手机号码操作结果：" + jPushMessage.toString());
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        Log.d(TAG, "Alias操作结果：" + jPushMessage.toString());
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "Tag操作结果：" + jPushMessage.toString());
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "Check Tag操作结果：" + jPushMessage.toString());
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.d(TAG, "cmd返回结果：" + cmdMessage.toString());
    }
}
