/*
 * Fetches an HLS playlist over HTTP on a background thread and turns it into an ordered map from
 * quality label to playable URL. parseHlsResolutions submits the work and returns a Future. The
 * task downloads the text, and if it holds stream variants, parseMultiResolution walks each
 * #EXT-X-STREAM-INF entry. For each one it builds a label with extractAttribute and
 * buildQualityName and resolves the variant URI against the playlist URL through getBaseUrl. Every
 * path, errors included, leaves a "自动" entry for the original URL, and that entry is always first
 * in the map.
 */
package cn.zentetra.av.play;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HLS清晰度解析器
 * 用于解析HLS m3u8主播放列表，获取不同清晰度的流
 */
public class HlsResolutionParser {
    private static final String TAG = "HlsResolutionParser";
    /**
     * There is one shared worker thread, so parse requests run one at a time in submission order,
     * and a slow download delays the ones queued behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 解析HLS主播放列表，获取清晰度选项
     * @param masterUrl HLS主播放列表URL (m3u8结尾)
     * @return Future<LinkedHashMap<String, String>> 异步返回有序的清晰度名称->URL映射
     */
    public static Future<LinkedHashMap<String, String>> parseHlsResolutions(String masterUrl) {
        Log.d(TAG, "开始解析HLS清晰度: " + masterUrl);
        
        // The Callable catches every Exception, so Future.get returns a map instead of throwing
        // for network or parse failures. get blocks until the download and parse are done.
        return executor.submit(new Callable<LinkedHashMap<String, String>>() {
            @Override
            public LinkedHashMap<String, String> call() {
                LinkedHashMap<String, String> qualities = new LinkedHashMap<>();
                
                try {
                    // 下载m3u8主播放列表内容
                    Log.d(TAG, "下载m3u8内容...");
                    String m3u8Content = downloadM3u8Content(masterUrl);
                    Log.d(TAG, "m3u8内容大小: " + m3u8Content.length() + " 字节");
                    
                    // 解析m3u8内容，提取多清晰度信息
                    if (m3u8Content.contains("#EXT-X-STREAM-INF")) {
                        Log.d(TAG, "检测到主m3u8文件，解析多清晰度...");
                        // Only a master playlist carries this marker; a media playlist without it
                        // is offered as a single "自动" entry.
                        parseMultiResolution(m3u8Content, masterUrl, qualities);
                    } else {
                        Log.d(TAG, "检测到单清晰度m3u8文件，直接添加原始URL");
                        qualities.put("自动", masterUrl);
                    }
                    
                    // 确保至少有一个选项
                    if (qualities.isEmpty()) {
                        Log.d(TAG, "未找到任何清晰度选项，添加原始URL作为默认选项");
                        qualities.put("自动", masterUrl);
                    }
                    
                    Log.d(TAG, "HLS清晰度解析完成，找到 " + qualities.size() + " 个清晰度选项:");
                    for (Map.Entry<String, String> entry : qualities.entrySet()) {
                        Log.d(TAG, entry.getKey() + ": " + entry.getValue());
                    }
                    
                } catch (Exception e) {
                    // Entries added before the failure are kept, and "自动" is set to the original
                    // URL, or overwritten with it, in its existing position.
                    Log.e(TAG, "解析HLS清晰度失败: " + e.getMessage(), e);
                    // 至少提供原始URL作为备选
                    qualities.put("自动", masterUrl);
                }
                
                return qualities;
            }
        });
    }
    
    /**
     * 下载m3u8文件内容
     */
    private static String downloadM3u8Content(String m3u8Url) throws IOException {
        URL url = new URL(m3u8Url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Connecting and waiting for data get five seconds each. A timeout or an HTTP error status
        // raises an IOException from getInputStream, which ends in the "自动" fallback.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips \n, \r\n or \r endings, and each line is rejoined with \n, which
                // the MULTILINE pattern in parseMultiResolution relies on.
                content.append(line).append("\n");
            }
        } finally {
            // Disconnect runs after the reader is closed, whether reading succeeded or failed.
            connection.disconnect();
        }
        
        return content.toString();
    }
    
    /**
     * 解析多清晰度m3u8内容
     */
    private static void parseMultiResolution(String m3u8Content, String baseUrl, LinkedHashMap<String, String> qualities) {
        // 获取基础URL（去掉文件名部分）
        String baseDirUrl = getBaseUrl(baseUrl);
        Log.d(TAG, "基础URL: " + baseDirUrl);
        
        // 添加自动选项作为第一个选项
        qualities.put("自动", baseUrl);
        
        // 正则表达式匹配 #EXT-X-STREAM-INF 行
        Pattern streamInfPattern = Pattern.compile("#EXT-X-STREAM-INF:(.+?)\\n(.+?)$", Pattern.MULTILINE);
        // Group 1 is the attribute text from the colon to the end of the line, and group 2 is the
        // whole following line, taken as the variant URI; $ in MULTILINE mode stops it at that
        // line's end.
        Matcher matcher = streamInfPattern.matcher(m3u8Content);
        
        int streamCount = 0;
        while (matcher.find()) {
            streamCount++;
            String attributes = matcher.group(1);
            String streamUrl = matcher.group(2).trim();
            
            Log.d(TAG, "找到流 #" + streamCount + ":");
            Log.d(TAG, "  属性: " + attributes);
            Log.d(TAG, "  相对URL: " + streamUrl);
            
            // 解析属性
            String resolution = extractAttribute(attributes, "RESOLUTION");
            // A missing attribute comes back as an empty string, which buildQualityName treats as
            // absent.
            String bandwidth = extractAttribute(attributes, "BANDWIDTH");
            String codecs = extractAttribute(attributes, "CODECS");
            
            Log.d(TAG, "  分辨率: " + resolution);
            Log.d(TAG, "  带宽: " + bandwidth);
            Log.d(TAG, "  编解码器: " + codecs);
            
            // 构建清晰度名称
            String qualityName = buildQualityName(resolution, bandwidth);
            Log.d(TAG, "  清晰度名称: " + qualityName);
            
            // 构建完整的流URL
            if (!streamUrl.startsWith("http")) {
                streamUrl = streamUrl.startsWith("/") ? java.net.URI.create(baseUrl).resolve(streamUrl).toString() : baseDirUrl + streamUrl;
            }
            // Variants with the same label merge into one entry. The LinkedHashMap keeps the first
            // one's position but the last one's URL, so two 720-line variants leave only the later
            // URL.
            Log.d(TAG, "  完整URL: " + streamUrl);
            
            // 清晰度名称到URL的映射
            qualities.put(qualityName, streamUrl);
        }
        
        if (streamCount == 0) {
            Log.d(TAG, "未找到任何流定义");
        }
    }
    
    /**
     * 从属性字符串中提取指定属性的值
     */
    private static String extractAttribute(String attributes, String key) {
        // The value runs up to the next comma, and its quotes are then removed: in
        // BANDWIDTH=1280000,RESOLUTION=1280x720, the key BANDWIDTH gives "1280000".
        Pattern pattern = Pattern.compile(key + "=([^,]+)");
        Matcher matcher = pattern.matcher(attributes);
        if (matcher.find()) {
            return matcher.group(1).replaceAll("\"", "");
        }
        return "";
    }
    
    /**
     * 构建清晰度名称
     */
    private static String buildQualityName(String resolution, String bandwidth) {
        // 根据分辨率设置清晰度名称
        if (!resolution.isEmpty()) {
            // The height is the digits after the first 'x'. "1280x720" gives 720 and "720P"; 1080
            // maps to "原画" and 2160 to "4K"; an unlisted height such as 540 becomes "540P".
            Pattern pattern = Pattern.compile("x(\\d+)");
            Matcher matcher = pattern.matcher(resolution);
            if (matcher.find()) {
                String height = matcher.group(1);
                switch (height) {
                    case "720":
                        return "720P";
                    case "360":
                        return "360P";
                    case "1080":
                        return "原画";
                    case "2160":
                        return "4K";
                    case "480":
                        return "480P";
                    default:
                        return height + "P";
                }
            }
        }
        
        // 如果没有分辨率信息，根据带宽判断
        if (!bandwidth.isEmpty()) {
            // This is reached only when RESOLUTION is absent or has no digits after an 'x'. The
            // thresholds are strict: 3000000 and exactly 5000000 both give "高清", and 1000000 gives
            // "流畅". A non-numeric value, or one too large for an int, falls through to "未知".
            try {
                int bw = Integer.parseInt(bandwidth);
                if (bw > 5000000) {
                    return "超清";
                } else if (bw > 2000000) {
                    return "高清";
                } else if (bw > 1000000) {
                    return "标清";
                } else {
                    return "流畅";
                }
            } catch (NumberFormatException e) {
                // 忽略
            }
        }
        
        return "未知";
    }
    
    /**
     * 获取基础URL（去掉文件名部分）
     */
    private static String getBaseUrl(String url) {
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash > 0) {
            return url.substring(0, lastSlash + 1);
        }
        return url;
    }
    

}
