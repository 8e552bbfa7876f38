/*
 * Starts and stops USB mirroring by fetching a controller singleton by its class name through
 * ModuleLoadUtils and calling its methods by name. Callers use the one shared helper from
 * getInstance, and both operations log failures instead of throwing them.
 */
package com.hpplay.sdk.source.mirror.usb;

import android.content.Context;

import com.hpplay.component.modulelinker.ModuleLoadUtils;
import com.hpplay.sdk.source.log.SourceLog;

public class UsbMirrorHelper {
    private static final String TAG = "UsbMirror";
    private static UsbMirrorHelper instance;
    public static final String CONTROLLER_CLASS_NAME = "com.hpplay.sdk.source.usb.UsbMirrorController";

    /**
     * The whole check-and-create runs under the class lock, so concurrent first calls still
     * produce a single helper.
     */
    public static UsbMirrorHelper getInstance() {
        synchronized (UsbMirrorHelper.class) {
            if (instance == null) {
                instance = new UsbMirrorHelper();
            }
            return instance;
        }
    }

    public void startMirror(Context context) {
        Object controller = ModuleLoadUtils.getSingleInstance(CONTROLLER_CLASS_NAME, "getInstance", null, null);
        try {
            SourceLog.i(TAG, "startUsbMirror getInstance " + controller);
            // Starting calls the controller's init with the caller's context, while stopping calls
            // stopUsbMirror; any exception is only logged.
            ModuleLoadUtils.exeMethod(controller, "init", context);
        } catch (Exception e) {
            SourceLog.w(TAG, e);
        }
    }

    public void stopMirror() {
        Object controller = ModuleLoadUtils.getSingleInstance(CONTROLLER_CLASS_NAME, "getInstance", null, null);
        try {
            SourceLog.i(TAG, "stopUsbMirror  " + controller);
            ModuleLoadUtils.exeMethod(controller, "stopUsbMirror");
        } catch (Exception e) {
            SourceLog.w(TAG, e);
        }
    }
}
