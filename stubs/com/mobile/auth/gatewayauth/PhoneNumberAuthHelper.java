// Small stand-in for the Aliyun number-authentication SDK (com.mobile.auth.gatewayauth), not the SDK's
// code: written from this app's calls. One-click sign-in is not rebuilt here: the
// helper keeps what it is given, logs each request, and answers a token request with a failure
// result (code 600008, no mobile-network sign-in available) through the listener. Only a test's own
// call (answerNextWith) has the next request hand back a carrier token (code 600000).
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {

    private static final String TAG = "PhoneNumberAuthStandIn";

    /** Result code of a token request this stand-in cannot serve. */
    public static final String CODE_NOT_AVAILABLE = "600008";

    private static PhoneNumberAuthHelper instance;
    /** Test-only: the token the next request hands back; null: it fails. */
    private static String nextToken;

    private final Context context;
    private final PnsReporter reporter = new PnsReporter();
    private TokenResultListener authListener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig authUIConfig;
    private String sdkInfo;
    private boolean loginPageShown;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context == null ? null : context.getApplicationContext());
        }
        instance.authListener = listener;
        return instance;
    }

    /** Test-only: the next token request (only that one) succeeds with this carrier token. */
    public static synchronized void answerNextWith(String token) {
        nextToken = token;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    public AuthUIConfig getAuthUIConfig() {
        return authUIConfig;
    }

    /** Logs the request and reports a failure result to the listener. */
    public void getLoginToken(Context context, int timeoutMs) {
        Log.i(TAG, "getLoginToken timeout=" + timeoutMs + " hasSdkInfo=" + (sdkInfo != null && !sdkInfo.isEmpty()));
        TokenResultListener listener = authListener;
        if (listener == null) return;
        String token;
        synchronized (PhoneNumberAuthHelper.class) {
            token = nextToken;
            nextToken = null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", token != null ? "600000" : CODE_NOT_AVAILABLE);
            result.put(token != null ? "token" : "msg", token != null ? token : "一键登录不可用");
        } catch (JSONException ignored) {
            // put with a String key and value does not throw
        }
        if (token != null) listener.onTokenSuccess(result.toString());
        else listener.onTokenFailed(result.toString());
    }

    public void quitLoginPage() {
        Log.i(TAG, "quitLoginPage shown=" + loginPageShown);
        loginPageShown = false;
    }
}
