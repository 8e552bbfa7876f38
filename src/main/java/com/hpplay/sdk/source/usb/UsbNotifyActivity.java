/*
 * Acts as a short-lived trigger with no UI: when a remote play listener is registered, it marks
 * the controller as activity-started and schedules a mirror start one second later, then finishes
 * either way.
 */
package com.hpplay.sdk.source.usb;

import android.app.Activity;
import android.os.Bundle;

import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.process.LelinkSdkManager;

public class UsbNotifyActivity extends Activity {
    private static String TAG = "UsbControlActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SourceLog.i(TAG, " UsbControlActivity onCreate");
        if (LelinkSdkManager.getInstance().mUsbPlayListener == null) {
            finish();
            SourceLog.i(TAG, " usb mirror is not enable ");
            return;
        }
        UsbMirrorController.getInstance().isActivityStart = true;
        UsbMirrorController.getInstance().startUsbMirror(1000);
        finish();
    }

}
