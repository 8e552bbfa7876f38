/*
 * Builds Retrofit service proxies and OkHttp clients that all share one request pipeline: logging,
 * then device authentication, then the invite-path device id, then the bearer token. The enum
 * constructor runs once and builds two Retrofit instances over the same client settings: one with
 * a Gson converter that has empty-array adapters for two bean types, and one with a scalars
 * converter. Their cookie jar replays the stored session cookies and keeps cookies only from login
 * and register responses. The "At" methods and buildOkHttpClient build a new client on each call
 * with the same timeouts and interceptors. isInvitePath and needsAuth decide which requests get
 * changed, and attachAuthHeaders may refresh the token through UserSessionManager before it reads
 * the token from UserSession.
 */
package app.session;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.zentetra.vod.App;
import cn.zentetra.vod.base.interceptor.DeviceAuthInterceptor;
import cn.zentetra.vod.bean.ChangeAvatorBean;
import cn.zentetra.vod.bean.GetScoreBean;
import cn.zentetra.vod.utils.EmptyArrayTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.api.ApiConfig;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Retrofit2 网络请求封装类，用单例 INSTANCE 方便调用。
 */
public enum ServiceLocator {
    /**
     * The enum constructor runs once, when INSTANCE is first used. The base URL and the debuggable
     * flag are read at that moment, so later changes to ApiConfig do not reach retrofit or
     * scalarsRetrofit.
     */
    INSTANCE;

    /**
     * Read timeout in seconds for every client built here; connect and write use TIMEOUT_SECONDS,
     * and both are 15.
     */
    public static final int CALL_TIMEOUT_SECONDS     = 15;

    public static final int TIMEOUT_SECONDS     = 15;
    /**
     * Gson-backed instance returned through createJsonService; it shares the interceptor chain and
     * cookie jar set up in the constructor.
     */
    public Retrofit retrofit;

    public Retrofit scalarsRetrofit;

    ServiceLocator() {
        //配置 OkHttpClient 的各种参数
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY);


        //日志拦截器，设置 BODY 级别
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NotNull String message) {
                Log.i("Retrofit2Utils", message);
            }
        });
        // The level is fixed when the client is built: BODY when the app is debuggable, and NONE
        // otherwise or when no App instance exists yet.
        logging.level(httpLogLevel());
        // It is added before the auth, invite and token interceptors, so as an application
        // interceptor it logs the request as the caller built it. The x-android-id header, the
        // android_id query parameter and the token headers added further down the chain do not
        // appear in that log.
        builder.addInterceptor(logging); // 添加日志拦截器


        // 添加设备鉴权拦截器
        DeviceAuthInterceptor authInterceptor = new DeviceAuthInterceptor(App.getWeakInstance());
        builder.addInterceptor(authInterceptor);
        builder.addInterceptor(ServiceLocator::inviteIdInterceptorD);//解决邀请码，添加设备ID
        builder.addInterceptor(ServiceLocator::tokenInterceptorD);//添加Token鉴权头

        // 添加Cookie自动管理
        builder.cookieJar(new CookieJar() {
            @NotNull
            @Override
            public List<Cookie> loadForRequest(@NotNull HttpUrl url) {
                // A new list is returned on every call, so adding the session cookies never
                // changes the list held by UserSession.
                List<Cookie> cookies = new ArrayList<>();
                // 获取请求路径
                String path = url.url().getPath();
                // Session cookies are sent with every request on this client, whatever its host or
                // path; the path is read only for the log line.
                if (UserSession.hasSession()) {
                    List<Cookie> sessionCookies = UserSession.getCookies();
                    cookies.addAll(sessionCookies);
                    Log.d("CookieJar", "已添加Cookie到请求: " + path);
                } else {
                    Log.d("CookieJar", "用户未登录，不添加Cookie: " + path);
                }
                return cookies;
            }

            @Override
            public void saveFromResponse(@NotNull HttpUrl url, @NotNull List<Cookie> cookies) {
                String urlStr = url.url().toString();
                // 只保存登录/注册接口返回的Cookie
                if (urlStr.contains("/user-center/auth/password-login") ||
                        urlStr.contains("/user-center/auth/register-by-password")) {
                    // The check is a substring test on the whole URL string, query included;
                    // responses from any other endpoint never reach saveCookies.
                    Log.d("CookieJar", "保存登录/注册Cookie，URL: " + urlStr);
                    UserSession.saveCookies(cookies);

                    // 从Cookie中提取并保存device_token
                    for (Cookie cookie : cookies) {
                        // Only the first cookie named device_token is saved; if no such cookie is
                        // present, saveDeviceToken is not called.
                        if ("device_token".equals(cookie.name())) {
                            UserSession.saveDeviceToken(cookie.value());
                            Log.d("CookieJar", "保存device_token");
                            break;
                        }
                    }
                }
            }
        });

        builder.retryOnConnectionFailure(true);

        // 创建自定义 Gson，注册 EmptyArrayTypeAdapter
        Gson customGson = new GsonBuilder()
                .registerTypeAdapter(GetScoreBean.class, new EmptyArrayTypeAdapter<GetScoreBean>(GetScoreBean.class))
                .registerTypeAdapter(ChangeAvatorBean.class, new EmptyArrayTypeAdapter<ChangeAvatorBean>(ChangeAvatorBean.class))
                .create();

        //构建Retrofit对象。
        this.retrofit = new Retrofit.Builder()
                .client(builder.build())//添加配置好的 OkHttpClient
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//设置适配RXJAVA的工厂
                .addConverterFactory(GsonConverterFactory.create(customGson))//转换工厂
                .baseUrl(ApiConfig.getBaseUrl())//服务器地址
                .build();


        // Built from the same builder, so it gets the same timeouts, interceptors and cookie jar
        // in a separate OkHttpClient object. Response bodies are converted to String or primitive
        // values instead of JSON beans.
        this.scalarsRetrofit = new Retrofit.Builder()
                .client(builder.build())//使用同样的配置构建 OkHttpClient
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())//字符串转换工厂
                .baseUrl(ApiConfig.getBaseUrl())
                .build();
    }
    //返回服务接口对象。
    public <T> T createJsonService(Class<T> service){
        // Every proxy comes from the one Retrofit instance, so all of them share the client built
        // in the constructor.
        return INSTANCE.retrofit.create(service);
    }

    //返回指定服务器地址的服务接口对象。
    public <T> T createJsonServiceAt(Class<T> service,String base_url){
        // A new OkHttpClient and Retrofit are built on every call. There is no cookie jar, so
        // session cookies are neither sent nor captured, and the plain Gson converter lacks the
        // empty-array adapters registered on retrofit.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY);


        // No custom logger is given here, so output goes through HttpLoggingInterceptor's default
        // logger rather than the Retrofit2Utils tag.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.level(httpLogLevel());
        builder.addInterceptor(logging); // 添加日志拦截器

        // 添加设备鉴权拦截器
        DeviceAuthInterceptor authInterceptor = new DeviceAuthInterceptor(App.getWeakInstance());
        builder.addInterceptor(authInterceptor);
        builder.addInterceptor(ServiceLocator::inviteIdInterceptorA);//解决邀请码，添加设备ID
        builder.addInterceptor(ServiceLocator::tokenInterceptorA);//添加Token鉴权头

        builder.retryOnConnectionFailure(true);
        //构建Retrofit对象。
        Retrofit temp_retrofit = new Retrofit.Builder()
                .client(builder.build())//添加配置好的 OkHttpClient
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//设置适配RXJAVA的工厂
                .addConverterFactory(GsonConverterFactory.create())//转换工厂
                .baseUrl(base_url)//服务器地址
                .build();

        return temp_retrofit.create(service);
    }


    //返回服务接口对象。这是文本传输的
    public <T> T createTextService(Class<T> service){
        // Uses the shared scalars instance, so the base URL, interceptors and cookie jar match
        // createJsonService.
        return INSTANCE.scalarsRetrofit.create(service);
    }
    //返回指定服务器地址的服务接口对象。这是文本传输的
    public <T> T createTextServiceAt(Class<T> service,String base_url){

        // Built the same way as in createJsonServiceAt on every call, but with the scalars
        // converter; it also has no cookie jar.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY);


        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.level(httpLogLevel());
        builder.addInterceptor(logging); // 添加日志拦截器

        // 添加设备鉴权拦截器
        DeviceAuthInterceptor authInterceptor = new DeviceAuthInterceptor(App.getWeakInstance());
        builder.addInterceptor(authInterceptor);
        builder.addInterceptor(ServiceLocator::inviteIdInterceptorB);//解决邀请码，添加设备ID
        builder.addInterceptor(ServiceLocator::tokenInterceptorB);//添加Token鉴权头

        builder.retryOnConnectionFailure(true);


        //构建Retrofit对象。
        Retrofit temp_retrofit = new Retrofit.Builder()
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())//字符串转换工厂
                .baseUrl(base_url)
                .build();
        return temp_retrofit.create(service);
    }

    /**
     * Returns a standalone client set up like the constructor's, for callers that use OkHttp
     * directly. Its cookie jar stores login and register cookies but, unlike the constructor's
     * jar, does not extract device_token.
     */
    public OkHttpClient buildOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY);

        // 日志拦截器
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NotNull String message) {
                Log.i("Retrofit2Utils", message);
            }
        });
        logging.level(httpLogLevel());
        builder.addInterceptor(logging);

        // 设备鉴权拦截器
        DeviceAuthInterceptor authInterceptor = new DeviceAuthInterceptor(App.getWeakInstance());
        builder.addInterceptor(authInterceptor);
        builder.addInterceptor(ServiceLocator::inviteIdInterceptorC);               //为了解决邀请码问题！
        builder.addInterceptor(ServiceLocator::tokenInterceptorC); //添加Token鉴权头

        // Cookie管理（自动保存登录Cookie）
        builder.cookieJar(new CookieJar() {
            @NotNull
            @Override
            public List<Cookie> loadForRequest(@NotNull HttpUrl url) {
                List<Cookie> cookies = new ArrayList<>();
                String path = url.url().getPath();
                if (UserSession.hasSession()) {
                    List<Cookie> sessionCookies = UserSession.getCookies();
                    cookies.addAll(sessionCookies);
                    Log.d("CookieJar", "OkHttpClient已添加Cookie到请求: " + path);
                } else {
                    Log.d("CookieJar", "OkHttpClient用户未登录，不添加Cookie: " + path);
                }
                return cookies;
            }

            @Override
            public void saveFromResponse(@NotNull HttpUrl url, @NotNull List<Cookie> cookies) {
                String urlStr = url.url().toString();
                // 只保存登录/注册接口返回的Cookie
                if (urlStr.contains("/user-center/auth/password-login") ||
                        urlStr.contains("/user-center/auth/register-by-password")) {
                    Log.d("CookieJar", "OkHttpClient保存登录/注册Cookie，URL: " + urlStr);
                    UserSession.saveCookies(cookies);
                }
            }
        });

        builder.retryOnConnectionFailure(true);

        return builder.build();
    }

    /**
     * 判断请求路径是否需要携带 X-Android-Id 或 deviceId。
     */
    public static boolean isInvitePath(String path) {
        // Null or empty paths get no device id.
        if (TextUtils.isEmpty(path)) return false;

        String normalized = path;
        // Only the leading "/api" is cut and the slash is kept, so "/api/user-center/invite/code"
        // becomes "/user-center/invite/code" and matches.
        if (normalized.startsWith("/api/")) {
            normalized = normalized.substring(4);
        }

        // This is a prefix match that needs the trailing slash, so "/user-center/invite" on its
        // own returns false.
        return normalized.startsWith("/user-center/user/invite/")
                || normalized.startsWith("/user-center/invite/");
    }

    /**
     * 判断请求路径是否需要携带设备 Token / Authorization。
     * 仅针对用户中心、内容中心与 watch-party 需要鉴权的模块，其他公开接口保持无鉴权。
     */
    public static boolean needsAuth(String path) {
        // An empty path gets no auth headers and triggers no token refresh.
        if (TextUtils.isEmpty(path)) return false;

        String normalized = path;
        // Strips "/api" the same way as isInvitePath, so "/api/x" and "/x" are classified alike.
        if (normalized.startsWith("/api/")) {
            normalized = normalized.substring(4);
        }

        // 用户/会员相关接口
        if (normalized.startsWith("/user-center/user/")
                || normalized.startsWith("/user-center/member/")
                || normalized.startsWith("/user-center/session/")
                || normalized.startsWith("/user-center/device/")
                || normalized.startsWith("/user-center/push/")
                || normalized.startsWith("/user-center/qr-login/scan")
                || normalized.startsWith("/user-center/qr-login/confirm")
                || normalized.startsWith("/user-center/qr-login/cancel")
                || normalized.startsWith("/user-center/bind/")
                || normalized.startsWith("/user-center/auth/logout")) {
            // qr-login is listed per action, so other qr-login subpaths stay without a token. Of
            // the auth routes only logout is listed, so login and register go out without a token.
            return true;
        }

        // 内容中心：影片/专题/评论/AI/弹幕/搜索 等
        if (normalized.startsWith("/content/movie/")
                || normalized.startsWith("/content/topic/")
                || normalized.startsWith("/content/comment/")
                || normalized.startsWith("/content/ai/")
                || normalized.equals("/content/search")
                || normalized.startsWith("/content/search/")
                || normalized.startsWith("/content/danmaku/")) {
            // Search matches exactly or with a trailing slash: "/content/search" and
            // "/content/search/hot" need auth, "/content/searchx" does not.
            return true;
        }

        // watch-party 接口
        if (normalized.startsWith("/watch-party/")) {
            return true;
        }

        // Any path outside the listed modules is sent without token headers.
        return false;
    }

    /**
     * 为邀请相关请求补充设备ID请求头和 android_id 查询参数。
     */
    public static Response inviteIdInterceptorA(Interceptor.Chain chain) throws IOException {
        // Read through Settings.Secure on every request. It is an empty string when unavailable,
        // which skips both the header and the query parameter.
        String androidId = getAndroidId();
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();

        // Requests that are not invite requests pass through untouched.
        if (isInvitePath(path)) {
            Request.Builder builder = original.newBuilder();
            if (!TextUtils.isEmpty(androidId)){
                // header() replaces any existing x-android-id value, while addQueryParameter adds
                // a new android_id pair even if one is already present.
                builder.header("x-android-id", androidId);
                HttpUrl newUrl = url.newBuilder()
                        .addQueryParameter("android_id", androidId)
                        .build();
                builder.url(newUrl);
            }
            // When androidId is empty, this sends a rebuilt request with the same content as the
            // original.
            return chain.proceed(builder.build());
        }
        return chain.proceed(original);
    }

    /**
     * Passes the encoded path to attachAuthHeaders, which returns either the original request or a
     * copy with token headers.
     */
    public static Response tokenInterceptorA(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();
        Request adjusted = attachAuthHeaders(original, path);
        return chain.proceed(adjusted);
    }


    /**
     * Same invite handling as inviteIdInterceptorA; this variant is the one added by
     * createTextServiceAt.
     */
    public static Response inviteIdInterceptorB(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();

        if (isInvitePath(path)) {
            Request.Builder builder = original.newBuilder();

            if (!TextUtils.isEmpty(androidId)){
                builder.header("x-android-id", androidId);
                HttpUrl newUrl = url.newBuilder()
                        .addQueryParameter("android_id", androidId)
                        .build();
                builder.url(newUrl);

            }

            return chain.proceed(builder.build());
        }
        return chain.proceed(original);
    }

    /**
     * Same token handling as tokenInterceptorA; used by createTextServiceAt.
     */
    public static Response tokenInterceptorB(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();
        Request adjusted = attachAuthHeaders(original, path);
        return chain.proceed(adjusted);
    }

    /**
     * Invite handling for the client returned by buildOkHttpClient.
     */
    public static Response inviteIdInterceptorC(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();

        if (isInvitePath(path)) {
            Request.Builder builder = original.newBuilder();

            if (!TextUtils.isEmpty(androidId)){
                builder.header("x-android-id", androidId);
                HttpUrl newUrl = url.newBuilder()
                        .addQueryParameter("android_id", androidId)
                        .build();
                builder.url(newUrl);

            }

            return chain.proceed(builder.build());
        }
        return chain.proceed(original);
    }

    /**
     * Token handling for the client returned by buildOkHttpClient.
     */
    public static Response tokenInterceptorC(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();
        Request adjusted = attachAuthHeaders(original, path);
        return chain.proceed(adjusted);
    }

    /**
     * Invite handling for the two shared clients built in the constructor.
     */
    public static Response inviteIdInterceptorD(Interceptor.Chain chain) throws IOException {
        String androidId = getAndroidId();
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();

        if (isInvitePath(path)) {
            Request.Builder builder = original.newBuilder();

            if (!TextUtils.isEmpty(androidId)){
                builder.header("x-android-id", androidId);
                HttpUrl newUrl = url.newBuilder()
                        .addQueryParameter("android_id", androidId)
                        .build();
                builder.url(newUrl);

            }

            return chain.proceed(builder.build());
        }
        return chain.proceed(original);
    }

    /**
     * Token handling for the two shared clients built in the constructor.
     */
    public static Response tokenInterceptorD(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl url = original.url();
        String path = url.encodedPath();
        Request adjusted = attachAuthHeaders(original, path);
        return chain.proceed(adjusted);
    }

    /**
     * 统一鉴权头处理：需要鉴权的路径在请求前尝试刷新令牌，并附加 Token / Authorization 头。
     */
    public static Request attachAuthHeaders(Request original, String path) {
        // Public paths get back the same Request object, with no refresh attempt.
        if (!needsAuth(path)) {
            return original;
        }

        // 请求前尝试同步刷新令牌，失败时只记录日志
        if (UserSession.hasRefreshToken()) {
            // The refresh is skipped when no refresh token is stored or no App instance exists;
            // the request then uses whatever access token is stored.
            App app = App.getInstance();
            if (app != null) {
                // Runs synchronously on the thread executing this call, so the request waits for
                // the refresh; a result of 1 is treated as success and logs nothing.
                int refreshResult = UserSessionManager.ensureSessionToken(app);
                if (refreshResult != 1) {
                    Log.w("Retrofit2Utils", "pre-request token refresh result=" + refreshResult + ", path=" + path);
                    // A result of 2 also calls SessionHelper.tryShowPending; other results other
                    // than 1 are only logged, and in every case the request still goes ahead.
                    if (refreshResult == 2) {
                        SessionHelper.tryShowPending();
                    }
                }
            }
        }

        // Read after the refresh, so a renewed token is the one attached.
        String accessToken = UserSession.getAccessToken();
        // With an empty token, the request is sent unchanged.
        if (!TextUtils.isEmpty(accessToken)) {
            // The same token goes into both headers, and header() replaces any value the caller
            // set. With token "abc", x-uc-token is "abc" and Authorization is "Bearer abc".
            Request.Builder builder = original.newBuilder()
                    .header("x-uc-token", accessToken)
                    .header("Authorization", "Bearer " + accessToken);
            return builder.build();
        }
        return original;
    }

    private static HttpLoggingInterceptor.Level httpLogLevel() {
        // A null App gives NONE even in debug builds.
        App app = App.getInstance();
        boolean debuggable = app != null
                && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
    }

    public static String getAndroidId() {
        // Defaults to an empty string, so callers test it with TextUtils.isEmpty instead of
        // checking for null.
        String androidId = "";
        try {
            if (App.getInstance() != null) {
                String value = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                if (value != null) androidId = value;
            }
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, which leaves the empty default.
            Log.w("Retrofit2Utils", "obtainAndroidIdSafe error: " + t.getMessage());
        }
        return androidId;
    }
}
