/*
 * Turns an episode's raw play address into a playable URL and reports progress, success and errors
 * to a ParseListener, always by posting to the main thread. parsePlayUrl checks its arguments, may
 * answer from VodCacheManager, then chooses request flags and hands off to resolveByBackend.
 * resolveByBackend runs on its own thread and repeats executeBackendResolveOnce with growing
 * pauses while the error text matches isRetryableResolveError. A successful result can carry a
 * quality list, serialized into a header and optionally cached. Every in-flight OkHttp call is
 * kept in the shared activeCalls list, guarded by locking on the list itself, so
 * cancelAllParseTasks can abort them; containsImageSequence is a separate blocking probe of an HLS
 * playlist.
 */
package cn.zentetra.vod.jiexi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.api.ApiConfig;
import app.session.UserSession;
import app.session.VodCacheManager;

import cn.zentetra.av.play.PlayableUrlUtils;
import cn.zentetra.vod.bean.PlayFromBean;
import cn.zentetra.vod.bean.VodBean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 增强版解析工具类，提供状态管理和错误处理
 */
public class EnhancedParser {
    private static final String TAG = "EnhancedParser";
    /**
     * These three 20-second limits apply to the shared client built in the static block, and so to
     * every backend resolve request.
     */
    private static final int WRITE_TIMEOUT = 20; // 秒
    private static final int READ_TIMEOUT = 20; // 秒
    private static final int CONNECT_TIMEOUT = 20; // 秒
    private static final int MAX_PARALLEL_TASKS = 3; // 最大并行解析任务数
    /**
     * The retry loop runs attempt 0 through 4, so there are at most five requests in total.
     */
    private static final int BACKEND_RESOLVE_MAX_RETRIES = 4; // 后端解析重试次数（首次 + 4 次重试）
    /**
     * The pause before attempt n is n times this base, so the waits are 1 s, 2 s, 3 s and 4 s: at
     * most 10 s of sleeping on top of the request timeouts.
     */
    private static final long BACKEND_RESOLVE_RETRY_BASE_MS = 1000L; // 重试退避基准时间
    /**
     * Relative path, turned into a full address by ApiConfig.resolveUrl on every request.
     */
    private static final String PLAY_RESOLVE_ENDPOINT = "/content/play/resolve";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /** 携带画质信息的请求头名 */
    public static final String HEADER_IQTV_QUALITIES = "X-IQTV-Qualities";
    
    // 解析状态常量
    public static final int PARSE_STATE_IDLE = 0;
    /**
     * States passed to onStateChanged: CHECKING during the cache lookup, PARSING during backend or
     * WebView work, COMPLETED just before a success callback, and ERROR in the same posted task as
     * onError.
     */
    public static final int PARSE_STATE_CHECKING = 1;
    public static final int PARSE_STATE_PARSING = 2;
    public static final int PARSE_STATE_COMPLETED = 3;
    public static final int PARSE_STATE_ERROR = 4;
    
    /**
     * A single client serves the backend resolve and the plain API request; containsImageSequence
     * derives a copy from it with shorter timeouts.
     */
    private static OkHttpClient client;
    /**
     * Handler bound to the main looper; every listener callback goes through it, so listeners run
     * on the UI thread even when the work happens on a worker thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registry of calls in flight. Every access locks on the list. Entries leave it in a finally
     * block or an OkHttp callback, or all at once in cancelAllParseTasks.
     */
    private static List<Call> activeCalls = new ArrayList<>();
    
    static {
        // Built once, when the class loads.
        client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }
    
    /**
     * 解析回调接口
     */
    public interface ParseListener {
        void onStateChanged(int state, String message);
        void onSuccess(String realUrl, Map<String, String> headers);

        /**
         * The default three-argument form drops playType and forwards to the two-argument form.
         * reportSuccess always calls this form, so a listener that overrides only the two-argument
         * method still receives results.
         */
        default void onSuccess(String realUrl, Map<String, String> headers, String playType) {
            onSuccess(realUrl, headers);
        }

        /**
         * Always preceded, in the same posted task, by onStateChanged(PARSE_STATE_ERROR) carrying
         * the same text.
         */
        void onError(String error);
    }
    
    /**
     * 解析播放地址（主入口）
     */
    public static void parsePlayUrl(VodBean vodBean,
                                   PlayFromBean playFrom,
                                   int urlIndex,
                                   int playFromIndex,
                                   String playSessionId,
                                   ParseListener listener) {
        // Convenience overload: it may read the cache (bypassCache false) and writes a successful
        // backend result back to it (cacheResult true).
        parsePlayUrl(vodBean, playFrom, urlIndex, playFromIndex, playSessionId, false, true, listener);
    }

    /**
     * 解析播放地址（主入口，公开方法，支持直接调用）
     */
    public static void parsePlayUrl(VodBean vodBean,
                                   PlayFromBean playFrom,
                                   int urlIndex,
                                   int playFromIndex,
                                   String playSessionId,
                                   boolean bypassCache,
                                   boolean cacheResult,
                                   ParseListener listener) {
        // With a null listener there is nowhere to report, so the method returns silently.
        // Otherwise bad input gets a single error callback.
        if (vodBean == null || playFrom == null || playFrom.getUrlList() == null
                || urlIndex >= playFrom.getUrlList().size() || listener == null) {
            if (listener != null) {
                reportError(listener, "无效的解析参数");
            }
            return;
        }

        // The try covers only the synchronous steps. Failures on the worker thread are reported by
        // resolveByBackend itself.
        try {
            // 1. 先检查缓存
            notifyStateChange(listener, PARSE_STATE_CHECKING, "正在检查缓存...");
            String rawPlayUrl = playFrom.getUrlList().get(urlIndex).getUrl();
            // True only when the parser has a non-empty API and its mode is not "auto".
            boolean forceConfiguredLineParse = shouldForceParseWithConfiguredLine(playFrom);
            // The cache is skipped when the caller bypasses it, when a configured line forces
            // parsing, or when the raw address is already direct media or HLS. Otherwise the
            // lookup key is vod id, play-from index and url index.
            VodCacheManager.ParseResult cachedResult = bypassCache || forceConfiguredLineParse || isDirectPlayableUrl(rawPlayUrl)
                    ? null
                    : VodCacheManager.getInstance().getParseResult(
                    vodBean.getVodId(), playFromIndex, urlIndex);
            // auto 策略下缓存缺少多画质信息时跳过缓存
            if (cachedResult != null && shouldPreferBackendParse(playFrom)) {
                java.util.Map<String, String> cachedHeaders = cachedResult.getHeaders();
                if (cachedHeaders == null || !cachedHeaders.containsKey(HEADER_IQTV_QUALITIES)) {
                    Log.d(TAG, "缓存缺少多画质信息，跳过缓存重新解析");
                    cachedResult = null;
                }
            }
            // COMPLETED and then success are posted to the same handler, so the listener sees the
            // state change before the URL.
            if (cachedResult != null) {
                Log.d(TAG, "缓存命中，直接使用缓存的播放地址");
                notifyStateChange(listener, PARSE_STATE_COMPLETED, "缓存解析完成");
                reportSuccess(listener, cachedResult.getPlayUrl(), cachedResult.getHeaders(), cachedResult.getPlayType());
                return;
            }

            // The branch order decides the flags. A forced configured line sends forceParse with
            // the parser API. Auto mode sends preferParse and fallbackToDirect with the API, if
            // any. A direct address sends the same two flags with no API. Anything else sends all
            // flags false. For example, mode "auto" with API "x" fails the forced test and takes
            // the auto branch.
            if (forceConfiguredLineParse) {
                Log.d(TAG, "检测到已配置解析线路，强制走解析: " + rawPlayUrl);
                // getParser() is non-null here because shouldForceParseWithConfiguredLine required
                // it.
                resolveByBackend(vodBean, playFromIndex, urlIndex, rawPlayUrl, playSessionId, cacheResult, true, false, false,
                        playFrom.getParser().getApi(), listener);
                return;
            }

            if (shouldPreferBackendParse(playFrom)) {
                Log.d(TAG, "检测到自动解析策略，优先请求后端解析: " + rawPlayUrl);
                resolveByBackend(vodBean, playFromIndex, urlIndex, rawPlayUrl, playSessionId, cacheResult, false, true, true,
                        playFrom.getParser() != null ? playFrom.getParser().getApi() : null, listener);
                return;
            }

            if (isDirectPlayableUrl(rawPlayUrl)) {
                Log.d(TAG, "直链优先请求后端匹配解析线路: " + rawPlayUrl);
                resolveByBackend(vodBean, playFromIndex, urlIndex, rawPlayUrl, playSessionId, cacheResult, false, true, true,
                        null, listener);
                return;
            }

            // 3. 非直链地址再请求后端解析
            resolveByBackend(vodBean, playFromIndex, urlIndex, rawPlayUrl, playSessionId, cacheResult, false, false, false, null, listener);
            
        } catch (Exception e) {
            // Only exceptions thrown before the hand-off to the worker thread reach this handler.
            Log.e(TAG, "解析过程中发生异常: " + e.getMessage(), e);
            reportError(listener, "解析异常: " + e.getMessage());
        }
    }
    
    /**
     * 后端单次解析结果
     */
    public static final class BackendResolveResult {
        /**
         * success starts false, so any early return from executeBackendResolveOnce is a failure
         * carrying errorMsg; playType defaults to "auto".
         */
        boolean success;
        String playUrl;
        Map<String, String> headers;
        String playType = "auto";
        List<ResolvePlayQuality> qualities;
        String errorMsg = "后端解析失败";

        private BackendResolveResult() {}
    }

    /**
     * 后端解析响应
     */
    public static final class ResolvePlayResponse {
        /**
         * Two response shapes are accepted: a wrapped one with a data object, or a flat one with
         * url, headers, qualities and playType at the top level.
         */
        @SerializedName("code")
        int code;
        @SerializedName("msg")
        String msg;
        @SerializedName("data")
        ResolvePlayData data;
        @SerializedName("url")
        String url;
        @SerializedName("headers")
        Map<String, String> headers;
        @SerializedName("qualities")
        List<ResolvePlayQuality> qualities;
        @SerializedName("playType")
        String playType;

        private ResolvePlayResponse() {}

        public ResolvePlayData toData() {
            // A flat response with neither a url nor any quality yields null, which the caller
            // treats as failure. Qualities without a url still produce data, which then fails the
            // empty-url check.
            if (TextUtils.isEmpty(url) && (qualities == null || qualities.isEmpty())) {
                return null;
            }
            ResolvePlayData data = new ResolvePlayData();
            data.url = url;
            data.headers = headers;
            data.qualities = qualities;
            data.playType = playType;
            return data;
        }
    }

    /**
     * 后端解析数据体
     */
    public static final class ResolvePlayData {
        @SerializedName("url")
        String url;
        @SerializedName("headers")
        Map<String, String> headers;
        @SerializedName("playType")
        String playType;
        @SerializedName("resolver")
        String resolver;
        @SerializedName("sourceTag")
        String sourceTag;
        @SerializedName("qualities")
        List<ResolvePlayQuality> qualities;

        private ResolvePlayData() {}
    }

    /**
     * 后端解析画质项
     */
    public static final class ResolvePlayQuality {
        /**
         * Public fields, because the list is serialized back to JSON into the quality header that
         * reaches the player and the cache.
         */
        @SerializedName("quality")
        public String quality;
        @SerializedName("qualityName")
        public String qualityName;
        @SerializedName("url")
        public String url;
        @SerializedName("sort")
        public int sort;
        @SerializedName("playType")
        public String playType;
        @SerializedName("needVip")
        public boolean needVip;
        @SerializedName("needLogin")
        public boolean needLogin;
        @SerializedName("vipBadge")
        public String vipBadge;
        @SerializedName("vipAllowedMemberGroupIds")
        public List<Integer> vipAllowedMemberGroupIds;
        @SerializedName("vipDisplayMemberGroupIds")
        public List<Integer> vipDisplayMemberGroupIds;
        @SerializedName("isPayPerView")
        public boolean isPayPerView;
        @SerializedName("pointsPlay")
        public int pointsPlay;
        @SerializedName("subtitles")
        public List<VodBean.GoMovieSubtitle> subtitles;
    }

    /**
     * 后端解析请求体
     */
    public static final class ResolvePlayRequest {
        /**
         * Gson writes these fields under the annotated names as the JSON body of the resolve POST.
         */
        @SerializedName("playUrl")
        final String playUrl;
        @SerializedName("playSessionId")
        final String playSessionId;
        @SerializedName("forceParse")
        final boolean forceParse;
        @SerializedName("preferParse")
        final boolean preferParse;
        @SerializedName("fallbackToDirect")
        final boolean fallbackToDirect;
        @SerializedName("parseApi")
        final String parseApi;

        public ResolvePlayRequest(String playUrl, String playSessionId, boolean forceParse, boolean preferParse, boolean fallbackToDirect, String parseApi) {
            this.playUrl = playUrl;
            this.playSessionId = playSessionId;
            this.forceParse = forceParse;
            this.preferParse = preferParse;
            this.fallbackToDirect = fallbackToDirect;
            this.parseApi = parseApi;
        }
    }

    /**
     * 取消所有解析任务
     */
    public static void cancelAllParseTasks() {
        // Under the lock, each call not yet cancelled is cancelled and the list is emptied. A
        // worker blocked in execute then fails, marks its thread interrupted and ends its retry
        // loop without any callback. Its later removal simply finds nothing.
        synchronized (activeCalls) {
            for (Call call : activeCalls) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
            activeCalls.clear();
        }
        Log.d(TAG, "已取消所有解析任务");
    }
    
    /**
     * 提供一个静态方法供外部调用，用于检测m3u8是否为图片序列
     * @param m3u8Url m3u8地址
     * @return 是否是图片序列
     */
    public static boolean containsImageSequence(String m3u8Url) {
        // Only HLS addresses are probed; anything else returns false at once.
        if (TextUtils.isEmpty(m3u8Url) || !PlayableUrlUtils.isHlsUrl(m3u8Url)) {
            return false;
        }

        // This is a blocking request on the calling thread. Android throws
        // NetworkOnMainThreadException on the main thread, and the generic catch below turns that
        // into false.
        try {
            Request request = new Request.Builder()
                    .url(m3u8Url)
                    .build();
            
            // 创建一个临时的OkHttpClient用于图片序列检测，使用较短的超时
            OkHttpClient detectClient = client.newBuilder()
                        .connectTimeout(3, TimeUnit.SECONDS) // 连接超时3秒
                        .readTimeout(5, TimeUnit.SECONDS)    // 读取超时5秒
                        .build();

            Response response = detectClient
                    .newCall(request)
                    .execute();
                
            // A non-success response or a missing body falls through to false.
            if (response.isSuccessful() && response.body() != null) {
                String m3u8Content = response.body().string();
                // 检查常见的图片扩展名
                String[] imageExtensions = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp"};
                // The check is a case-insensitive substring match over the whole playlist text. A
                // line such as "seg1.PNG" matches ".png", as would the same text inside a query
                // string.
                String contentLower = m3u8Content.toLowerCase();
                
                for (String ext : imageExtensions) {
                    if (contentLower.contains(ext)) {
                        Log.w(TAG, "检测到m3u8包含图片序列: " + ext);
                        return true;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "检测m3u8图片序列超时，跳过检测: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "检测m3u8图片序列时出错: " + e.getMessage());
        }
        return false;
    }

    /**
     * Performs one synchronous POST and maps every outcome into the result instead of throwing. It
     * runs on resolveByBackend's worker thread.
     */
    private static BackendResolveResult executeBackendResolveOnce(String playUrl, String playSessionId, boolean forceParse,
                                                                  boolean preferParse, boolean fallbackToDirect, String parseApi) {
        BackendResolveResult result = new BackendResolveResult();
        Call call = null;
        try {
            ResolvePlayRequest requestBody = new ResolvePlayRequest(playUrl, playSessionId, forceParse, preferParse, fallbackToDirect, parseApi);
            String json = new Gson().toJson(requestBody);
            Request request = new Request.Builder()
                    .url(ApiConfig.resolveUrl(PLAY_RESOLVE_ENDPOINT))
                    .post(RequestBody.create(json, JSON_MEDIA_TYPE))
                    .build();
            // When a token exists it is sent as two headers; without one the request goes out with
            // neither.
            String accessToken = UserSession.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                request = request.newBuilder()
                        .header("x-uc-token", accessToken)
                        .header("Authorization", "Bearer " + accessToken)
                        .build();
            }

            // The call is registered before execute so a cancel can abort it while it blocks; the
            // finally block removes it again.
            call = client.newCall(request);
            synchronized (activeCalls) {
                activeCalls.add(call);
            }

            Response response = call.execute();
            // For example, a 503 produces "后端解析请求失败: HTTP 503". Lowercased, it contains "http 5",
            // so the loop retries it; a 404 matches no pattern and stops the loop.
            if (!response.isSuccessful()) {
                result.errorMsg = "后端解析请求失败: HTTP " + response.code();
                return result;
            }

            String body = response.body() != null ? response.body().string() : "";
            // Gson returns null for an empty body, which leads to "返回为空". Malformed JSON throws
            // and ends up in the generic catch.
            ResolvePlayResponse resolveResponse = new Gson().fromJson(body, ResolvePlayResponse.class);
            if (resolveResponse == null) {
                result.errorMsg = "后端解析返回为空";
                return result;
            }

            ResolvePlayData data = resolveResponse.data != null ? resolveResponse.data : resolveResponse.toData();
            // Both code 0 and code 200 count as success. Any other code uses the server's msg when
            // present, and the retry patterns are then checked against that text.
            if ((resolveResponse.code != 0 && resolveResponse.code != HttpURLConnection.HTTP_OK) || data == null) {
                result.errorMsg = !TextUtils.isEmpty(resolveResponse.msg) ? resolveResponse.msg : "后端解析失败";
                return result;
            }
            if (TextUtils.isEmpty(data.url)) {
                result.errorMsg = "后端解析未返回播放地址";
                return result;
            }
            if (!PlayableUrlUtils.isResolvedPlayableUrl(data.url)) {
                result.errorMsg = "后端解析返回了非直连地址";
                return result;
            }
            // 过滤掉返回了非直连 URL 的画质档位
            if (data.qualities != null && !data.qualities.isEmpty()) {
                java.util.List<ResolvePlayQuality> filteredQualities = new java.util.ArrayList<>();
                for (ResolvePlayQuality q : data.qualities) {
                    if (q == null || TextUtils.isEmpty(q.url)) {
                        continue;
                    }
                    if (PlayableUrlUtils.isResolvedPlayableUrl(q.url)) {
                        filteredQualities.add(q);
                    } else {
                        Log.w(TAG, "丢弃不可播画质: " + q.qualityName + " url=" + q.url);
                    }
                }
                if (!filteredQualities.isEmpty()) {
                    data.qualities = filteredQualities;
                }
            }
            result.success = true;
            result.playUrl = data.url;
            result.playType = PlayableUrlUtils.reconcilePlayType(data.playType, data.url);
            // Headers are never null on success, because resolveByBackend adds the quality header
            // to this map.
            result.headers = data.headers != null ? data.headers : new HashMap<>();
            result.qualities = data.qualities;
            return result;
        } catch (SocketTimeoutException e) {
            result.errorMsg = "后端解析超时(timeout): " + e.getMessage();
            return result;
        } catch (InterruptedIOException e) {
            // Restoring the interrupt flag lets the retry loop's interrupt check end quietly, with
            // no error callback.
            Thread.currentThread().interrupt();
            result.errorMsg = "后端解析已取消";
            return result;
        } catch (Exception e) {
            // A cancelled OkHttp call surfaces as an ordinary IOException, so isCanceled
            // identifies it and it gets the same handling as an interruption.
            if (call != null && call.isCanceled()) {
                Thread.currentThread().interrupt();
                result.errorMsg = "后端解析已取消";
                return result;
            }
            result.errorMsg = "后端解析异常: " + e.getMessage();
            return result;
        } finally {
            if (call != null) {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
            }
        }
    }

    /**
     * HLS addresses map to "m3u8" and any address containing ".mp4" in any case maps to "mp4";
     * everything else is "auto".
     */
    private static String inferPlayType(String url) {
        if (PlayableUrlUtils.isHlsUrl(url)) {
            return "m3u8";
        }
        if (url != null && url.toLowerCase().contains(".mp4")) {
            return "mp4";
        }
        return "auto";
    }

    /**
     * Forwards "auto", so the final type comes entirely from reconcilePlayType and the URL.
     */
    private static void reportSuccess(ParseListener listener,
                                      String realUrl,
                                      Map<String, String> headers) {
        reportSuccess(listener, realUrl, headers, "auto");
    }

    private static void reportSuccess(ParseListener listener,
                                      String realUrl,
                                      Map<String, String> headers,
                                      String playType) {
        // reconcilePlayType is evaluated inside the posted task, on the main thread, just before
        // onSuccess.
        if (listener != null) {
            mainHandler.post(() -> listener.onSuccess(
                    realUrl,
                    headers,
                    PlayableUrlUtils.reconcilePlayType(playType, realUrl)));
        }
    }

    /**
     * An address counts as direct when PlayableUrlUtils sees either direct media or HLS.
     */
    private static boolean isDirectPlayableUrl(String url) {
        return PlayableUrlUtils.isDirectMediaUrl(url) || PlayableUrlUtils.isHlsUrl(url);
    }

    /**
     * 只有短暂或后端异常类失败才重试；其余错误直接失败。
     */
    public static boolean isRetryableResolveError(String error) {
        // The message is lowercased and matched as substrings against the texts this class builds.
        // For example, "后端解析超时(timeout): ..." retries, while "后端解析已取消" and "后端解析请求失败: HTTP 404" do
        // not. Empty or null text never retries.
        if (TextUtils.isEmpty(error)) {
            return false;
        }
        String normalized = error.toLowerCase();
        return normalized.contains("解析均失败")
                || normalized.contains("直连线路解析失败")
                || normalized.contains("deadline exceeded")
                || normalized.contains("timeout")
                || normalized.contains("timed out")
                || normalized.contains("connection reset")
                || normalized.contains("connection refused")
                || normalized.contains("后端解析请求失败: http 5")
                || normalized.contains("http 429")
                || normalized.contains("http 502")
                || normalized.contains("http 503")
                || normalized.contains("http 504")
                || normalized.contains("解析失败 code=404")
                || normalized.contains("解析失败 code=500")
                || normalized.contains("解析失败 code=502")
                || normalized.contains("解析失败 code=503")
                || normalized.contains("后端解析未返回播放地址")
                || normalized.contains("后端解析返回了非直连地址")
                || normalized.contains("后端解析返回为空")
                || normalized.contains("网络请求失败");
    }

    private static void resolveByBackend(VodBean vodBean,
                                         int playFromIndex,
                                         int urlIndex,
                                         String playUrl,
                                         String playSessionId,
                                         boolean cacheResult,
                                         boolean forceParse,
                                         boolean preferParse,
                                         boolean fallbackToDirect,
                                         String parseApi,
                                         ParseListener listener) {
        // Each call starts a new named thread; only the listener callbacks go back to the main
        // thread.
        new Thread(() -> {
            try {
                String lastError = "后端解析失败";
                for (int attempt = 0; attempt <= BACKEND_RESOLVE_MAX_RETRIES; attempt++) {
                    // The thread checks for interruption before every attempt, so a cancelled
                    // parse makes no further requests.
                    if (Thread.currentThread().isInterrupted()) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (attempt == 0) {
                        notifyStateChange(listener, PARSE_STATE_PARSING, "请求后端解析中...");
                    } else {
                        notifyStateChange(listener, PARSE_STATE_PARSING, "解析重试中(" + attempt + "/" + BACKEND_RESOLVE_MAX_RETRIES + ")...");
                        // An interrupt during this sleep throws InterruptedException, which the
                        // outer catch logs without any error callback.
                        Thread.sleep(BACKEND_RESOLVE_RETRY_BASE_MS * attempt);
                    }
                    BackendResolveResult resolved = executeBackendResolveOnce(playUrl, playSessionId, forceParse, preferParse, fallbackToDirect, parseApi);
                    if (resolved.success) {
                        // The qualities are stored as a JSON array under HEADER_IQTV_QUALITIES.
                        // This is the header that parsePlayUrl's auto-mode cache check requires.
                        Map<String, String> headers = resolved.headers != null ? resolved.headers : new HashMap<>();
                        // 携带画质信息供播放器透传
                        if (resolved.qualities != null && !resolved.qualities.isEmpty()) {
                            headers.put(HEADER_IQTV_QUALITIES, new Gson().toJson(resolved.qualities));
                        }
                        // The cache key matches the lookup in parsePlayUrl, and the play type is
                        // stored along with the URL and headers.
                        if (cacheResult) {
                            VodCacheManager.getInstance().cacheParseResultWithType(
                                    vodBean.getVodId(), playFromIndex, urlIndex, resolved.playUrl, headers, resolved.playType);
                        }
                        notifyStateChange(listener, PARSE_STATE_COMPLETED, "后端解析完成");
                        reportSuccess(listener, resolved.playUrl, headers, resolved.playType);
                        return;
                    }

                    lastError = resolved.errorMsg;
                    // A thread interrupted by a cancel during the attempt exits here, so a
                    // cancelled parse produces neither success nor error.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // The loop stops on a non-retryable message or after the last attempt; the
                    // error from the final attempt is the one reported.
                    if (!isRetryableResolveError(lastError) || attempt == BACKEND_RESOLVE_MAX_RETRIES) {
                        break;
                    }
                    Log.w(TAG, "后端解析失败，准备重试(" + attempt + "/" + BACKEND_RESOLVE_MAX_RETRIES + "): " + lastError);
                }

                reportError(listener, lastError);
            } catch (InterruptedException e) {
                Log.d(TAG, "后端解析已取消: " + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Exceptions here come from work around the request, such as the cache write.
                // Interruption-related ones end quietly; any other is reported.
                if (e instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) {
                    Log.d(TAG, "后端解析已取消: " + e.getMessage());
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.e(TAG, "后端解析异常: " + e.getMessage(), e);
                reportError(listener, "后端解析异常: " + e.getMessage());
            }
        }, "EnhancedParser-BackendResolve").start();
    }

    /**
     * 通知状态变化
     */
    private static void notifyStateChange(ParseListener listener, int state, String message) {
        // A null listener is ignored. All posts share one handler, so state messages stay ordered
        // relative to success and error.
        if (listener != null) {
            mainHandler.post(() -> listener.onStateChanged(state, message));
        }
    }
    
    /**
     * 使用API解析
     */
    private static void parseWithApi(String apiUrl, ParseListener listener) {
        // Sends an asynchronous GET and returns the whole response body as the play URL, with
        // empty headers. The call stays in activeCalls until either callback runs.
        Request request = new Request.Builder()
                .url(apiUrl)
                .build();
        
        Call call = client.newCall(request);
        synchronized (activeCalls) {
            activeCalls.add(call);
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
                Log.e(TAG, "API解析请求失败: " + e.getMessage(), e);
                // The "网络请求失败" prefix is one of the texts isRetryableResolveError matches.
                reportError(listener, "网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
                
                if (!response.isSuccessful()) {
                    reportError(listener, "服务器错误: " + response.code());
                    return;
                }

                String body = response.body() != null ? response.body().string() : null;
                if (TextUtils.isEmpty(body)) {
                    reportError(listener, "空响应");
                    return;
                }

                // 直接把响应体作为播放地址返回
                Map<String, String> headers = new HashMap<>();
                reportSuccess(listener, body, headers);
            }
        });
    }
    
    /**
     * 使用WebView解析
     */
    private static void parseWithWebView(VodBean vodBean, PlayFromBean playBean, int position, int playerIndex, ParseListener listener) {
        // A missing parser makes getParser().getApi() throw, and the catch reports that as a
        // WebView exception. An empty API or address is reported as invalid parameters.
        try {
            notifyStateChange(listener, PARSE_STATE_PARSING, "使用WebView解析中...");
            
            String parseApi = playBean.getParser().getApi();
            String url = playBean.getUrlList().get(position).getUrl();

            if (TextUtils.isEmpty(parseApi) || TextUtils.isEmpty(url)) {
                reportError(listener, "无效的解析参数");
                return;
            }

            BackListener backListener = new BackListener() {
                @Override
                public void onSuccess(String parsedUrl, int curParseIndex, Map<String, String> headers) {
                    // A non-empty result is cached under playerIndex and position without a play
                    // type. Its headers lack the quality header, so auto mode will not reuse it.
                    if (!TextUtils.isEmpty(parsedUrl)) {
                        // 缓存结果
                        VodCacheManager.getInstance().cacheParseResult(
                                vodBean.getVodId(), playerIndex, position, parsedUrl, headers);
                        notifyStateChange(listener, PARSE_STATE_COMPLETED, "WebView解析完成");
                        reportSuccess(listener, parsedUrl, headers);
                    } else {
                        reportError(listener, "解析结果为空");
                    }
                }

                @Override
                public void onError() {
                    reportError(listener, "WebView解析失败");
                }

                @Override
                public void onProgressUpdate(String message) {
                    notifyStateChange(listener, PARSE_STATE_PARSING, message);
                }
            };

            // The address and parser API go to JieXiUtils2, which reports back through
            // backListener.
            JieXiUtils2.INSTANCE.getPlayUrl(parseApi, url, 0, backListener, -1);
        } catch (Exception e) {
            Log.e(TAG, "WebView解析过程中发生异常: " + e.getMessage(), e);
            reportError(listener, "WebView解析异常: " + e.getMessage());
        }
    }
    
    /**
     * 报告错误
     */
    private static void reportError(ParseListener listener, String error) {
        // Both callbacks run in one posted task, so the error state and onError arrive back to
        // back.
        if (listener != null) {
            mainHandler.post(() -> {
                listener.onStateChanged(PARSE_STATE_ERROR, error);
                listener.onError(error);
            });
        }
    }

    /**
     * Mode is compared case-insensitively, and a null mode counts as not "auto". For example, mode
     * "json" with API "x" gives true, while "AUTO" gives false.
     */
    private static boolean shouldForceParseWithConfiguredLine(PlayFromBean playFrom) {
        return playFrom != null
                && playFrom.getParser() != null
                && !TextUtils.isEmpty(playFrom.getParser().getApi())
                && !"auto".equalsIgnoreCase(playFrom.getParser().getMode());
    }

    /**
     * Only the mode decides this; the parser API may be empty.
     */
    private static boolean shouldPreferBackendParse(PlayFromBean playFrom) {
        return playFrom != null
                && playFrom.getParser() != null
                && "auto".equalsIgnoreCase(playFrom.getParser().getMode());
    }
}
