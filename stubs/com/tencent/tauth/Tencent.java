// Small stand-in for the QQ Android SDK (com.tencent.tauth), not the SDK's code: written from this
// app's calls. QQ sign-in is not rebuilt here: a login request is logged and answered with an error,
// and result hand-offs find nothing to deliver. Only a test's own call (answerNextLogin) has the next
// login hand back a token, as QQ would once its user agrees.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tencent {

    private static final String TAG = "TencentStandIn";

    /** Error code given to a listener when a login is asked of this stand-in. */
    public static final int ERROR_NOT_AVAILABLE = -6;

    private final String appId;
    private final Context context;
    private final String authorities;
    private String accessToken;
    private String openId;
    /** Test-only: the token and openid the next login hands back; null: it fails. */
    private static String[] nextAnswer;

    private Tencent(String appId, Context context, String authorities) {
        this.appId = appId;
        this.context = context;
        this.authorities = authorities;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, context, authorities);
    }

    public String getAppId() {
        return appId;
    }

    /** Test-only: the next login (only that one) hands back this access token and openid. */
    public static synchronized void answerNextLogin(String accessToken, String openId) {
        nextAnswer = new String[]{accessToken, openId};
    }

    /** True once a login has delivered a token. */
    public boolean isSessionValid() {
        return accessToken != null && openId != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    /** Logs what was asked and reports to the listener that QQ sign-in is not available, or hands back a test's answer. */
    public int login(Activity activity, String scope, IUiListener listener) {
        Log.i(TAG, "login appId=" + appId + " scope=" + scope + " authorities=" + authorities);
        String[] answer;
        synchronized (Tencent.class) {
            answer = nextAnswer;
            nextAnswer = null;
        }
        if (answer != null) {
            accessToken = answer[0];
            openId = answer[1];
            try {
                listener.onComplete(new org.json.JSONObject().put("ret", 0).put("access_token", accessToken).put("openid", openId));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return 0;
        }
        if (listener != null) {
            listener.onError(new UiError(ERROR_NOT_AVAILABLE, "QQ 登录不可用", "QQ SDK stand-in"));
        }
        return ERROR_NOT_AVAILABLE;
    }

    /** Hands an activity result to the listener; false: there is never a QQ result to deliver. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        Log.i(TAG, "onActivityResultData requestCode=" + requestCode + " resultCode=" + resultCode);
        return false;
    }

    /** Hands a result intent to the listener; false: there is never a QQ result to deliver. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        Log.i(TAG, "handleResultData hasData=" + (data != null));
        return false;
    }

    /** Reads login data from a result intent; nothing to read in this stand-in. */
    public void handleLoginData(Intent data, IUiListener listener) {
        Log.i(TAG, "handleLoginData hasData=" + (data != null));
    }
}
