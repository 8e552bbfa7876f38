/*
 * Checks whether a backend host is usable, either by scanning a list of candidate hosts (full
 * check) or by probing only the currently configured base URL (quick check). Each check runs on
 * the RxJava io scheduler, and its result is delivered to the callback on the Android main thread.
 * The full path is checkHealthAsync, then checkDomains, then isDomainReachable and
 * isStartupApiHealthy for each candidate. The quick path is checkQuickAsync, then checkQuick,
 * which waits for the base URL and calls isStartupApiHealthy. Both paths share one OkHttpClient
 * and the RemoteConfigManager. Unhealthy results carry a reconnect URL from getReconnectUrl, which
 * falls back to a fixed address.
 */
package cn.zentetra.vod.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.config.EndpointUrls;

/**
 * 域名连通性检测工具类
 * 提供两种检测模式：
 * 1. 完整健康检测：多域名、Startup API、重连URL
 * 2. 快速检测：单一当前域名、Startup API、重连URL
 */
public class DomainHealthChecker {

    public static final String TAG = "DomainHealthChecker";
    /**
     * Applied separately to the connect, read and write phases of every request, so each phase may
     * take up to 10,000 ms.
     */
    public static final long TIMEOUT_MILLIS = 10 * 1000;
    public static final String BOOTSTRAP_PATH = "/platform/app/bootstrap?os=android";

    public OkHttpClient httpClient;
    public Context appContext;
    public RemoteConfigManager remoteConfig;

    /**
     * 健康检测结果类
     */
    public static class HealthCheckResult {
        /**
         * Healthy results set only workingDomain. Unhealthy results leave workingDomain null and
         * set reconnectUrl and errorMessage.
         */
        public boolean healthy;
        public String workingDomain;
        public String reconnectUrl;
        public String errorMessage;

        public HealthCheckResult(boolean healthy, String workingDomain, String reconnectUrl, String errorMessage) {
            this.healthy = healthy;
            this.workingDomain = workingDomain;
            this.reconnectUrl = reconnectUrl;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * 健康检测回调接口
     */
    public interface HealthCheckCallback {
        /**
         * Called once per check on the main thread, and skipped when the callback passed in is
         * null.
         */
        void onResult(HealthCheckResult result);
    }

    public DomainHealthChecker(Context context) {
        // The application context is kept because fetchReconnectUrl later resolves
        // RemoteConfigManager from it.
        this.appContext = context.getApplicationContext();
        this.remoteConfig = RemoteConfigManager.getInstance(context);
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * 执行完整域名健康检测
     * 多候选域名检测 + Startup API检查 + 重连URL获取
     * 
     * @param callback 检测结果回调
     */
    public void checkHealthAsync(HealthCheckCallback callback) {
        Log.i(TAG, "开始执行域名健康检查");
        // checkDomains catches its own exceptions, so the error branch only sees throws that
        // escape it, such as one from the getReconnectUrl call inside its catch block.
        io.reactivex.Observable.fromCallable(() -> checkDomains())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result -> deliverResult(callback, result),
                        error -> deliverError(callback, error)
                );
    }

    /**
     * 执行快速健康检测
     * 单一当前域名 + Startup API检查 + 重连URL获取
     * 
     * @param callback 检测结果回调
     */
    public void checkQuickAsync(HealthCheckCallback callback) {
        Log.i(TAG, "执行快速健康检查");
        io.reactivex.Observable.fromCallable(() -> checkQuick())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result -> deliverQuickResult(callback, result),
                        error -> deliverQuickError(callback, error)
                );
    }

    /**
     * 完整域名检测逻辑
     * 获取候选域名列表 -> 检测连通性 -> 检查Startup API -> 获取重连URL
     * 
     * @return 检测结果
     */
    private HealthCheckResult checkDomains() throws Exception {
        try {
            // 1. 获取候选域名列表
            String[] candidateUrls = remoteConfig.getCandidateUrls();

            // With no candidates, no host is probed and the result is unhealthy straight away.
            if (candidateUrls == null || candidateUrls.length == 0) {
                return new HealthCheckResult(false, null, getReconnectUrl(), "没有可用的域名配置");
            }

            // 2. 逐个检测候选域名
            for (String domain : candidateUrls) {
                Log.i(TAG, "检查域名: " + domain);

                // A candidate needs both a 2xx or 404 on the bare domain and a passing bootstrap
                // API. The first one that passes wins, so list order sets priority.
                if (isDomainReachable(domain)) {
                    if (isStartupApiHealthy(domain)) {
                        Log.i(TAG, "找到健康的域名: " + domain);
                        return new HealthCheckResult(true, domain, null, null);
                    } else {
                        Log.w(TAG, "Startup API检查失败: " + domain);
                    }
                } else {
                    Log.w(TAG, "域名连通性检查失败: " + domain);
                }
            }

            // 3. 所有域名都不可用，获取重连URL
            String reconnectUrl = getReconnectUrl();
            // Reached only after every candidate failed. E.g. with three failing hosts, each host
            // was probed, and the reconnect URL is fetched once here.
            return new HealthCheckResult(false, null, reconnectUrl, "所有域名都无法正常访问，需要更新配置");

        } catch (Exception e) {
            Log.e(TAG, "健康检查过程中发生异常", e);
            // getMessage can be null, in which case the text ends in "null".
            return new HealthCheckResult(false, null, getReconnectUrl(), "健康检查异常: " + e.getMessage());
        }
    }

    /**
     * 完整检测结果传递
     * 
     * @param callback 回调接口
     * @param result 检测结果
     */
    public static void deliverResult(HealthCheckCallback callback, HealthCheckResult result) throws Exception {
        // result is never null here, because RxJava's fromCallable routes a null return to the
        // error path instead.
        Log.i(TAG, "健康检查完成，结果: " + (result.healthy ? "健康" : "不健康"));
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * 完整检测错误处理
     * 
     * @param callback 回调接口
     * @param error 错误信息
     */
    private void deliverError(HealthCheckCallback callback, Throwable error) throws Exception {
        Log.e(TAG, "健康检查异常", error);
        if (callback != null) {
            // Wrapping the failure in an unhealthy result means callers handle a single callback
            // shape for both success and error.
            callback.onResult(new HealthCheckResult(false, null, getReconnectUrl(), "检查过程异常: " + error.getMessage()));
        }
    }

    // ==================== 快速检测 ====================

    /**
     * 快速检测逻辑
     * 单一域名 -> Startup API -> 重连URL
     * 
     * @return 检测结果
     */
    private HealthCheckResult checkQuick() throws Exception {
        try {
            // 1. 等待远程配置初始化
            if (!remoteConfig.hasBaseUrl()) {
                Log.i(TAG, "远程配置尚未初始化，等待配置完成...");
                // Polls up to 30 times at 100 ms intervals (about 3 seconds) on the io thread, and
                // stops early once a base URL appears.
                for (int i = 0; i < 30 && !remoteConfig.hasBaseUrl(); ++i) {
                    Thread.sleep(100);
                }

                // Checked again because the loop can also end by running out of attempts.
                if (!remoteConfig.hasBaseUrl()) {
                    return new HealthCheckResult(false, null, getReconnectUrl(), "远程配置初始化失败，无法获取域名");
                }
            }

            // 2. 获取当前配置的域名
            String baseUrl = remoteConfig.getBaseUrl();

            // Unlike the full check, the bare-domain reachability probe is skipped; the bootstrap
            // API alone decides the outcome.
            if (TextUtils.isEmpty(baseUrl)) {
                return new HealthCheckResult(false, null, getReconnectUrl(), "当前域名配置为空");
            }

            // 3. 检查 Startup API
            if (isStartupApiHealthy(baseUrl)) {
                return new HealthCheckResult(true, baseUrl, null, null);
            } else {
                return new HealthCheckResult(false, null, getReconnectUrl(), "当前服务不可用！");
            }

        } catch (Exception e) {
            Log.e(TAG, "快速健康检查异常", e);
            // An InterruptedException from the polling sleep also lands here and is reported as
            // unhealthy.
            return new HealthCheckResult(false, null, getReconnectUrl(), "快速检查异常: " + e.getMessage());
        }
    }

    /**
     * 快速检测结果传递
     * 
     * @param callback 回调接口
     * @param result 检测结果
     */
    public static void deliverQuickResult(HealthCheckCallback callback, HealthCheckResult result) throws Exception {
        Log.i(TAG, "快速健康检查完成: " + (result.healthy ? "健康" : "不健康"));
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * 快速检测错误处理
     * 
     * @param callback 回调接口
     * @param error 错误信息
     */
    private void deliverQuickError(HealthCheckCallback callback, Throwable error) throws Exception {
        Log.e(TAG, "快速健康检查异常", error);
        if (callback != null) {
            // Mirrors deliverError, using the quick-check message prefix.
            callback.onResult(new HealthCheckResult(false, null, getReconnectUrl(), "快速检查异常: " + error.getMessage()));
        }
    }

    /**
     * 检查域名基础连通性
     * 
     * @param baseUrl 基础域名
     * @return 是否可达
     */
    public final boolean isDomainReachable(String baseUrl) {
        // Any exception, including an invalid URL rejected by Request.Builder, makes the host
        // count as unreachable.
        try {
            Request request = new Request.Builder()
                    .url(baseUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (Android)")
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            // try-with-resources closes the response and releases the connection. OkHttp follows
            // redirects by default, so the final status is the one judged; a status such as 403 or
            // 500 counts as unreachable.
            try (Response response = httpClient.newCall(request).execute()) {
                // 成功响应或 404 都视为域名可达
                boolean reachable = response.isSuccessful() || response.code() == 404;
                Log.d(TAG, "域名连通性检查 " + baseUrl + ": " + (reachable ? "成功" : "失败") + " (状态码: " + response.code() + ")");
                return reachable;
            }

        } catch (Exception e) {
            Log.w(TAG, "域名连通性检查异常 " + baseUrl + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查Startup API健康状态
     * 
     * @param baseUrl 基础域名
     * @return API是否正常
     */
    public final boolean isStartupApiHealthy(String baseUrl) {
        try {
            // A baseUrl that already has "/api" in its path is not given a second one.
            String url = normalizeBaseUrl(baseUrl) + BOOTSTRAP_PATH;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Android)")
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                // The body is read only after a 2xx status.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Startup API HTTP请求失败: " + response.code());
                    return false;
                }

                String responseBody = response.body().string();
                if (TextUtils.isEmpty(responseBody)) {
                    Log.w(TAG, "Startup API响应内容为空");
                    return false;
                }

                // A body that is not JSON throws JSONException, which the outer catch turns into
                // false.
                JSONObject json = new JSONObject(responseBody);
                // A missing or non-numeric "code" yields -1. Only 200, 0 and 1 are accepted as
                // healthy.
                int code = json.optInt("code", -1);

                // 检查响应码是否异常
                if (code == 200 || code == 0 || code == 1) {
                    Log.d(TAG, "Startup API检查成功: " + url);
                    return true;
                } else {
                    Log.w(TAG, "Startup API返回异常状态码: " + code);
                    return false;
                }

            }

        } catch (Exception e) {
            Log.w(TAG, "Startup API检查异常 " + baseUrl + ": " + e.getMessage());
            return false;
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取重连URL
     * 尝试从备用配置中获取重连地址
     * 
     * @return 重连URL
     */
    public final String getReconnectUrl() {
        // Endpoints are tried in array order and the first non-empty reconnect URL wins, so a
        // fallback may follow one config fetch per endpoint.
        String[] encodedConfigUrls = EndpointUrls.getEncodedEndpoints();

        for (String encodedUrl : encodedConfigUrls) {
            try {
                String reconnectUrl = fetchReconnectUrl(encodedUrl);
                if (!TextUtils.isEmpty(reconnectUrl)) {
                    Log.i(TAG, "成功从配置获取重连URL: " + reconnectUrl);
                    return reconnectUrl;
                }
            } catch (Exception e) {
                Log.w(TAG, "从配置获取重连URL失败: " + e.getMessage());
            }
        }

        Log.w(TAG, "无法从任何配置源获取重连URL，返回默认下载地址");
        // This fixed value means getReconnectUrl never returns null or empty.
        return "https://www.download.example";
    }

    /**
     * 从配置URL中获取重连URL
     * 
     * @param base64ConfigUrl Base64编码的配置URL
     * @return 重连URL或null
     */
    public final String fetchReconnectUrl(String base64ConfigUrl) {
        try {
            RemoteConfigManager tempConfig = RemoteConfigManager.getInstance(appContext);
            // The reconnect URL is read only when fetchConfigSync reports success. A failure, an
            // empty value or an exception yields null, which getReconnectUrl treats as a miss.
            boolean success = tempConfig.fetchConfigSync(base64ConfigUrl);
            if (success) {
                String reconnectUrl = tempConfig.getReconnectUrl();
                if (!TextUtils.isEmpty(reconnectUrl)) {
                    return reconnectUrl;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "从base64配置获取重连URL异常", e);
        }
        return null;
    }

    /**
     * 标准化基础URL
     * 去掉末尾的斜杠，并在缺少时追加/api路径
     * 
     * @param baseUrl 基础URL
     * @return 标准化后的URL
     */
    private String normalizeBaseUrl(String baseUrl) {
        // A null input becomes "", which ends up as just "/api".
        String normalized = baseUrl == null ? "" : baseUrl.trim();

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        if (!normalized.replaceFirst("^[^:/]+://[^/]*", "").contains("/api")) {
            normalized = normalized + "/api";
        }

        return normalized;
    }
}
