/*
 * Coordinates USB mirroring. A broadcast receiver and an external activity schedule starts, and
 * each start rebuilds a rotation monitor and a UsbDataSenderTask on the main thread. When the task
 * reports sink JSON through onMirrorStart, the sink size configures mirrorDataCallbackListener and
 * LelinkSdkManager starts the mirror, whose audio and video callbacks then enqueue data into the
 * same task. Display rotation changes are forwarded to the task as well. init must run before
 * startUsbMirror does anything, and release tears down the task and monitor while leaving the
 * receiver registered until stopUsbMirror.
 */
package com.hpplay.sdk.source.usb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hpplay.sdk.source.api.MirrorDataCallbackListener;
import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.OptionCentral;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.process.LelinkSdkManager;
import com.hpplay.sdk.source.utils.Feature;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbMirrorController {
    private static String TAG = "UsbMirrorController";

    private static final String ACTION_USB_PERMISSION = "com.hpplay.sdk.mirror.USB_PERMISSION";
    private final String USB_STATE_ACTION = "android.hardware.usb.action.USB_STATE";
    /**
     * Set by init and cleared by stopUsbMirror; while it is false, startUsbMirror returns without
     * scheduling anything.
     */
    private volatile boolean isInit = false;

    private UsbDataSenderTask mUsbDataSenderTask;
    private static UsbMirrorController mUsbMirrorController;
    private Context mContext;
    private Context mReceiverContext;
    private UsbManager mUsbManager;
    /**
     * Bound to the main looper, so scheduled starts and toasts run on the main thread;
     * startUsbMirror clears every pending message on it, toasts included.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    public ScreenRotationMonitor rotationMonitor;
    /**
     * Set by UsbNotifyActivity before it requests a start and cleared in release; while it is
     * true, USB state broadcasts do not schedule another start.
     */
    public boolean isActivityStart = false;


    /**
     * Lazily creates a shared instance under a class lock; the public constructor still allows
     * separate instances.
     */
    public static UsbMirrorController getInstance() {
        synchronized (UsbMirrorController.class) {
            if (mUsbMirrorController == null) {
                mUsbMirrorController = new UsbMirrorController();
            }
            return mUsbMirrorController;
        }
    }



    public UsbMirrorController() {
    }

    /**
     * Notifies the remote play listener with an empty CastBean, stops rotation monitoring and
     * releases the sender task, but leaves the receiver registered and the fields pointing at the
     * released objects.
     */
    private void release() {
        SourceLog.i(TAG, ">>> release ");
        if (LelinkSdkManager.getInstance().mUsbPlayListener != null) {
            try {
                CastBean castBean = new CastBean();
                LelinkSdkManager.getInstance().mUsbPlayListener.onStop(castBean);
            } catch (RemoteException e) {
                SourceLog.w(TAG, e);
            }
        }
        if (rotationMonitor != null) {
            rotationMonitor.stopMonitor();
        }
        isActivityStart = false;
        if (mUsbDataSenderTask != null) {
            mUsbDataSenderTask.release();
        }
    }


    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored entirely, a detach included, because the
            // connected flag is read from the extras.
            if (intent.getExtras() == null) {
                return;
            }
            boolean connected = intent.getExtras().getBoolean("connected");
            SourceLog.i(TAG, "=====onReceive======" + intent.getAction() + " connected " + connected + "  isStaticStart " + isActivityStart);
            if (TextUtils.equals(intent.getAction(), UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                release();
            }
            // A connected USB state schedules a start 500 ms later, and any call to startUsbMirror
            // within that time cancels it.
            if (TextUtils.equals(USB_STATE_ACTION, intent.getAction()) && connected && !isActivityStart) {
                startUsbMirror(500);
            }
        }
    };

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void init(Context context) {
        mContext = context;
        SourceLog.i(TAG, "usb init ... " + isInit);
        // Only the first call after construction or after stopUsbMirror registers the receiver,
        // while mContext is refreshed on every call.
        if (!isInit) {
            isInit = true;
            mReceiverContext = context;
            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
            intentFilter.addAction(USB_STATE_ACTION);
            intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    ScreenRotationMonitor.RotationListener screenRotationMonitor = new ScreenRotationMonitor.RotationListener() {
        @Override
        public void onRotation(int surface) {
            SourceLog.i(TAG, " onRotation >>>>>>>>>> " + surface);
            // The display rotation value, 0 to 3, is handed to the sender task on each change.
            mUsbDataSenderTask.setSessionId(surface);
        }
    };


    public void startUsbMirror(long delayTime) {
        SourceLog.i(TAG, " startUsbMirror  >> " + delayTime + " isInit" + isInit);
        if (!isInit) {
            return;
        }
        // Dropping pending messages collapses rapid triggers into the last one; for example, a 500
        // ms broadcast start followed by a 0 ms start runs only once.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The old task and monitor are stopped before new ones replace them, so a start
                // never leaves the previous sender task running.
                if (mUsbDataSenderTask != null) {
                    mUsbDataSenderTask.release();
                }
                if (rotationMonitor != null) {
                    rotationMonitor.stopMonitor();
                }
                rotationMonitor = new ScreenRotationMonitor(mContext, screenRotationMonitor);
                rotationMonitor.startMonitor();
                // The USB service is fetched again on every start and passed, with
                // usbStateListener, to the new task.
                mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

                mUsbDataSenderTask = new UsbDataSenderTask(mContext, mUsbManager, usbStateListener);
                mUsbDataSenderTask.start();
            }
        }, delayTime);
    }

    public void stopUsbMirror() {
        // Unregisters only when a registration is recorded; clearing isInit lets a later init
        // register again and blocks further starts.
        if (isInit && mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(mBroadcastReceiver);
        }
        isInit = false;
    }


    UsbConnectionCallback usbStateListener = new UsbConnectionCallback() {

        @Override
        public void onConnected() {
            SourceLog.i(TAG, "onConnected");
            // Hands off to startUsbMirror with no delay, which cancels any pending delayed start.
            startUsbMirror(0);
        }

        @Override
        public void onDisconnected() {
            SourceLog.i(TAG, "onDisconnected");
            try {
                LelinkSdkManager.getInstance().stopMirrorByUSB();
            }catch (Exception e){
                SourceLog.w(TAG, e);
            }
        }

        @Override
        public void onDeviceNotFound(String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "未找到有效设备", Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onReceive(byte[] data, int dataLen) {
            SourceLog.i(TAG, "================onReceive====" + new String(data));
        }

        @Override
        public void onMirrorStart(String str) {
            SourceLog.i(TAG, "  onMirrorStart : " + str);
            int widthI;
            int heightI;
            try {
                JSONObject jsonObject = new JSONObject(str);
                String appId = jsonObject.optString("sink-appid");
                // When Feature.isHuoli() is true, only a sink-appid equal to APPID_HUOLI_SINK or
                // 14 is accepted; any other value, a missing key included, shows a toast and
                // releases.
                if (Feature.isHuoli() && !TextUtils.equals(appId, APPID_HUOLI_SINK) && !TextUtils.equals(appId, "14")) {
                    SourceLog.i(TAG, "  failed to matching with huoli usb sink ");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "设备不匹配!", Toast.LENGTH_LONG).show();
                        }
                    });
                    release();
                    return;
                }
                // Missing or non-numeric sizes become 0 through optInt and are passed on
                // unchanged.
                widthI = jsonObject.optInt("width");
                heightI = jsonObject.optInt("height");


            } catch (JSONException e) {
                SourceLog.w(TAG, e);
                SourceLog.i(TAG, " proto parse failed ");
                release();
                return;
            }

            // Bitrate is fixed at 10,000,000 whatever the size, while frame rate depends only on
            // width: a width of 2560 gives 60 and exactly 1920 gives 30.
            mirrorDataCallbackListener.bitrate = 10 * 1000 * 1000;
            mirrorDataCallbackListener.frameRate = widthI > 1920 ? 60 : 30;

            mirrorDataCallbackListener.type = 9;
            OptionCentral.isMirrorVForceRatio = false;
            OptionCentral.isMirrorHForceRatio = false;
            mirrorDataCallbackListener.encodeType = "video/avc";
            mirrorDataCallbackListener.sinkWidth = widthI;
            mirrorDataCallbackListener.sinkHeight = heightI;

            LelinkSdkManager.getInstance().startMirrorByUSB(mirrorDataCallbackListener);

        }
    };

    private final String APPID_HUOLI_SINK = "22767";

    /**
     * Marks the last video log, so the video path logs at most once every 3 seconds.
     */
    private long timeStart = System.currentTimeMillis();

    MirrorDataCallbackListener mirrorDataCallbackListener = new MirrorDataCallbackListener() {
        @Override
        public void onInfo(int what, String extra) {

        }

        @Override
        public void onPermissionReject() {
            Log.i(TAG, " ==== onPermissionReject ====");
            release();
        }

        @Override
        public void onAudioDataCallback(byte[] data, int offset, int size, int raw) {
            // The layout is 4 marker bytes, then the packet header, then the whole data array,
            // queued as a byte array with a null ByteBuffer. The allocation reserves 16 bytes for
            // the header and ignores offset and size, so 100 data bytes give a 120-byte packet.
            byte[] audioData = new byte[data.length + 4 + 16];
            audioData[0] = 0x01;
            audioData[1] = 0x02;
            audioData[2] = 0x01;
            audioData[3] = 0x02;
            byte[] header = PacketHeader.create();
            System.arraycopy(header, 0, audioData, 4, header.length);
            System.arraycopy(data, 0, audioData, header.length + 4, data.length);
            mUsbDataSenderTask.enqueue(null, audioData);
        }

        @Override
        public void onVideoDataCallback(ByteBuffer data, int width, int height, int raw, long timestamp) {
            // When more than 3000 ms have passed, the remaining byte count is logged and the
            // buffer is rewound to position 0 before it is queued.
            if (System.currentTimeMillis() - timeStart > 3000) {
                timeStart = System.currentTimeMillis();
                Log.i(TAG, "================onAudioDataCallback====" + data.remaining());
                data.rewind();
            }

            if (mUsbDataSenderTask != null) {
                mUsbDataSenderTask.enqueue(data, null);
            }
        }

        @Override
        public void onScreenshot(int time) {

        }

        @Override
        public void onStart(int type) {
            // Mirror start and stop are relayed to the remote play listener with an empty
            // CastBean, and a RemoteException is logged rather than rethrown.
            if (LelinkSdkManager.getInstance().mUsbPlayListener != null) {
                try {
                    CastBean bean = new CastBean();
                    LelinkSdkManager.getInstance().mUsbPlayListener.onStart(bean);
                } catch (RemoteException e) {
                    SourceLog.w(TAG, e);
                }
            }
        }

        @Override
        public void onStop(int type) {
            if (LelinkSdkManager.getInstance().mUsbPlayListener != null) {
                try {
                    CastBean bean = new CastBean();
                    LelinkSdkManager.getInstance().mUsbPlayListener.onStop(bean);
                } catch (RemoteException e) {
                    SourceLog.w(TAG, e);
                }
            }

        }
    };
}
