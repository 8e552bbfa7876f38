// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. Casting to a TV is not rebuilt here. This stand-in keeps the list of receivers it has been
// told of (addDevice, or a scanned QR code naming one) and answers a search with that list (none unless
// told); connecting to a known receiver succeeds, any other reports the device offline; play, pause,
// resume, seek, stop and mirror requests are recorded (getRequests, and the log) and answered with the
// matching play-state callback. Callbacks arrive on the main thread, posted, as the SDK's arrive later.
package com.hpplay.sdk.source.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class LelinkSourceSDK {

    private static final String TAG = "LelinkSourceSDK";

    /** Reason code given to onDisconnect for a receiver this stand-in does not know. */
    public static final int DISCONNECT_DEVICE_OFFLINE = 212011;

    private static volatile LelinkSourceSDK instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LelinkServiceInfo> devices = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private IBindSdkListener bindSdkListener;
    private IBrowseListener browseListener;
    private IConnectListener connectListener;
    private INewPlayerListener playListener;

    private boolean browsing;
    private LelinkServiceInfo connected;
    private CastBean current;

    public static LelinkSourceSDK getInstance() {
        if (instance == null) {
            synchronized (LelinkSourceSDK.class) {
                if (instance == null) {
                    instance = new LelinkSourceSDK();
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------ listeners

    public void setBindSdkListener(IBindSdkListener listener) {
        bindSdkListener = listener;
    }

    public void setBrowseResultListener(IBrowseListener listener) {
        browseListener = listener;
    }

    public void setConnectListener(IConnectListener listener) {
        connectListener = listener;
    }

    public void setNewPlayListener(INewPlayerListener listener) {
        playListener = listener;
    }

    // ------------------------------------------------------------------ receivers

    /** Tells the stand-in a receiver is on the network; a running search reports it at once. */
    public synchronized void addDevice(LelinkServiceInfo device) {
        if (device == null || findDevice(device) != null) return;
        devices.add(device);
        if (browsing) {
            reportDevices();
        }
    }

    public synchronized void startBrowse() {
        record("startBrowse");
        browsing = true;
        reportDevices();
    }

    public synchronized void stopBrowse() {
        record("stopBrowse");
        browsing = false;
    }

    /**
     * Reads a scanned cast QR code: a URL whose host is the receiver's address (its "name" query
     * parameter, if any, names it). The receiver becomes known and is reported with result 1; a code
     * that is no such URL is reported with result 0.
     */
    public void addQRCodeToLelinkServiceInfo(String qrCode, IServiceInfoParseListener listener) {
        record("parseQRCode " + qrCode);
        LelinkServiceInfo device = null;
        try {
            Uri uri = Uri.parse(qrCode == null ? "" : qrCode.trim());
            String host = uri.getHost();
            if (host != null && !host.isEmpty()) {
                String name = uri.getQueryParameter("name");
                device = new LelinkServiceInfo(name == null || name.isEmpty() ? host : name, host);
            }
        } catch (Exception e) {
            Log.w(TAG, "QR code not readable: " + qrCode, e);
        }
        if (device != null) {
            addDevice(device);
        }
        final LelinkServiceInfo parsed = device;
        if (listener != null) {
            mainHandler.post(() -> listener.onParseResult(parsed != null ? 1 : 0, parsed));
        }
    }

    public synchronized void connect(LelinkServiceInfo device) {
        record("connect " + device);
        final LelinkServiceInfo known = findDevice(device);
        final IConnectListener listener = connectListener;
        if (known != null) {
            connected = known;
        }
        if (listener == null) return;
        if (known != null) {
            mainHandler.post(() -> listener.onConnect(device, 1));
        } else {
            mainHandler.post(() -> listener.onDisconnect(device, DISCONNECT_DEVICE_OFFLINE, 0));
        }
    }

    public synchronized void disconnect(LelinkServiceInfo device) {
        record("disconnect " + device);
        if (connected != null && findDevice(device) == connected) {
            connected = null;
            current = null;
        }
    }

    // ------------------------------------------------------------------ playback

    public synchronized void startPlayMedia(LelinkPlayerInfo info) {
        String name = info.getMediaAsset() != null ? info.getMediaAsset().getName() : null;
        record("play type=" + info.getType() + " name=" + name + " url=" + info.getUrl()
                + " device=" + info.getLelinkServiceInfo());
        final CastBean bean = newCastBean(info.getUrl(), info.getLelinkServiceInfo());
        if (connected == null || findDevice(info.getLelinkServiceInfo()) != connected) {
            // Not connected to that receiver: the play fails as a device error.
            firePlay(l -> l.onError(bean, -1, 0));
            return;
        }
        current = bean;
        firePlay(l -> l.onLoading(bean));
        firePlay(l -> l.onStart(bean));
    }

    public synchronized void startMirror(LelinkPlayerInfo info) {
        record("startMirror device=" + info.getLelinkServiceInfo());
        final CastBean bean = newCastBean(null, info.getLelinkServiceInfo());
        if (connected == null || findDevice(info.getLelinkServiceInfo()) != connected) {
            firePlay(l -> l.onError(bean, -1, 0));
            return;
        }
        current = bean;
        firePlay(l -> l.onStart(bean));
    }

    public synchronized void pause() {
        record("pause");
        final CastBean bean = current;
        if (bean != null) {
            firePlay(l -> l.onPause(bean));
        }
    }

    public synchronized void resume() {
        record("resume");
        final CastBean bean = current;
        if (bean != null) {
            firePlay(l -> l.onStart(bean));
        }
    }

    /** Seeks the media playing on the receiver to a position in seconds. */
    public synchronized void seekTo(int position) {
        record("seek " + position);
        final CastBean bean = current;
        if (bean != null) {
            firePlay(l -> l.onSeekComplete(bean, position));
        }
    }

    public synchronized void stopPlay() {
        record("stopPlay");
        final CastBean bean = current;
        current = null;
        if (bean != null) {
            firePlay(l -> l.onStop(bean));
        }
    }

    /** Everything asked of the stand-in so far, oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ------------------------------------------------------------------ helpers

    private interface PlayCall {
        void call(INewPlayerListener listener);
    }

    private void firePlay(PlayCall call) {
        final INewPlayerListener listener = playListener;
        if (listener != null) {
            mainHandler.post(() -> call.call(listener));
        }
    }

    private void reportDevices() {
        final IBrowseListener listener = browseListener;
        final List<LelinkServiceInfo> found = new ArrayList<>(devices);
        if (listener != null) {
            mainHandler.post(() -> listener.onBrowse(1, found));
        }
    }

    private LelinkServiceInfo findDevice(LelinkServiceInfo device) {
        if (device == null) return null;
        for (LelinkServiceInfo known : devices) {
            if (known == device || (known.getIp() != null && known.getIp().equals(device.getIp()))) {
                return known;
            }
        }
        return null;
    }

    private CastBean newCastBean(String url, LelinkServiceInfo device) {
        CastBean bean = new CastBean();
        bean.url = url;
        bean.deviceName = device != null ? device.getName() : null;
        return bean;
    }

    private synchronized void record(String request) {
        requests.add(request);
        Log.i(TAG, request);
    }
}
