/*
 * Builds the client's API addresses from the base_url held by RemoteConfigManager.
 * getRemoteBaseUrl fetches and normalizes it, withApiSuffix and appendSlash turn it into
 * getBaseUrl, and resolveUrl joins endpoint paths onto that result. The other getters return
 * candidate, backup, reconnect and https-forced URLs. When the manager throws, getDomainList and
 * getBackupDomain fall back to other values and getReconnectUrl returns null. getRemoteBaseUrl,
 * and everything built on it, rethrows the failure as a RuntimeException.
 */
package app.api;

import android.util.Log;

import cn.zentetra.vod.App;
import cn.zentetra.vod.utils.RemoteConfigManager;

/**
 * API 配置类
 */
public class ApiConfig {

    /**
     * withApiSuffix checks and appends its own "/api" literal, so changing this constant alone
     * does not change getBaseUrl.
     */
    public static final String API_PREFIX = "/api";

    /**
     * 将路径拼接到当前 BASE_URL：
     * 路径为空时返回 BASE_URL；BASE_URL 为空时原样返回路径。
     */
    public static String resolveUrl(String pathOrUrl) {
        // Null or empty input yields the bare base URL. getBaseUrl can throw a RuntimeException at
        // this point, and resolveUrl does not catch it.
        if (pathOrUrl == null || pathOrUrl.isEmpty()) {
            return getBaseUrl();
        }
        String base = getBaseUrl();
        // The base is null or empty when the remote base_url is null or blank. The path is then
        // returned unjoined, so it may still be relative.
        if (base == null || base.isEmpty()) {
            return pathOrUrl;
        }
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        // A non-empty base always ends in "/", so one leading slash is dropped: "/content/search"
        // becomes base + "content/search". A path starting with "//" keeps one of its slashes.
        if (pathOrUrl.startsWith("/")) {
            return base + pathOrUrl.substring(1);
        }
        return base + pathOrUrl;
    }

    // 辅助方法：确保 URL 以 / 结尾（终止斜杠）
    public static String appendSlash(String url) {
        // Null and empty values pass through unchanged. At most one slash is added, so "x/api"
        // becomes "x/api/" and "x/api/" stays as it is.
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (!url.endsWith("/")) {
            return url + "/";
        }
        return url;
    }

    /**
     * 获取域名列表（候选列表）
     */
    public static String[] getDomainList() {
        try {
            RemoteConfigManager configManager = RemoteConfigManager.getInstance(App.getInstance());
            return configManager.getCandidateUrls();
        } catch (Exception e) {
            // If the candidate list fails, the fallback is a one-element array holding the
            // normalized base_url. If that also throws, the result is an empty array.
            Log.e("ApiConfig", "获取域名列表失败", e);
            try {
                return new String[]{getRemoteBaseUrl()};
            } catch (Exception ignore) {
                return new String[0];
            }
        }
    }

    /**
     * 获取API基础URL（带 /api 后缀并以 / 结尾）
     */
    public static String getBaseUrl() {
        return appendSlash(withApiSuffix(getRemoteBaseUrl()));
    }

    /**
     * 获取备用域名
     */
    public static String getBackupDomain() {
        try {
            RemoteConfigManager configManager = RemoteConfigManager.getInstance(App.getInstance());
            return configManager.getFallbackUrl();
        } catch (Exception e) {
            Log.e("ApiConfig", "获取备用域名失败", e);
            // This fallback can itself throw the RuntimeException raised by getRemoteBaseUrl.
            return getRemoteBaseUrl();
        }
    }

    /**
     * 获取远程配置 base_url（已规范化）
     *
     * @return 远程 base_url
     */
    public static String getRemoteBaseUrl() {
        // getInstance sits outside the try, so a failure there propagates as it is instead of
        // being wrapped.
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(App.getInstance());
        try {
            return normalizeUrl(configManager.getBaseUrl());
        } catch (Exception e) {
            Log.e("ApiConfig", "Failed to get remote BASE_URL", e);
            // When the manager's last error is not blank, it is embedded in the exception message.
            String lastError = configManager.getLastError();
            String errorMsg = lastError != null && !lastError.trim().isEmpty()
                    ? "Failed to get API config; " + lastError + "; please check network connection and restart the app"
                    : "Failed to get API config; please check network connection and restart the app";
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 获取动态的codeurl（从域名配置中获取并转换为https协议）
     * 需要先初始化域名配置
     */
    public static String getCodeUrl() {
        try {
            // 从域名配置中获取动态域名
            String dynamicUrl = getRemoteBaseUrl();
            // 转换为https协议（如果原来是http）- 强制使用https
            if (dynamicUrl.startsWith("http://")) {
                dynamicUrl = dynamicUrl.replace("http://", "https://");
            } else if (!dynamicUrl.startsWith("https://")) {
                // 如果既不是http也不是https，默认添加https
                dynamicUrl = "https://" + dynamicUrl;
            }
            return dynamicUrl;
        } catch (Exception e) {
            // The failure is rethrown with the same message, so callers always see a
            // RuntimeException.
            Log.e("ApiConfig", "获取动态codeurl失败", e);
            // 抛出异常
            throw new RuntimeException( e.getMessage(), e);
        }
    }


    /**
     * 获取重连URL（用于手动重连）
     *
     * @return 重连URL，获取失败时返回null
     */
    public static String getReconnectUrl() {
        try {
            RemoteConfigManager configManager = RemoteConfigManager.getInstance(App.getInstance());
            return configManager.getReconnectUrl();
        } catch (Exception e) {
            Log.e("ApiConfig", "获取重连URL失败", e);
            // Any failure, including one from getInstance, yields null instead of an exception.
            return null;
        }
    }

    public static String withApiSuffix(String siteBaseUrl) {
        // Normalizing first strips trailing slashes, so "host/api/" is recognised by the endsWith
        // test.
        String url = normalizeUrl(siteBaseUrl);
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (url.endsWith("/api") || url.contains("/api/")) {
            return url;
        }
        return url + "/api";
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        // Surrounding whitespace is trimmed, so a blank string becomes empty and is returned as an
        // empty string.
        String normalized = url.trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "https://" + normalized;
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
