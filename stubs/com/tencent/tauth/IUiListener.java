// Small stand-in for the QQ Android SDK (com.tencent.tauth), not the SDK's code: written from this
// app's calls. Result listener of a QQ authorization.
package com.tencent.tauth;

public interface IUiListener {

    /** Authorization finished; the SDK hands a JSONObject with access_token and openid. */
    void onComplete(Object response);

    void onError(UiError e);

    void onWarning(int code);

    void onCancel();
}
