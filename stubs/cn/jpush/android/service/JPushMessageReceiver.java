// Plain stand-in for the JPush push SDK (cn.jpush.android), not the SDK's code: written from this
// app's calls. Push delivery itself is not rebuilt. The BroadcastReceiver base the app's receiver
// extends: every callback is a no-op by default. onReceive turns the operation reports that the
// stand-in JPushInterface sends (explicit broadcasts, action OPERATION_RESULT below) into
// onAliasOperatorResult / onTagOperatorResult calls; nothing else ever arrives.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    // Same literals as in the stand-in JPushInterface (different package, so not shared).
    private static final String ACTION_OPERATION_RESULT =
            "cn.jpush.android.intent.STAND_IN_OPERATION_RESULT";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_OPERATION_RESULT.equals(intent.getAction())) {
            return;
        }
        int sequence = intent.getIntExtra("sequence", 0);
        int errorCode = intent.getIntExtra("error_code", 0);
        String alias = intent.getStringExtra("alias");
        String[] tagArray = intent.getStringArrayExtra("tags");
        Set<String> tags = tagArray == null ? null : new LinkedHashSet<>(Arrays.asList(tagArray));
        JPushMessage message = new JPushMessage(sequence, alias, tags, errorCode);
        if ("alias".equals(intent.getStringExtra("operation"))) {
            onAliasOperatorResult(context, message);
        } else if ("tags".equals(intent.getStringExtra("operation"))) {
            onTagOperatorResult(context, message);
        }
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }
}
