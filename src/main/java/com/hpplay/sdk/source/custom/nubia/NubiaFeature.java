/*
 * Reports the screen-mirroring state to a content provider, only on a Nubia channel, by calling
 * the provider's CALL_3 method with a boolean in a Bundle. Failures such as a missing provider are
 * logged and ignored, so callers never see an exception.
 */
package com.hpplay.sdk.source.custom.nubia;

import android.net.Uri;
import android.os.Bundle;

import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.utils.Feature;

/**
 * only for nubia channels
 */
public class NubiaFeature {

    private static final String TAG = "NubiaFeature";

    public static final String NOTIFICATION_DISCONNECT = "notification_disconnect";
    public static final String NOTIFICATION_CLICKED_CONTENT = "notification_clicked_content";

    public static void writeMirrorStatus(boolean status) {
        if (Feature.isNubiaChannel()) {
            SourceLog.i(TAG, "writeMirrorStatus status =" + status);
            try {
                Uri uri = Uri.parse("content://cn.nubia.touping.TouPingProvider/");
                Bundle bundle = new Bundle();
                bundle.putBoolean("MirrorPlayStatus", status);
                // Uses the Session's context, so Session must already hold one; the provider's
                // reply Bundle is only logged.
                Bundle res = Session.getInstance().getContext().getContentResolver().call(uri, "", "CALL_3", bundle);
                SourceLog.i(TAG, "writeMirrorStatus result =" + res);
            } catch (Exception e) {
                SourceLog.e(TAG, e.toString());
            }
        }
    }

}
