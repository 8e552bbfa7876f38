// Small stand-in for the Aliyun number-authentication SDK (com.mobile.auth.gatewayauth), not the SDK's
// code: written from this app's calls. The SDK's logging switch.
package com.mobile.auth.gatewayauth;

public class PnsReporter {

    private boolean loggerEnabled = true;

    public void setLoggerEnable(boolean enable) {
        loggerEnabled = enable;
    }

    public boolean isLoggerEnabled() {
        return loggerEnabled;
    }
}
