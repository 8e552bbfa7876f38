/*
 * Answers two questions by scanning MediaCodecList: whether any decoder handles HEVC or VP9, and
 * whether an AVC or HEVC decoder accepts 3840x2160. Each answer is kept in a static Boolean, so
 * the list is scanned at most once per question. isResolutionSupported and
 * getRecommendedMaxResolution map the player's quality labels onto those two checks. resetCache
 * clears both answers so the next call scans again.
 */
package cn.zentetra.av.play;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

/**
 * 设备能力检测器
 * 用于检测设备对HEVC/H.265及4K解码的支持情况
 */
public class DeviceCapabilityChecker {
    private static final String TAG = "DeviceCapabilityChecker";
    
    // 缓存检测结果，避免重复检测
    private static Boolean sSupportsHEVC = null;
    /**
     * null means not yet checked. Once set, both fields stay fixed until resetCache, including a
     * false stored after an exception.
     */
    private static Boolean sSupports4K = null;
    
    /**
     * 检测设备是否支持HEVC/H.265（或VP9）解码
     * @return true 支持HEVC，false 不支持
     */
    public static boolean supportsHEVC() {
        if (sSupportsHEVC != null) {
            return sSupportsHEVC;
        }
        
        try {
            // REGULAR_CODECS lists the codecs meant for ordinary playback.
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
            
            for (MediaCodecInfo codecInfo : codecInfos) {
                // 只检查解码器
                if (codecInfo.isEncoder()) {
                    continue;
                }
                
                String[] supportedTypes = codecInfo.getSupportedTypes();
                for (String type : supportedTypes) {
                    // The first decoder listing either MIME type ends the scan with true, so a
                    // device with only a VP9 decoder also counts as supporting HEVC here. Types
                    // are compared ignoring case.
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC) ||
                        type.equalsIgnoreCase("video/x-vnd.on2.vp9")) {
                        Log.d(TAG, "设备支持HEVC解码: " + codecInfo.getName());
                        sSupportsHEVC = true;
                        return true;
                    }
                }
            }
            
            Log.w(TAG, "设备不支持HEVC解码");
            sSupportsHEVC = false;
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "检测HEVC支持时出错", e);
            // A failed codec query is cached as unsupported, so later calls return false without
            // scanning again until resetCache.
            sSupportsHEVC = false;
            return false;
        }
    }
    
    /**
     * 检测设备是否支持4K解码
     * @return true 支持4K，false 不支持
     */
    public static boolean supports4K() {
        if (sSupports4K != null) {
            return sSupports4K;
        }
        
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
            
            for (MediaCodecInfo codecInfo : codecInfos) {
                // 只检查解码器
                if (codecInfo.isEncoder()) {
                    continue;
                }
                
                String[] supportedTypes = codecInfo.getSupportedTypes();
                for (String type : supportedTypes) {
                    // Only AVC and HEVC decoders are tested for 4K; decoders for other formats do
                    // not count.
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) ||
                        type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        
                        MediaCodecInfo.CodecCapabilities capabilities = 
                            codecInfo.getCapabilitiesForType(type);
                        
                        // Types that report no video capabilities are skipped rather than failing.
                        // One decoder accepting landscape 3840x2160 is enough for true.
                        if (capabilities != null && 
                            capabilities.getVideoCapabilities() != null) {
                            
                            MediaCodecInfo.VideoCapabilities videoCapabilities = 
                                capabilities.getVideoCapabilities();
                            
                            // 检查是否支持4K分辨率 (3840x2160)
                            if (videoCapabilities.isSizeSupported(3840, 2160)) {
                                Log.d(TAG, "设备支持4K解码: " + codecInfo.getName());
                                sSupports4K = true;
                                return true;
                            }
                        }
                    }
                }
            }
            
            Log.w(TAG, "设备不支持4K解码");
            sSupports4K = false;
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "检测4K支持时出错", e);
            sSupports4K = false;
            return false;
        }
    }
    
    /**
     * 检测指定质量是否被支持
     * @param quality 质量标签，如 "原画"、"1080P"、"720P"
     * @return true 支持，false 不支持
     */
    public static boolean isResolutionSupported(String quality) {
        if (quality == null) {
            // A null label is treated as playable.
            return true;
        }
        
        switch (quality) {
            // "原画" depends on the 4K check and "1080P" on the HEVC/VP9 check; every other label,
            // listed or not, returns true.
            case "原画":
                return supports4K();
                
            case "1080P":
                return supportsHEVC();
                
            case "720P":
            case "480P":
            case "360P":
                // 低清晰度通常都支持
                return true;
                
            default:
                // 未知质量，保守起见返回true
                return true;
        }
    }
    
    /**
     * 获取推荐的最大支持清晰度
     * @return 推荐的最大清晰度
     */
    public static String getRecommendedMaxResolution() {
        // Goes from best to worst: 4K gives "原画", HEVC or VP9 alone gives "720P" rather than
        // 1080P, and neither gives "480P". On first use this may run both codec scans.
        if (supports4K()) {
            return "原画";
        } else if (supportsHEVC()) {
            return "720P"; // 4K不支持时只推荐720P
        } else {
            return "480P";
        }
    }
    
    /**
     * 重置检测缓存
     */
    public static void resetCache() {
        // The next supportsHEVC or supports4K call scans the codec list again.
        sSupportsHEVC = null;
        sSupports4K = null;
    }
    
    /**
     * 获取HEVC解码失败时的推荐清晰度
     * @return 推荐的清晰度
     */
    public static String getRecommendedResolutionOnHEVCError() {
        // HEVC解码失败后，推荐使用720P
        return "720P";
    }
}
