/*
 * Classifies HTTP(S) URLs as media streams or web pages and settles which play type, "m3u8", "mp4"
 * or "auto", a URL should be played as. parseHttpUri and queryParameterEquals sit under the
 * checks. isHlsUrl looks at the path and a few proxy query parameters, and isResolvedPlayableUrl
 * adds extension rules on top of it. reconcilePlayType and ensureExoContentTypeHint combine
 * normalizePlayType with those checks. All methods are static and keep no state.
 */
package cn.zentetra.av.play;

import java.net.URI;
import java.net.URLDecoder;

public final class PlayableUrlUtils {
    /**
     * Matched as substrings anywhere in the lowercased URL, query included, not only at the end of
     * the path.
     */
    private static final String[] DIRECT_MEDIA_HINTS = {".m3u8", ".mp4", ".flv", ".mkv", ".avi", ".mov", ".rmvb", ".3gp", ".ts"};
    /**
     * Path endings used by isResolvedPlayableUrl: a page extension always rejects the URL, while a
     * script extension passes only when an HLS proxy parameter is present.
     */
    private static final String[] HARD_PAGE_EXTS = {".htm", ".html", ".shtml"};
    private static final String[] SCRIPT_EXTS = {".asp", ".aspx", ".jsp", ".php"};

    private PlayableUrlUtils() {
    }

    /**
     * Falls back to the raw text when decoding throws, for example on a malformed percent escape.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Appends a fragment hint so the URL text carries the type, and a fragment is not sent in the
     * HTTP request. For example, ".../play?id=7" with "m3u8" becomes ".../play?id=7#.m3u8", and
     * "auto" gets the HLS hint only when isHlsUrl matches. The URL is returned unchanged when the
     * type resolves to neither format, when the hint already appears anywhere (case-insensitive),
     * or when a '#' is followed by other text. A trailing bare '#' just gets the hint appended.
     */
    public static String ensureExoContentTypeHint(String url, String playType) {
        if (url == null || url.trim().isEmpty()) return url;
        String u = url.trim();
        String type = normalizePlayType(playType);
        boolean hls = "m3u8".equals(type) || ("auto".equals(type) && isHlsUrl(u));
        if (!hls && !"mp4".equals(type)) return u;
        String hint = hls ? ".m3u8" : ".mp4";
        if (u.toLowerCase().contains(hint)) return u;
        if (u.contains("#")) return u.endsWith("#") ? u + hint : u;
        return u + "#" + hint;
    }

    public static String ensureExoHlsHint(String url) {
        return ensureExoContentTypeHint(url, "m3u8");
    }

    private static boolean hasHlsProxyParameter(URI uri) {
        // Any one of four name=value pairs, compared case-insensitively after decoding, marks an
        // HLS proxy: action=m3u8, action=ts, type=m3u8 or type=hls.
        return queryParameterEquals(uri, "action", "m3u8")
                || queryParameterEquals(uri, "action", "ts")
                || queryParameterEquals(uri, "type", "m3u8")
                || queryParameterEquals(uri, "type", "hls");
    }

    public static boolean isDirectMediaUrl(String url) {
        if (!isHttpUrl(url)) return false;
        String lower = url.toLowerCase();
        for (String hint : DIRECT_MEDIA_HINTS) {
            if (lower.contains(hint)) return true;
        }
        return false;
    }

    public static boolean isHlsUrl(String url) {
        URI uri = parseHttpUri(url);
        if (uri == null) return false;
        String path = uri.getPath();
        // Only the path is searched for .m3u8, so "/x?file=a.m3u8" counts only if it also carries
        // a proxy parameter.
        return (path != null && path.toLowerCase().contains(".m3u8")) || hasHlsProxyParameter(uri);
    }

    public static boolean isHttpUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isResolvedPlayableUrl(String url) {
        URI uri = parseHttpUri(url);
        if (uri == null) return false;
        String trimmed = url.trim();
        // The order matters. Media hints and HLS are checked first, so "/index.html?f=a.mp4" is
        // accepted before the page rule applies. "/play.php?type=hls" passes through the proxy
        // rule, "/index.html" fails, and a path with no extension such as "/v/123" is accepted.
        if (isDirectMediaUrl(trimmed) || isHlsUrl(trimmed)) return true;
        String path = uri.getPath();
        String lowerPath = path == null ? "" : path.toLowerCase();
        for (String ext : HARD_PAGE_EXTS) {
            if (lowerPath.endsWith(ext)) return false;
        }
        for (String ext : SCRIPT_EXTS) {
            if (lowerPath.endsWith(ext)) return hasHlsProxyParameter(uri);
        }
        return true;
    }

    private static boolean looksLikeMp4Url(String url) {
        return url != null && url.toLowerCase().contains(".mp4");
    }

    public static String normalizePlayType(String playType) {
        // Anything other than m3u8 or mp4 after trimming and lowercasing becomes "auto": " MP4 "
        // gives "mp4", and "hls" gives "auto".
        if (playType == null || playType.trim().isEmpty()) return "auto";
        String normalized = playType.trim().toLowerCase();
        return "m3u8".equals(normalized) || "mp4".equals(normalized) ? normalized : "auto";
    }

    private static URI parseHttpUri(String url) {
        if (!isHttpUrl(url)) return null;
        try {
            URI uri = new URI(url.trim());
            // Returns null for non-HTTP schemes, for syntax errors and for a missing or empty
            // host.
            return uri.getHost() == null || uri.getHost().isEmpty() ? null : uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean queryParameterEquals(URI uri, String name, String value) {
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null || rawQuery.isEmpty()) return false;
        // Splits on '&' and then on the first '=' only. A bare key gets the value "", so a lone
        // "action" never matches.
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            String key = decode(parts[0]);
            String actualValue = parts.length > 1 ? decode(parts[1]) : "";
            if (name.equalsIgnoreCase(key) && value.equalsIgnoreCase(actualValue)) return true;
        }
        return false;
    }

    /**
     * 根据 URL 实际后缀校正播放类型。
     *
     * @param playType 原始 playType（可能为 null 或错误）
     * @param url      实际播放地址
     * @return 修正后的 playType（"m3u8"、"mp4" 或 "auto"）
     */
    public static String reconcilePlayType(String playType, String url) {
        // An explicit "mp4" is returned unchanged even for an HLS URL. ("m3u8", ".../a.mp4") gives
        // "mp4", ("auto", ".../x.php?type=hls") gives "m3u8", and ("auto", ".../v/1") stays
        // "auto".
        String normalized = normalizePlayType(playType); // 先标准化为小写 "m3u8"/"mp4"/"auto"
        // 如果显式声明了 m3u8，但 URL 实际是 mp4，则降级为 mp4
        if ("m3u8".equals(normalized) && !isHlsUrl(url)) {
            if (looksLikeMp4Url(url)) {
                return "mp4";
            }
            // 既不是 mp4 也不是 m3u8，但要求 m3u8，保留（交给播放器处理）
            return "m3u8";
        }
        // 如果 playType 是 auto，但实际 URL 是 HLS，则升级为 m3u8
        if ("auto".equals(normalized)) {
            if (isHlsUrl(url)) {
                return "m3u8";
            }
            // 如果 URL 包含 .mp4 但 playType 是 auto，明确设为 mp4
            if (looksLikeMp4Url(url)) {
                return "mp4";
            }
        }
        // 其他情况保持原样
        return normalized;
    }
}
