// Small stand-in for the Aliyun number-authentication SDK (com.mobile.auth.gatewayauth), not the SDK's
// code: written from this app's calls. Clicks on the authorization page, by code.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {

    void onClick(String code, Context context, String jsonString);
}
