/*
 * Resolves the API base URL from a remote config document fetched over HTTP, keeping it in memory
 * and in Hawk storage. The singleton loads any stored URLs when it is built. getBaseUrl returns
 * the in-memory value, then the stored one, and otherwise, off the main thread only, walks the
 * config URLs from EndpointUrls with blocking fetches. Each fetched body goes through applyConfig,
 * which may first AES-GCM-decrypt it and then accepts JSON, a bare URL, key=value lines or a loose
 * quoted-key scan. The fields baseUrl, backupUrl, reconnectUrl, ready and lastError are shared by
 * the sync and async paths, and failures become a readable lastError that ends up in the thrown
 * exception message.
 */
package cn.zentetra.vod.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.config.EndpointUrls;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 远程配置管理器
 */
public class RemoteConfigManager {
    public static final String TAG = "RemoteConfigManager";
    public static final String KEY_BASE_URL = "remote_base_url";
    public static final String KEY_BACKUP_URL = "remote_backup_url";
    public static final String KEY_RECONNECT_URL = "remote_reconnect_url";
    public static final String KEY_LAST_UPDATE = "remote_config_last_update";
    public static final String KEY_CONFIG_HASH = "remote_config_hash";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours; isCacheExpired compares the age of
     * KEY_LAST_UPDATE against this.
     */
    public static final long CACHE_TTL_MS = 6 * 60 * 60 * 1000L;
    public static final long TIMEOUT_MS = 30000L;

    /**
     * Created lazily by getInstance under the class lock, so there is one instance per process.
     */
    public static RemoteConfigManager instance;
    public Context appContext;
    public String baseUrl;
    public String backupUrl;
    public String reconnectUrl;
    /**
     * Set true when a stored base URL is loaded or a fetch applies, and cleared by clearCache;
     * volatile so a write from a background fetch is visible to other threads.
     */
    public volatile boolean ready = false;
    /**
     * Guards the slow path of getBaseUrl so only one thread at a time reads storage or runs the
     * blocking fetches.
     */
    public final Object lock = new Object();
    public OkHttpClient httpClient;
    /**
     * Holds the latest failure as "request_url: ...; reason: ..." from recordError; a successful
     * apply clears it, and buildErrorMessage embeds it.
     */
    public volatile String lastError;

    private RemoteConfigManager(Context context) {
        // The application context is kept, so the singleton never holds on to the Context that was
        // passed in.
        appContext = context.getApplicationContext();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        // Loading here makes a previously stored URL usable right away, before any network call.
        loadCache();
    }

    /**
     * synchronized so concurrent first calls build one instance; the context argument is ignored
     * once the instance exists.
     */
    public static synchronized RemoteConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfigManager(context);
        }
        return instance;
    }

    public final io.reactivex.Observable<Boolean> fetchConfigAsync(String configUrlBase64) {
        // fromCallable defers the fetch until subscription, and the caller's subscribeOn picks the
        // thread (scheduleFetch uses the io scheduler).
        return io.reactivex.Observable.fromCallable(() -> fetchConfig(configUrlBase64));
    }

    /**
     * Same steps as fetchConfigSync, but it does not set ready itself; onFetchResult does that on
     * the main thread.
     */
    private Boolean fetchConfig(String configUrlBase64) throws Exception {
        // Declared outside the try so the catch block can report the decoded URL when the failure
        // happened after decoding.
        String configUrlString = null;
        try {
            configUrlString = decodeBase64Url(configUrlBase64);
            if (TextUtils.isEmpty(configUrlString)) {
                Log.e(TAG, "Failed to decode base64 config url");
                recordError(configUrlBase64, null, "decoded config url is empty");
                return false;
            }

            Request request = new Request.Builder()
                    .url(configUrlString)
                    .addHeader("User-Agent", "Mozilla/5.0 (Android)")
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            // try-with-resources closes the response on every return path, which releases the
            // connection.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "HTTP request failed: " + response.code());
                    recordError(configUrlBase64, configUrlString, "HTTP " + response.code() + " " + response.message());
                    return false;
                }

                // string() reads the whole body as text; a read failure falls to the outer catch
                // and is recorded there.
                String responseBody = response.body().string();
                if (TextUtils.isEmpty(responseBody)) {
                    Log.e(TAG, "Config content is empty");
                    recordError(configUrlBase64, configUrlString, "config content is empty");
                    return false;
                }

                // applied is also true when the body is unchanged since the last apply.
                boolean applied = applyConfig(responseBody);
                if (applied) {
                    clearLastError();
                } else {
                    recordError(configUrlBase64, configUrlString, "config content parse or validation failed");
                }
                return applied;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch remote config", e);
            recordError(configUrlBase64, configUrlString, describeException(e));
            return false;
        }
    }


    /**
     * Order matters: extract, validate, then compare hashes. A body identical to the last applied
     * one only refreshes KEY_LAST_UPDATE and returns true without touching the stored URLs, while
     * a new body updates memory first and then persists URL, timestamp and hash.
     */
    public final boolean applyConfig(String configContent) {
        try {
            configContent = configContent.trim();

            String newBaseUrl = extractBaseUrl(configContent);
            if (TextUtils.isEmpty(newBaseUrl)) {
                Log.e(TAG, "解析配置内容失败");
                return false;
            }

            if (!isValidUrl(newBaseUrl)) {
                Log.e(TAG, "无效的URL格式: " + newBaseUrl);
                return false;
            }

            String newHash = hashContent(configContent);
            String oldHash = Hawk.get(KEY_CONFIG_HASH, "");
            // Refreshing the timestamp on an unchanged body restarts the six-hour TTL, so
            // scheduleFetch will skip fetching for another TTL period.
            if (newHash.equals(oldHash)) {
                Hawk.put(KEY_LAST_UPDATE, System.currentTimeMillis());
                return true;
            }

            baseUrl = newBaseUrl;
            Hawk.put(KEY_BASE_URL, newBaseUrl);
            Hawk.put(KEY_LAST_UPDATE, System.currentTimeMillis());
            Hawk.put(KEY_CONFIG_HASH, newHash);

            // backupUrl and reconnectUrl are set as side effects of parseJsonBaseUrl during
            // extraction; empty values are not written, so earlier stored values survive a config
            // that lacks them.
            if (!TextUtils.isEmpty(backupUrl)) {
                Hawk.put(KEY_BACKUP_URL, backupUrl);
            }
            if (!TextUtils.isEmpty(reconnectUrl)) {
                Hawk.put(KEY_RECONNECT_URL, reconnectUrl);
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "解析保存配置失败", e);
            return false;
        }
    }

    /**
     * Formats are tried in a fixed order: decryption, a brace-delimited JSON object, a bare
     * http(s) URL, key=value lines, then a scan for quoted keys. It returns null when none yields
     * a valid URL or when anything throws.
     */
    public final String extractBaseUrl(String content) {
        try {
            // decryptConfig returns null for anything that is not long enough valid base64 that
            // also passes GCM, so plain-text bodies fall through unchanged.
            String decrypted = decryptConfig(content);
            if (decrypted != null) {
                content = decrypted;
                Log.i(TAG, "成功解密配置内容");
            }

            // Only the outer braces are checked; if parseJsonBaseUrl then fails it returns null,
            // and no other format is tried for that content.
            if (content.trim().startsWith("{") && content.trim().endsWith("}")) {
                return parseJsonBaseUrl(content);
            }

            if (isValidUrl(content)) {
                return content;
            }

            String[] lines = content.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("BASE_URL=") || line.startsWith("base_url=") || line.startsWith("main_domain=")) {
                    // Taking the text after the first '=' keeps any later '=' that belongs to the
                    // URL's own query string.
                    String urlPart = line.substring(line.indexOf("=") + 1).trim();
                    if (isValidUrl(urlPart)) {
                        return urlPart;
                    }
                }
            }

            // Reached for content that has quoted keys but is not wrapped in braces, for example
            // JSON embedded in other text.
            if (content.contains("\"base_url\"") || content.contains("\"BASE_URL\"") || content.contains("\"main_domain\"")) {
                return extractBaseUrlFromText(content);
            }

        } catch (Exception e) {
            Log.e(TAG, "解析配置内容异常", e);
        }

        return null;
    }

    /**
     * main_domain wins over base_url. backup_domain and reconnect_url are copied into fields even
     * when the main URL turns out invalid. A ts value is compared as Unix seconds, and an older
     * one only logs a warning; it does not reject the config.
     */
    public final String parseJsonBaseUrl(String jsonContent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);

            String foundUrl = null;

            // If main_domain is present but not a valid URL, base_url is never consulted and the
            // result is null.
            if (jsonObject.has("main_domain")) {
                foundUrl = jsonObject.getString("main_domain");
            } else if (jsonObject.has("base_url")) {
                foundUrl = jsonObject.getString("base_url");
            }

            if (jsonObject.has("backup_domain")) {
                backupUrl = jsonObject.getString("backup_domain");
            }

            if (jsonObject.has("reconnect_url")) {
                reconnectUrl = jsonObject.getString("reconnect_url");
            }

            if (jsonObject.has("ts")) {
                long timestamp = jsonObject.getLong("ts");
                long currentTime = System.currentTimeMillis() / 1000;
                if (timestamp < currentTime) {
                    Log.w(TAG, "配置已过期，时间戳: " + timestamp + ", 当前时间: " + currentTime);
                }
            }

            return isValidUrl(foundUrl) ? foundUrl : null;

        } catch (Exception e) {
            Log.e(TAG, "解析JSON配置失败", e);
            return null;
        }
    }
    public final String extractBaseUrlFromText(String content) {
        try {
            String[] parts = content.split("\"main_domain\":");

            if (parts.length > 1) {
                String urlPart = parts[1].trim();
                if (urlPart.startsWith("\"")) {
                    // Searching from index 1 skips the opening quote, so endQuote is the closing
                    // one; a value with no closing quote gives -1 and is skipped.
                    int endQuote = urlPart.indexOf("\"", 1);
                    if (endQuote > 0) {
                        String foundUrl = urlPart.substring(1, endQuote);
                        if (isValidUrl(foundUrl)) {
                            return foundUrl;
                        }
                    }
                }
            }

            parts = content.split("\"base_url\":");

            if (parts.length > 1) {
                String urlPart = parts[1].trim();
                if (urlPart.startsWith("\"")) {
                    int endQuote = urlPart.indexOf("\"", 1);
                    if (endQuote > 0) {
                        String foundUrl = urlPart.substring(1, endQuote);
                        if (isValidUrl(foundUrl)) {
                            return foundUrl;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "简单JSON解析失败", e);
        }

        return null;
    }

    public final boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        url = url.trim();
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * The hash is String.hashCode as decimal text and is only compared for equality with
     * KEY_CONFIG_HASH. The timestamp fallback would not match any stored hash, so the body would
     * be treated as new.
     */
    public final String hashContent(String content) {
        try {
            return String.valueOf(content.hashCode());
        } catch (Exception e) {
            return String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * Base first, then backup if it differs, so the array has zero, one or two entries.
     */
    public String[] getCandidateUrls() {
        List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(baseUrl)) {
            urls.add(baseUrl);
        }
        if (!TextUtils.isEmpty(backupUrl) && !backupUrl.equals(baseUrl)) {
            urls.add(backupUrl);
        }
        return urls.toArray(new String[0]);
    }

    /**
     * Falls through to getBaseUrl, which may block on network fetches or throw when no URL can be
     * obtained.
     */
    public String getFallbackUrl() {
        if (!TextUtils.isEmpty(backupUrl)) {
            return backupUrl;
        }
        return getBaseUrl();
    }

    /**
     * Double-checked lookup: an unlocked fast read, then under the lock a recheck, the Hawk cache,
     * and finally the remote fetches. It returns a non-empty URL or throws RuntimeException.
     */
    public String getBaseUrl() {
        if (!TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        synchronized (lock) {
            if (!TextUtils.isEmpty(baseUrl)) {
                return baseUrl;
            }
            try {
                String cached = Hawk.get(KEY_BASE_URL, null);
                if (!TextUtils.isEmpty(cached)) {
                    baseUrl = cached;
                    return baseUrl;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read cached remote config", e);
            }

            // Android forbids network calls on the main thread, so there only an error is
            // recorded, and the check below then throws.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                lastError = "config not ready on main thread; candidate_urls: " + describeCandidateUrls();
            } else {
                tryAllUrls();
            }
            if (TextUtils.isEmpty(baseUrl)) {
                // The message carries lastError from whichever step failed last, or the candidate
                // list when nothing was recorded.
                throw new RuntimeException(buildErrorMessage());
            }
            return baseUrl;
        }
    }

    /**
     * Each config URL is shown decoded, or as "base64=" plus the raw text when it cannot be
     * decoded; List.toString formats the result as "[a, b]".
     */
    public final String describeCandidateUrls() {
        String[] urls = EndpointUrls.getConfigUrls();
        List<String> described = new ArrayList<>();
        for (String url : urls) {
            String decoded = decodeBase64Url(url);
            if (TextUtils.isEmpty(decoded)) {
                decoded = "base64=" + url;
            }
            described.add(decoded);
        }
        return described.toString();
    }

    public String getLastError() {
        return lastError;
    }

    public String getReconnectUrl() {
        return reconnectUrl;
    }

    public boolean hasBaseUrl() {
        return !TextUtils.isEmpty(baseUrl);
    }

    /**
     * Removes all five Hawk keys before nulling the fields, so a storage failure leaves the
     * in-memory values intact; lastError is not cleared.
     */
    public void clearCache() {
        try {
            Hawk.delete(KEY_BASE_URL);
            Hawk.delete(KEY_BACKUP_URL);
            Hawk.delete(KEY_RECONNECT_URL);
            Hawk.delete(KEY_LAST_UPDATE);
            Hawk.delete(KEY_CONFIG_HASH);
            baseUrl = null;
            backupUrl = null;
            reconnectUrl = null;
            ready = false;
        } catch (Exception e) {
            Log.e(TAG, "清除缓存失败", e);
        }
    }

    /**
     * A recorded lastError takes priority; otherwise the candidate URLs are listed so the message
     * still names what was tried.
     */
    public final String buildErrorMessage() {
        StringBuilder message = new StringBuilder("Failed to get API config");
        if (!TextUtils.isEmpty(lastError)) {
            message.append("; ").append(lastError);
        } else {
            message.append("; no cache and no successful remote config result");
            message.append("; candidate_urls: ").append(describeCandidateUrls());
        }
        message.append("; please check network connection and restart the app");
        return message.toString();
    }

    /**
     * Tries the URLs in array order and stops at the first success. Each failure overwrites
     * lastError, so after all of them fail it describes the last URL.
     */
    public final void tryAllUrls() {
        String[] urls = EndpointUrls.getConfigUrls();
        if (urls == null || urls.length == 0) {
            lastError = "no config urls configured";
            return;
        }

        for (String url : urls) {
            if (fetchConfigSync(url)) {
                return;
            }
        }
    }

    public void refreshConfig(String configUrlBase64) {
        // Zero makes isCacheExpired true (now minus 0 is far over six hours), so scheduleFetch
        // fetches even when a base URL is already set.
        Hawk.put(KEY_LAST_UPDATE, 0L);
        scheduleFetch(configUrlBase64);
    }

    /**
     * Blocks the calling thread; unlike fetchConfig, it sets ready directly on success because no
     * subscriber runs afterwards.
     */
    public boolean fetchConfigSync(String configUrlBase64) {
        String configUrlString = null;
        try {
            configUrlString = decodeBase64Url(configUrlBase64);
            if (TextUtils.isEmpty(configUrlString)) {
                recordError(configUrlBase64, null, "decoded config url is empty");
                return false;
            }

            Request request = new Request.Builder()
                    .url(configUrlString)
                    .addHeader("User-Agent", "Mozilla/5.0 (Android)")
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    recordError(configUrlBase64, configUrlString, "HTTP " + response.code() + " " + response.message());
                    return false;
                }

                String responseBody = response.body().string();
                if (TextUtils.isEmpty(responseBody)) {
                    recordError(configUrlBase64, configUrlString, "config content is empty");
                    return false;
                }

                boolean applied = applyConfig(responseBody);
                if (applied) {
                    ready = true;
                    clearLastError();
                } else {
                    recordError(configUrlBase64, configUrlString, "config content parse or validation failed");
                }
                return applied;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch remote config synchronously", e);
            recordError(configUrlBase64, configUrlString, describeException(e));
            return false;
        }
    }

    public void scheduleFetch(String configUrlBase64) {
        // Skips fetching only when a URL is already known and the last update is within the TTL.
        if (!TextUtils.isEmpty(baseUrl) && !isCacheExpired()) {
            return;
        }
        // The fetch runs on the io scheduler and results are delivered on the main thread; the
        // returned Disposable is not kept.
        fetchConfigAsync(configUrlBase64)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ok -> onFetchResult(ok),
                        RemoteConfigManager::onFetchError
                );
    }

    /**
     * A false result leaves ready as it was; the failure is already in lastError.
     */
    private void onFetchResult(Boolean ok) throws Exception {
        if (ok) {
            ready = true;
        }
    }

    public static void onFetchError(Throwable throwable) throws Exception {
        Log.e(TAG, "获取远程配置异常", throwable);
    }

    /**
     * A storage read failure counts as expired, so a fetch will be attempted. A missing timestamp
     * reads as 0, which is always far past the TTL.
     */
    public final boolean isCacheExpired() {
        try {
            long lastUpdate = Hawk.get(KEY_LAST_UPDATE, 0L);
            return System.currentTimeMillis() - lastUpdate > CACHE_TTL_MS;
        } catch (Exception e) {
            Log.e(TAG, "检查更新时间失败", e);
            return true;
        }
    }

    public final void clearLastError() {
        lastError = null;
    }

    /**
     * Prefers the decoded URL, then the raw base64 tagged with "base64=", then "unknown", followed
     * by "; reason: " and the reason.
     */
    public final void recordError(String rawUrl, String resolvedUrl, String reason) {
        StringBuilder message = new StringBuilder();
        message.append("request_url: ");
        if (!TextUtils.isEmpty(resolvedUrl)) {
            message.append(resolvedUrl);
        } else if (!TextUtils.isEmpty(rawUrl)) {
            message.append("base64=").append(rawUrl);
        } else {
            message.append("unknown");
        }
        message.append("; reason: ").append(reason);
        lastError = message.toString();
        Log.e(TAG, "Remote config fetch failed: " + lastError);
    }

    /**
     * Uses the cause's message when the exception has none. Example: an exception whose message is
     * m becomes its simple class name, then ": m"; with no message at all, only the class name is
     * returned.
     */
    public final String describeException(Throwable throwable) {
        if (throwable == null) {
            return "unknown exception";
        }
        String message = throwable.getMessage();
        if (TextUtils.isEmpty(message) && throwable.getCause() != null) {
            message = throwable.getCause().getMessage();
        }
        if (TextUtils.isEmpty(message)) {
            return throwable.getClass().getSimpleName();
        }
        return throwable.getClass().getSimpleName() + ": " + message;
    }

    /**
     * Base64.DEFAULT decoding of the whole string; invalid input is caught and gives null, and the
     * decoded bytes are read as UTF-8.
     */
    public final String decodeBase64Url(String configUrlBase64) {
        try {
            if (TextUtils.isEmpty(configUrlBase64)) {
                return null;
            }
            byte[] decoded = android.util.Base64.decode(configUrlBase64, android.util.Base64.DEFAULT);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "base64解码失败", e);
            return null;
        }
    }

    /**
     * Only a non-empty stored base URL sets ready; backup and reconnect URLs are read either way
     * and may be null.
     */
    public final void loadCache() {
        try {
            String cached = Hawk.get(KEY_BASE_URL, null);
            if (!TextUtils.isEmpty(cached)) {
                baseUrl = cached;
                ready = true;
            }
            backupUrl = Hawk.get(KEY_BACKUP_URL, null);
            reconnectUrl = Hawk.get(KEY_RECONNECT_URL, null);
        } catch (Exception e) {
            Log.e(TAG, "加载缓存配置失败", e);
        }
    }

    /**
     * 数据布局：key(32) | iv(12) | tag(16) | 密文
     */
    public final String decryptConfig(String encryptedContent) {
        // Any failure returns null, including bad base64, short input and a failed tag check,
        // which lets extractBaseUrl treat the content as plain text.
        try {
            if (encryptedContent == null || encryptedContent.trim().isEmpty()) {
                return null;
            }

            String cleanedContent = encryptedContent.trim();
            byte[] encryptedBytes;

            try {
                encryptedBytes = android.util.Base64.decode(cleanedContent, android.util.Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }

            // 32 + 12 + 16 + 1 = 61 bytes is the minimum, so at least one ciphertext byte remains
            // after the three fixed fields.
            if (encryptedBytes.length < 32 + 12 + 16 + 1) {
                return null;
            }

            int offset = 0;
            byte[] key = new byte[32];
            System.arraycopy(encryptedBytes, offset, key, 0, key.length);
            offset += key.length;

            byte[] iv = new byte[12];
            System.arraycopy(encryptedBytes, offset, iv, 0, iv.length);
            offset += iv.length;

            byte[] tag = new byte[16];
            System.arraycopy(encryptedBytes, offset, tag, 0, tag.length);
            offset += tag.length;

            byte[] ciphertext = new byte[encryptedBytes.length - offset];
            System.arraycopy(encryptedBytes, offset, ciphertext, 0, ciphertext.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // 128 bits matches the 16-byte tag read above.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // Java's GCM cipher expects the tag after the ciphertext, so the tag stored before the
            // ciphertext is moved to the end before doFinal.
            byte[] ctAndTag = new byte[ciphertext.length + tag.length];
            System.arraycopy(ciphertext, 0, ctAndTag, 0, ciphertext.length);
            System.arraycopy(tag, 0, ctAndTag, ciphertext.length, tag.length);

            // doFinal checks the tag; a mismatch throws AEADBadTagException, which the catch below
            // turns into null.
            byte[] decrypted = cipher.doFinal(ctAndTag);

            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (Exception e) {
            return null;
        }
    }
}
