/*
 * Singleton front for a DaService created by DaFactory, forwarding playback calls to it and
 * failing a push itself when no service exists. init must run first; until then, or if the factory
 * returns null, stop, pause, seek and reset do nothing. Separately, pushUrl sends a cloned
 * OutParameter through PushBusiness with pushType 1 and keeps the original, so that stopPush can
 * later resend it with pushType 2. pushUrl also records each session's generated url id for
 * getUrlId.
 */
package com.hpplay.sdk.source.da;

import android.content.Context;

import com.hpplay.sdk.source.bean.OutParameter;
import com.hpplay.sdk.source.business.PushBusiness;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.utils.CreateUtil;

import java.util.HashMap;
import java.util.Map;

public class DaManager implements DaService {

    private static final String TAG = "DaManager";
    private static DaManager instance;

    private DaService delegate;
    /**
     * Original parameter of the last pushUrl; stopPush resends it once and then clears it.
     */
    private OutParameter pendingParameter;
    /**
     * Maps a session to its url id; a later pushUrl for the same session replaces the entry.
     */
    private Map<String, String> sessionUrlIds = new HashMap<>();

    @Override
    public void init(Context context) {
        delegate = DaFactory.createService(context);
        if (delegate == null) {
            SourceLog.w(TAG, "init error");
        } else {
            delegate.init(context);
        }
    }

    @Override
    public void stop() {
        if (delegate != null) {
            delegate.stop();
        }
    }

    public void stopPush(Context context) {
        // 停止上一个推送
        if (pendingParameter != null) {
            pendingParameter.pushType = 2;
            PushBusiness.getInstance().push(context, pendingParameter);
            pendingParameter = null;
        }
    }

    @Override
    public void push(OutParameter parameter, DaCallback callback) {
        reset();
        if (delegate != null) {
            delegate.push(parameter, callback);
        } else if (callback != null) {
            callback.onResult(false, null);
        }
    }

    /**
     * Pushes a copy of the parameter with the given url and remembers its url id per session.
     */
    public void pushUrl(Context context, OutParameter oldParameter, String url) {
        pendingParameter = oldParameter;
        // The clone carries the new url, so the stored original keeps its own url and pushType for
        // stopPush.
        OutParameter parameter = oldParameter.clone();
        parameter.setUrl(url);
        String urlId = CreateUtil.createPushUri(parameter.getPlayUrl());
        parameter.urlID = urlId;
        parameter.pushType = 1;
        sessionUrlIds.put(oldParameter.session, urlId);
        PushBusiness.getInstance().push(context, parameter);
    }

    public String getUrlId(String session) {
        return sessionUrlIds.get(session);
    }

    @Override
    public void pause(OutParameter parameter) {
        DaController daController = delegate;
        if (daController != null) {
            daController.pause(parameter);
        }
    }

    @Override
    public void seek(OutParameter parameter, long position) {
        DaController daController = delegate;
        if (daController != null) {
            daController.seek(parameter, position);
        }
    }

    @Override
    public void reset() {
        if (delegate != null) {
            delegate.reset();
        }
    }

    private DaManager() {
    }

    public static DaManager getInstance() {
        synchronized (DaManager.class) {
            synchronized (DaManager.class) {
                if (instance == null) {
                    instance = new DaManager();
                }
                return instance;
            }
        }
    }

    @Override
    public void release() {
        // Clears the singleton so the next getInstance builds a new manager, which has no delegate
        // until init runs again.
        instance = null;
        sessionUrlIds.clear();
        if (delegate != null) {
            delegate.release();
        }
    }

}
