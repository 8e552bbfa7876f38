// Plain stand-in for the JPush push SDK (cn.jpush.android), not the SDK's code: written from this
// app's calls (setAlias, deleteAlias, setTags, cleanTags, getRegistrationID, stopPush,
// resumePush). Push delivery itself is not rebuilt: nothing reaches a JPush server.
//
// What was asked is recorded in the SharedPreferences file "jpush_stand_in" of the given context:
//   "alias"            String       set by setAlias, removed by deleteAlias
//   "tags"             Set<String>  set by setTags (replacing earlier tags), removed by cleanTags
//   "push_stopped"     boolean      true after stopPush, false after resumePush
//   "registration_id"  String       random UUID made on the first getRegistrationID, then kept
// Each call is also logged (tag "JPushStandIn"), and alias/tag operations are reported to the
// app's manifest receiver that extends JPushMessageReceiver (if one is declared) as an explicit
// broadcast, which that base class turns into onAliasOperatorResult / onTagOperatorResult with the
// caller's sequence number and error code 0.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {

    private static final String TAG = "JPushStandIn";

    private static final String PREFS_NAME = "jpush_stand_in";

    private static final String KEY_ALIAS = "alias";

    private static final String KEY_TAGS = "tags";

    private static final String KEY_PUSH_STOPPED = "push_stopped";

    private static final String KEY_REGISTRATION_ID = "registration_id";

    // Same literal as in the stand-in JPushMessageReceiver (different package, so not shared).
    private static final String ACTION_OPERATION_RESULT =
            "cn.jpush.android.intent.STAND_IN_OPERATION_RESULT";

    private JPushInterface() {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        Log.i(TAG, "setAlias sequence=" + sequence + " alias=" + alias);
        report(context, "alias", sequence, alias, null);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        Log.i(TAG, "deleteAlias sequence=" + sequence);
        report(context, "alias", sequence, null, null);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        Set<String> copy = tags == null ? new HashSet<String>() : new HashSet<>(tags);
        prefs(context).edit().putStringSet(KEY_TAGS, copy).apply();
        Log.i(TAG, "setTags sequence=" + sequence + " tags=" + copy);
        report(context, "tags", sequence, null, copy);
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove(KEY_TAGS).apply();
        Log.i(TAG, "cleanTags sequence=" + sequence);
        report(context, "tags", sequence, null, null);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_STOPPED, true).apply();
        Log.i(TAG, "stopPush");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_STOPPED, false).apply();
        Log.i(TAG, "resumePush");
    }

    /** A random id made once per install (per app data) and returned unchanged afterwards. */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Sends the operation result to the app's JPushMessageReceiver subclass, if it has one. */
    private static void report(Context context, String operation, int sequence, String alias,
                               Set<String> tags) {
        try {
            String receiver = findReceiver(context);
            if (receiver == null) {
                return;
            }
            Intent intent = new Intent(ACTION_OPERATION_RESULT);
            intent.setClassName(context.getPackageName(), receiver);
            intent.putExtra("operation", operation);
            intent.putExtra("sequence", sequence);
            intent.putExtra("error_code", 0);
            if (alias != null) {
                intent.putExtra("alias", alias);
            }
            if (tags != null) {
                intent.putExtra("tags", tags.toArray(new String[0]));
            }
            context.sendBroadcast(intent);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "could not report " + operation + " result to the receiver", e);
        }
    }

    private static String findReceiver(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info == null || info.receivers == null) {
            return null;
        }
        for (ActivityInfo receiver : info.receivers) {
            try {
                Class<?> type = Class.forName(receiver.name, false,
                        JPushInterface.class.getClassLoader());
                if (JPushMessageReceiver.class.isAssignableFrom(type)) {
                    return receiver.name;
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Not loadable here; cannot be a JPushMessageReceiver of this app.
            }
        }
        return null;
    }
}
