/*
 * Receives device-browse results, turns each JSON payload into a BrowserInfo, records it in
 * BrowserHistory and hands it to the bridge, then passes a copy of the bridge's service queue to
 * the app listener. Alongside this it collects which protocol kinds were seen. On the first parsed
 * result it schedules a single report, three seconds later on the main looper, that sends those
 * kinds, the elapsed time since construction and the app key to SourceDataReport under the event
 * id.
 */
package com.hpplay.sdk.source.protocol.browser;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hpplay.component.common.browse.IBrowseResultListener;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.business.cloud.SourceDataReport;
import com.hpplay.sdk.source.business.cloud.CloudReportConstants;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.utils.BrowserResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseResultListenerHandler implements IBrowseResultListener {
    public static final String TAG = "BrowseResultListenerHandler";
    /**
     * Held weakly so this handler does not keep the bridge alive; once it is collected, callbacks
     * are ignored.
     */
    private WeakReference<BrowserBridge> mReference;
    /**
     * Comma-separated protocol codes, each added at most once: a type 2 result followed by a type
     * 1 result gives "1,2".
     */
    private String mProtocolType = "";
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first parsed result and never cleared, so each handler schedules at most one
     * report.
     */
    private boolean isReport = false;
    private String mEventId;
    /**
     * Set at construction; the report's interval is measured from here.
     */
    private long mIntervalStartTime;

    public BrowseResultListenerHandler(BrowserBridge bridge, String eventId) {
        mReference = new WeakReference<>(bridge);
        this.mEventId = eventId;
        mIntervalStartTime = System.currentTimeMillis();
    }

    @Override
    public void onBrowseResultCallback(int type, Object object) {

        BrowserBridge bridge = mReference.get();
        if (bridge == null || bridge.mAppListener == null) {
            SourceLog.w(TAG, "onBrowseResultCallback invalid app listener");
            return;
        }
        if (object != null) {
            try {
                JSONObject jobj = new JSONObject(object.toString());
                SourceLog.d(TAG, "onBrowseResultCallback type:" + type + "  result: " + object.toString());
                BrowserInfo br = null;
                // Any other type leaves br null, yet it is still passed to resolveInfo and the
                // listener is still notified.
                switch (type) {
                    case 1:
                        br = BrowserResolver.resolveDevice(jobj);
                        BrowserHistory.getInstance().updateBrowserInfo(br, 1, 0);
                        // Type 1 results are recorded as protocol "2" and type 2 results as "1".
                        if (!mProtocolType.contains("2")) {
                            if (TextUtils.isEmpty(mProtocolType)) {
                                mProtocolType = "2";
                            } else {
                                mProtocolType += ",2";
                            }
                        }
                        break;

                    case 2:
                        br = BrowserResolver.resolveLelinkInfo(jobj);
                        BrowserHistory.getInstance().updateBrowserInfo(br, 1, 0);
                        if (!mProtocolType.contains("1")) {
                            if (TextUtils.isEmpty(mProtocolType)) {
                                mProtocolType = "1";
                            } else {
                                mProtocolType += ",1";
                            }
                        }
                        break;
                }
                // report the found protocols once, a few seconds after the first result
                if (!isReport) {
                    isReport = true;
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field when the timer fires, so results arriving during the
                            // three seconds are included.
                            reportBrowseResult(mProtocolType);
                        }
                    }, 3000);
                }
                bridge.resolveInfo(br);
            } catch (Exception e) {
                SourceLog.w(TAG, e);
            }
            // Runs even if parsing failed, giving the listener a copy of the queue rather than the
            // live collection.
            ArrayList list = new ArrayList<>(bridge.mServiceQueue);
            bridge.mAppListener.onBrowse(1, list);
        }
    }

    public void reportBrowseResult(String protocolType) {
        synchronized (this) {
            // The argument is used only when no protocol has been collected.
            String newProtocolType = TextUtils.isEmpty(mProtocolType) ? protocolType : mProtocolType;
            long interval = System.currentTimeMillis() - mIntervalStartTime;
            SourceLog.i(TAG, CloudReportConstants.LOG_PREFIX + " report browse result :" + newProtocolType + "  " + mEventId + " interval :"+interval);
            if (!TextUtils.isEmpty(mEventId)) {
                JSONObject jsonEvent = new JSONObject();
                try {
                    jsonEvent.putOpt("p", newProtocolType);
                    jsonEvent.putOpt("interval", interval);
                    jsonEvent.putOpt("appId", Session.getInstance().appKey);
                    SourceDataReport.getInstance().reportEvent("2", mEventId, jsonEvent.toString());
                } catch (JSONException e) {
                    SourceLog.w(TAG, e);
                }
                // Clearing the event id makes later calls log but skip sending, so the event is
                // sent once.
                mEventId = null;
            }
        }
    }
}
