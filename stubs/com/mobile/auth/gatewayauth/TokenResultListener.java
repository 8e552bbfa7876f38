// Small stand-in for the Aliyun number-authentication SDK (com.mobile.auth.gatewayauth), not the SDK's
// code: written from this app's calls. Receives the token request's outcome as a JSON string.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
