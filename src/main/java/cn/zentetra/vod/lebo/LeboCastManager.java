/*
 * Wraps the shared LelinkSourceSDK instance to cast to a discovered device. Callers register
 * listeners, browse or scan a QR code, connect, and then play a video, image or screen mirror and
 * control playback. The connected device, title, current URL, current quality name and an ordered
 * quality-name-to-URL map are kept as shared state, so later quality switches can restart playback
 * on the same device with a different URL. Playing, mirroring and switching all need a device
 * recorded by connect first. Most methods catch exceptions and only log them, so callers get no
 * error signal back.
 */
package cn.zentetra.vod.lebo;

import android.content.Context;
import android.util.Log;

import com.hpplay.sdk.source.api.IBindSdkListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.INewPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 乐播投屏管理器
 * 封装乐播SDK操作，提供统一的投屏接口
 * 支持切换清晰度功能（需要调用方提供画质URL映射）
 */
public class LeboCastManager {
    public static final String TAG = "LeboCastManager";
    /**
     * Single shared manager, created lazily by getInstance; all callers read and change the same
     * state through it.
     */
    public static LeboCastManager instance;

    public Context context;
    public LelinkSourceSDK sdk;
    /**
     * Set by connect before the SDK reports any result and cleared only by disconnect; being
     * non-null is the only connection check the play, mirror and switch methods make.
     */
    public LelinkServiceInfo connectedDevice;
    public String currentUrl;          // 当前播放URL
    public String title;               // 当前视频标题
    /**
     * LinkedHashMap keeps the quality names in insertion order; filled by setQualityUrls or
     * playVideoWithQualities and set to null by playVideo.
     */
    public LinkedHashMap<String, String> qualityUrls; // 清晰度映射：清晰度名称 -> URL
    /**
     * Not reset by playVideoWithQualities, so a name chosen for one video carries over and selects
     * the URL for the next one.
     */
    public String currentQuality;      // 当前清晰度

    // 各种监听器实例
    public IBindSdkListener bindSdkListener;
    public IBrowseListener browseListener;
    public IConnectListener connectListener;
    public INewPlayerListener newPlayerListener;
    /**
     * Unlike the four listeners above, this one is never registered with the SDK; connectByQrCode
     * passes its current value on each call.
     */
    public IServiceInfoParseListener serviceInfoParseListener;

    private LeboCastManager(Context context) {
        // Only the application context is kept, so the static instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.sdk = LelinkSourceSDK.getInstance();
    }

    /**
     * Double-checked creation: the context is used only on the first call, and later calls return
     * the same instance whatever context they pass.
     */
    public static LeboCastManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LeboCastManager.class) {
                if (instance == null) {
                    instance = new LeboCastManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 切换投屏清晰度
     * @param newQuality 新的清晰度名称
     */
    public void switchQuality(String newQuality) {
        try {
            // A null quality map means no options were set, the last playVideoWithQualities call
            // passed none, or playVideo started a video without them.
            if (sdk == null || connectedDevice == null || qualityUrls == null) {
                Log.e(TAG, "无法切换画质：SDK未初始化或未连接设备或画质选项为空");
                return;
            }

            // 获取新画质对应的URL
            String newUrl = qualityUrls.get(newQuality);
            // Null both when the name is not a key and when the key maps to null; currentQuality
            // is left unchanged in either case.
            if (newUrl == null) {
                Log.e(TAG, "画质URL不存在: " + newQuality);
                return;
            }

            // 更新当前画质
            currentQuality = newQuality;

            // 停止当前播放
            sdk.stopPlay();

            // 创建新的播放信息，重新播放
            LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
            playerInfo.setUrl(newUrl);
            // Same type value that playVideo marks as video; playback is stopped and restarted on
            // the stored device with the new URL.
            playerInfo.setType(102);
            playerInfo.setLelinkServiceInfo(connectedDevice);

            MediaAssetBean mediaAssetBean = new MediaAssetBean();
            mediaAssetBean.setName(title);
            playerInfo.setMediaAsset(mediaAssetBean);

            sdk.startPlayMedia(playerInfo);
            Log.i(TAG, "切换投屏画质: " + newQuality + ", URL: " + newUrl);
        } catch (Exception e) {
            Log.e(TAG, "切换投屏画质失败", e);
        }
    }

    /**
     * 切换投屏画质（使用直接传递的URL）
     * @param newQuality 新的清晰度名称（用于更新 currentQuality）
     * @param newUrl 新的播放URL
     */
    public void switchQualityDirect(String newQuality, String newUrl) {
        try {
            // Unlike switchQuality, no quality map is needed when a non-empty URL is supplied.
            if (sdk == null || connectedDevice == null) {
                Log.e(TAG, "无法切换画质(直传URL)：SDK未初始化或未连接设备");
                return;
            }

            // 检查新URL是否有效
            if (newUrl == null || newUrl.isEmpty()) {
                // Example: switchQualityDirect("720P", "") becomes switchQuality("720P"), which
                // looks "720P" up in qualityUrls and only logs an error if the map is null or
                // lacks the key.
                Log.e(TAG, "直传URL为空，回退到基于映射的切换");
                // 尝试从 qualityUrls 获取URL
                switchQuality(newQuality);
                return;
            }

            // 更新当前画质和URL
            currentQuality = newQuality;
            currentUrl = newUrl;

            // 停止当前播放
            sdk.stopPlay();

            // 创建新的播放信息，重新播放
            LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
            playerInfo.setUrl(newUrl);
            playerInfo.setType(102);
            playerInfo.setLelinkServiceInfo(connectedDevice);

            MediaAssetBean mediaAssetBean = new MediaAssetBean();
            // Falls back to a fixed name when no title was saved, for example after playImage or
            // startMirror was used without a video.
            mediaAssetBean.setName(title != null ? title : "视频");
            playerInfo.setMediaAsset(mediaAssetBean);

            sdk.startPlayMedia(playerInfo);
            Log.i(TAG, "切换投屏画质(直传URL): " + newQuality + ", URL: " + newUrl);
        } catch (Exception e) {
            Log.e(TAG, "切换投屏画质(直传URL)失败", e);
        }
    }

    /**
     * 清理所有监听器引用
     */
    public void clearListeners() {
        try {
            if (sdk != null) {
                // Only the four listeners registered by the setters are detached; the QR parse
                // listener was never registered, so only its field is cleared.
                sdk.setBindSdkListener(null);
                sdk.setBrowseResultListener(null);
                sdk.setConnectListener(null);
                sdk.setNewPlayListener(null);
            }
            bindSdkListener = null;
            browseListener = null;
            connectListener = null;
            newPlayerListener = null;
            // With every field null, a later initListeners call registers nothing until the
            // setters are called again.
            serviceInfoParseListener = null;
            Log.i(TAG, "清理监听器引用");
        } catch (Exception e) {
            Log.e(TAG, "清理监听器引用失败", e);
        }
    }

    /**
     * 连接设备
     */
    public void connect(LelinkServiceInfo device) {
        try {
            if (sdk != null && device != null) {
                // Recorded before sdk.connect, so isConnected returns true at once and stays true
                // if the connection never completes; only disconnect clears it.
                this.connectedDevice = device;
                sdk.connect(device);
                Log.i(TAG, "开始连接设备: " + device.getName());
            } else {
                Log.e(TAG, "SDK未初始化或设备信息为空");
            }
        } catch (Exception e) {
            Log.e(TAG, "连接设备失败", e);
        }
    }

    /**
     * 通过二维码URL连接设备
     */
    public void connectByQrCode(String qrUrl) {
        try {
            if (sdk != null && qrUrl != null && !qrUrl.isEmpty()) {
                // Whatever serviceInfoParseListener holds at this moment is passed, so
                // setServiceInfoParseListener must be called first to receive the parse result.
                sdk.addQRCodeToLelinkServiceInfo(qrUrl, serviceInfoParseListener);
                Log.i(TAG, "开始通过二维码连接设备: " + qrUrl);
            } else {
                Log.e(TAG, "SDK未初始化或二维码URL为空");
            }
        } catch (Exception e) {
            Log.e(TAG, "通过二维码连接设备失败", e);
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        try {
            if (sdk != null && connectedDevice != null) {
                sdk.disconnect(connectedDevice);
                Log.i(TAG, "断开设备连接: " + connectedDevice.getName());
                // Cleared only after sdk.disconnect returns; if that call throws, the device stays
                // recorded.
                connectedDevice = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "断开连接失败", e);
        }
    }

    /**
     * 获取当前连接的设备
     */
    public LelinkServiceInfo getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * 获取当前清晰度
     */
    public String getCurrentQuality() {
        return currentQuality;
    }

    /**
     * 获取画质URL映射
     */
    public Map<String, String> getQualityUrls() {
        // Returns a copy, so edits by the caller do not change the stored map; null stays null.
        return qualityUrls != null ? new LinkedHashMap<>(qualityUrls) : null;
    }

    /**
     * 初始化监听器
     */
    public void initListeners() {
        try {
            if (sdk == null) {
                // Re-reads the shared SDK instance if the field was emptied.
                sdk = LelinkSourceSDK.getInstance();
            }

            // Null fields are skipped, so any listener already registered with the SDK for that
            // slot stays in place.
            if (bindSdkListener != null) {
                sdk.setBindSdkListener(bindSdkListener);
            }
            if (browseListener != null) {
                sdk.setBrowseResultListener(browseListener);
            }
            if (connectListener != null) {
                sdk.setConnectListener(connectListener);
            }
            if (newPlayerListener != null) {
                sdk.setNewPlayListener(newPlayerListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化Lebo监听器失败", e);
        }
    }

    /**
     * 判断是否已连接设备
     */
    public boolean isConnected() {
        return connectedDevice != null;
    }

    /**
     * 暂停播放
     */
    public void pause() {
        try {
            // Pause, resume and seek need only the SDK, not a connected device.
            if (sdk != null) {
                sdk.pause();
                Log.i(TAG, "暂停播放");
            } else {
                Log.e(TAG, "SDK未初始化");
            }
        } catch (Exception e) {
            Log.e(TAG, "暂停播放失败", e);
        }
    }

    /**
     * 播放图片
     */
    public void playImage(String imageUrl) {
        try {
            if (sdk != null && connectedDevice != null) {
                LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
                // The URL is not checked, and currentUrl, title and the quality state are left as
                // they were, so a later quality switch restarts the previous video.
                playerInfo.setUrl(imageUrl);
                playerInfo.setType(103); // 103 表示图片类型
                playerInfo.setLelinkServiceInfo(connectedDevice);

                MediaAssetBean mediaAssetBean = new MediaAssetBean();
                mediaAssetBean.setName("图片");
                playerInfo.setMediaAsset(mediaAssetBean);

                sdk.startPlayMedia(playerInfo);
                Log.i(TAG, "开始播放图片: " + imageUrl);
            } else {
                Log.e(TAG, "SDK未初始化或未连接设备");
            }
        } catch (Exception e) {
            Log.e(TAG, "播放图片失败", e);
        }
    }

    /**
     * 播放视频
     * @param videoUrl 视频URL
     * @param videoName 视频名称
     */
    public void playVideo(String videoUrl, String videoName) {
        try {
            if (sdk != null && connectedDevice != null) {
                // 保存当前URL和标题，用于切换清晰度
                currentUrl = videoUrl;
                title = videoName;
                // Default quality name; playVideoWithQualities later looks this key up in a new
                // map and falls back to its own URL when the key is missing.
                currentQuality = "自动";
                // The previous video's quality options do not apply to this one.
                qualityUrls = null;

                // 创建播放信息对象
                LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();

                // 设置视频URL和类型
                playerInfo.setUrl(videoUrl);
                playerInfo.setType(102); // 102 表示视频类型
                playerInfo.setLelinkServiceInfo(connectedDevice);

                // 设置视频名称等媒体信息
                MediaAssetBean mediaAssetBean = new MediaAssetBean();
                mediaAssetBean.setName(videoName);
                playerInfo.setMediaAsset(mediaAssetBean);

                // 开始播放
                sdk.startPlayMedia(playerInfo);
                Log.i(TAG, "开始播放视频: " + videoName);
            } else {
                Log.e(TAG, "SDK未初始化或未连接设备");
            }
        } catch (Exception e) {
            Log.e(TAG, "播放视频失败", e);
        }
    }

    /**
     * 继续播放
     */
    public void resume() {
        try {
            if (sdk != null) {
                sdk.resume();
                Log.i(TAG, "继续播放");
            } else {
                Log.e(TAG, "SDK未初始化");
            }
        } catch (Exception e) {
            Log.e(TAG, "继续播放失败", e);
        }
    }

    /**
     * 拖动进度
     * @param position 目标位置（秒）
     */
    public void seekTo(int position) {
        try {
            if (sdk != null) {
                // The value is passed to the SDK unchanged, with no range check.
                sdk.seekTo(position);
                Log.i(TAG, "拖动进度: " + position);
            } else {
                Log.e(TAG, "SDK未初始化");
            }
        } catch (Exception e) {
            Log.e(TAG, "拖动进度失败", e);
        }
    }

    /**
     * 设置绑定SDK监听器
     */
    public void setBindSdkListener(IBindSdkListener listener) {
        // The field is stored even when null, but the SDK is only updated for a non-null listener,
        // so passing null does not unregister the previous one; clearListeners does that. The same
        // holds for the next three setters.
        this.bindSdkListener = listener;
        try {
            if (sdk != null && listener != null) {
                sdk.setBindSdkListener(listener);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置BindSdkListener失败", e);
        }
    }

    /**
     * 设置浏览搜索监听器
     */
    public void setBrowseListener(IBrowseListener listener) {
        this.browseListener = listener;
        try {
            if (sdk != null && listener != null) {
                sdk.setBrowseResultListener(listener);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置BrowseResultListener失败", e);
        }
    }

    /**
     * 设置连接监听器
     */
    public void setConnectListener(IConnectListener listener) {
        this.connectListener = listener;
        try {
            if (sdk != null && listener != null) {
                sdk.setConnectListener(listener);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置ConnectListener失败", e);
        }
    }

    /**
     * 设置新播放器监听器
     */
    public void setNewPlayerListener(INewPlayerListener listener) {
        this.newPlayerListener = listener;
        try {
            if (sdk != null && listener != null) {
                sdk.setNewPlayListener(listener);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置NewPlayListener失败", e);
        }
    }

    /**
     * 设置画质URL映射
     * @param qualityUrls 画质名称到URL的映射
     */
    public void setQualityUrls(Map<String, String> qualityUrls) {
        // A copy is stored, so later changes to the caller's map have no effect; currentQuality is
        // not touched, and a following playVideo call sets the map back to null.
        this.qualityUrls = new LinkedHashMap<>(qualityUrls);
        Log.i(TAG, "设置画质选项: " + qualityUrls.keySet());
    }

    /**
     * 设置服务信息解析监听器
     */
    public void setServiceInfoParseListener(IServiceInfoParseListener listener) {
        // Only stored here; it reaches the SDK when connectByQrCode runs.
        this.serviceInfoParseListener = listener;
    }

    /**
     * 开始搜索投屏设备
     */
    public void startBrowse() {
        try {
            if (sdk != null) {
                sdk.startBrowse();
                Log.i(TAG, "开始搜索投屏设备");
            } else {
                Log.e(TAG, "SDK未初始化，无法搜索设备");
            }
        } catch (Exception e) {
            Log.e(TAG, "搜索设备失败", e);
        }
    }

    /**
     * 开始镜像投屏
     */
    public void startMirror() {
        try {
            if (sdk != null && connectedDevice != null) {
                LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
                // Only the target device is set; unlike the play methods there is no URL or media
                // type.
                playerInfo.setLelinkServiceInfo(connectedDevice);
                sdk.startMirror(playerInfo);
                Log.i(TAG, "开始镜像投屏");
            } else {
                Log.e(TAG, "SDK未初始化或未连接设备");
            }
        } catch (Exception e) {
            Log.e(TAG, "开始镜像投屏失败", e);
        }
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        try {
            if (sdk != null) {
                sdk.stopPlay();
                Log.i(TAG, "停止播放");
            } else {
                Log.e(TAG, "SDK未初始化");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止播放失败", e);
        }
    }

    /**
     * 停止搜索投屏设备
     */
    public void stopBrowse() {
        try {
            if (sdk != null) {
                sdk.stopBrowse();
                Log.i(TAG, "停止搜索投屏设备");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止搜索设备失败", e);
        }
    }

    /**
     * 停止镜像
     */
    public void stopMirror() {
        try {
            if (sdk != null) {
                // Uses the same SDK stop call as stopPlay.
                sdk.stopPlay();
                Log.i(TAG, "停止镜像投屏");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止镜像投屏失败", e);
        }
    }

    /**
     * 播放视频并设置画质选项
     * @param videoUrl 视频URL
     * @param videoName 视频名称
     * @param qualityUrls 画质名称到URL的映射
     */
    public void playVideoWithQualities(String videoUrl, String videoName, Map<String, String> qualityUrls) {
        try {
            if (sdk == null || connectedDevice == null) {
                Log.e(TAG, "\u93c3\u72b3\u7876\u9352\u56e8\u5d32\u9353\u0447\u6ce6\u951b\u6b4bDK\u93c8\ue044\u57b5\u6fee\u5b2a\u5bf2\u93b4\u6828\u6e6d\u6769\u70b4\u5e34\u7481\u60e7\ue62c");
                return;
            }

            // An empty URL is rejected outright, even when the quality map could supply one.
            if (videoUrl == null || videoUrl.isEmpty()) {
                Log.e(TAG, "\u93c3\u72b3\u7876\u9352\u56e8\u5d32\u9353\u0447\u6ce6\u951b\u5c7e\u67ca\u9428\u52ec\u6331\u93c0\u60e7\u6e74\u9367\u20ac\u6d93\u8679\u2516");
                return;
            }

            // 设置画质选项
            if (qualityUrls != null && !qualityUrls.isEmpty()) {
                this.qualityUrls = new LinkedHashMap<>(qualityUrls);
            } else {
                this.qualityUrls = null;
            }

            // 保存标题
            this.title = videoName;

            // 如果有画质选项，优先使用当前画质对应的URL
            String finalUrl = videoUrl;
            // Example: if an earlier switch set currentQuality to "1080P" and the new map has
            // "1080P", that entry's URL replaces videoUrl. After playVideo, "自动" is looked up
            // instead, and videoUrl is used when that key is absent.
            if (this.qualityUrls != null && currentQuality != null && !currentQuality.isEmpty()) {
                String qualityUrl = this.qualityUrls.get(currentQuality);
                if (qualityUrl != null && !qualityUrl.isEmpty()) {
                    finalUrl = qualityUrl;
                }
            }
            this.currentUrl = finalUrl;

            // 创建播放信息对象
            LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
            playerInfo.setUrl(finalUrl);
            playerInfo.setType(102); // 102 表示视频类型
            playerInfo.setLelinkServiceInfo(connectedDevice);

            MediaAssetBean mediaAssetBean = new MediaAssetBean();
            // A null or empty name is replaced with a fixed placeholder name.
            mediaAssetBean.setName(videoName != null && !videoName.isEmpty() ? videoName : "\u7459\u55db\ue576");
            playerInfo.setMediaAsset(mediaAssetBean);

            // 停止当前播放（如果有），然后开始新播放
            sdk.stopPlay();
            sdk.startPlayMedia(playerInfo);
            Log.i(TAG, "\u5bb8\u63d2\u578f\u93b9\u3221\u59c7\u705e\u5fd3\u58bd\u95c6? " + mediaAssetBean.getName() + ", URL: " + finalUrl);
        } catch (Exception e) {
            Log.e(TAG, "\u9352\u56e8\u5d32\u93b6\u66de\u7746\u9353\u0447\u6ce6\u6fb6\u8fab\u89e6", e);
        }
    }
}
