/*
 * Runs the launch screen: it shows the launcher icon at once, loads startup configuration, may
 * show a splash ad image with a countdown, and then routes to the maintenance, deep-link, login or
 * main screen. onCreate shows the icon, starts an early image load from whatever splash config is
 * already known, and posts loadStartData. loadStartData polls until a remote base URL exists and
 * then fetches the app bootstrap, and every path out of that call ends in init. init runs
 * initSplashFlow once; it picks a config from the stored ads JSON, the disk cache or the start
 * bean, loads the image with Glide and runs the countdown. All timers share mainHandler, and
 * finishSplash is the single exit, guarded by the finished flag.
 */
package cn.zentetra.vod.ui.start;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.ApiGuard;
import app.session.DeepLinks;
import app.session.DeviceConfigStore;
import app.session.InviteCodeManager;
import app.session.RetrofitManager;
import app.session.UserSessionManager;

import butterknife.BindView;

import cn.zentetra.vod.App;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ad.AdWebView;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.AppBootstrapBean;
import cn.zentetra.vod.bean.AuthGateConfig;
import cn.zentetra.vod.bean.AuthRegisterSettingBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.CloseSplashEvent;
import cn.zentetra.vod.bean.DeviceSysConfigBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.SpecialtTopicBean;
import cn.zentetra.vod.bean.StartBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.maintenance.MaintenanceModeActivity;
import cn.zentetra.vod.ui.play.NewPlayActivity;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;
import cn.zentetra.vod.utils.DomainHealthChecker;
import cn.zentetra.vod.utils.RemoteConfigManager;
import cn.zentetra.vod.utils.StartupManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import api.StartupApi;
import api.TopicApi;
import api.VodApi;

import app.api.ApiConfig;
import app.config.ConfigStore;
import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;

import retry.RetryWithDelay;

import exception.ApiException;

import org.jetbrains.annotations.NotNull;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import dialog.UpdateDialog;

import observer.BaseObserver;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 启动页：加载应用配置并展示启动广告。
 */
public class StartActivity extends BaseActivity {

    /**
     * Disk cache key for a serialized StartBean; getCachedStartBean reads it when App.startBean is
     * still null.
     */
    public static final String KEY_START_BEAN = "KEY_START_BEAN";
    /**
     * Disk cache key for the Gson JSON of the last splash config whose image finished loading;
     * cacheSplashConfig writes it and loadCachedSplashConfig reads it back.
     */
    public static final String KEY_SPLASH_CONFIG_JSON = "KEY_SPLASH_CONFIG_JSON";
    /**
     * With a 300 ms gap and 20 retries, loadStartData waits about 6 seconds (20 × 300 ms) for a
     * base URL before giving up and calling init.
     */
    private static final int REMOTE_CONFIG_RETRY_DELAY_MS = 300;
    private static final int MAX_REMOTE_CONFIG_RETRY = 20;
    /**
     * clampCountdown keeps positive countdowns inside 3 to 15 seconds, while 0 means no countdown
     * at all.
     */
    private static final int MIN_SPLASH_COUNTDOWN_SECONDS = 3;
    private static final int MAX_SPLASH_COUNTDOWN_SECONDS = 15;
    /**
     * Pause between the image finishing its load and finishSplash when there is no countdown.
     */
    private static final int AUTO_JUMP_DELAY_MS = 800;
    private static final int IMAGE_LOAD_TIMEOUT_MS = 5000;//启动图片加载超时毫秒数
    private static final String AD_INDEX = "ad_index";
    private static final String AD_CARTOON = "ad_cartoon";
    private static final String AD_SITCOM = "ad_sitcom";
    private static final String AD_VOD = "ad_vod";
    private static final String AD_SEARCHER = "ad_searcher";
    private static final String AD_VARIETY = "ad_variety";
    /**
     * Used when the ads JSON has no splashCountdown, when the countdown is negative, and for every
     * config built from the start bean.
     */
    private static final int DEFAULT_SPLASH_COUNTDOWN_SECONDS = 5;

    /**
     * Butter Knife binds these views, and bindViews falls back to findViewById for any that are
     * still null, so the rest of the code works either way.
     */
    @BindView(R.id.iv_image)
    ImageView imageView;
    @BindView(R.id.tv_splash_skip)
    TextView splashSkipView;
    @BindView(R.id.awv_start)
    AdWebView webView;
    @BindView(R.id.advertLayout)
    FrameLayout mAdviceLayout;
    /**
     * Guards init so that initSplashFlow runs at most once; onResume, the bootstrap callbacks and
     * the 8-second watchdog all read it.
     */
    private boolean initialized = false;
    /**
     * Every delayed task goes through this handler: config retries, countdown ticks, image
     * timeouts, auto jump, the domain-check skip and the watchdog. onDestroy removes them all in
     * one call.
     */
    private Handler mainHandler = new Handler();
    private Runnable skipRunnable;
    private int remoteConfigRetries = 0;
    /**
     * Kept in a field so loadStartData can remove a pending retry before posting a new one, which
     * keeps two retry chains from running side by side.
     */
    private final Runnable remoteConfigRetryRunnable = this::loadStartData;
    private Disposable bootstrapSubscription;
    private Disposable topicSubscription;
    private StartupApi bootstrapApi;
    /**
     * Set only by finishSplash. Timer and image callbacks check it, so events that arrive after
     * navigation has begun do nothing.
     */
    private boolean finished = false;
    private Runnable launchRunnable = null;
    private DomainHealthChecker domainHealthChecker;
    /**
     * onDestroy clears the domain cache only when this is true and offlineLaunchStarted is false.
     */
    private boolean domainCheckSkipped = false;
    private boolean offlineLaunchStarted = false;
    private UpdateDialog updateDialog;
    private Runnable countdownRunnable;
    private Runnable autoJumpRunnable;
    private Runnable imageTimeoutRunnable;
    private int launchAttempts;
    /**
     * True while initSplashFlow's countdown drives the exit. finishSplash resets it, and the
     * fallback paths treat it as a reason to proceed.
     */
    private boolean countdownActive = false;
    private int countdownSeconds = 0;
    /**
     * imageLoaded and proceedWhenReady together decide whether scheduleAutoJump may finish the
     * splash once the image has loaded.
     */
    private boolean imageLoaded = false;
    private boolean proceedWhenReady = false;
    /**
     * URL of the image now loading or loaded. Glide callbacks and timeouts compare their own URL
     * with it and ignore a load that has since been replaced.
     */
    private String pendingImageUrl;
    private String lastSplashUrl;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_start;
    }

    /**
     * Hides the system bars and puts the launcher icon in place before any configuration work, so
     * the screen is never blank.
     */
    @Override
    public void initView() {
        super.initView();
        bindViews();
        hideSystemUi();
        showLocalFallback();
    }

    /**
     * Fills each view only while it is null, so calling this again is harmless; showLocalFallback
     * and showSplashImage call it before touching views.
     */
    private void bindViews() {
        if (imageView == null) {
            imageView = findViewById(R.id.iv_image);
        }
        if (splashSkipView == null) {
            splashSkipView = findViewById(R.id.tv_splash_skip);
        }
        if (mAdviceLayout == null) {
            mAdviceLayout = findViewById(R.id.advertLayout);
        }
        if (webView == null) {
            webView = findViewById(R.id.awv_start);
        }
    }

    /**
     * Immersive sticky together with the layout-stable and layout-fullscreen flags keeps the bars
     * hidden and stops the layout from jumping if the user briefly swipes them in.
     */
    private void hideSystemUi() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void init() {
        // init can be reached from a bootstrap success, error or completion and from exhausted
        // retries; the flag makes only the first call count.
        if (!isActivityAlive() || initialized) {
            return;
        }
        initialized = true;

        // Invite code resolution runs before the splash flow, on the application context.
        InviteCodeManager.resolveIfNeeded(getApplicationContext());
        initSplashFlow();
    }

    /**
     * 执行启动页广告流：
     * 1. 先读取缓存中的 ads 配置
     * 2. 若有图片则执行倒计时并在结束后触发登录/主页跳转
     * 3. 图片加载失败或无配置则直接进入主流程
     */
    private void initSplashFlow() {
        // When no config is usable, the icon stays on screen and finishSplash routes onward at
        // once, so an empty config never blocks startup.
        SplashAdConfig config = resolveSplashConfig();
        if (!isSplashUsable(config)) {
            Log.d("StartActivity", "splash skipped after init, config unavailable");
            showLocalFallback();
            finishSplash();
            return;
        }

        // Relative paths are turned into absolute URLs here. An empty result means no base URL was
        // available or the value was a placeholder such as "null".
        String resolvedImageUrl = resolveSplashImageUrl(config.splashImageUrl);
        if (TextUtils.isEmpty(resolvedImageUrl)) {
            Log.w("StartActivity", "splash skipped after init, image url unusable: " + config.splashImageUrl);
            showLocalFallback();
            finishSplash();
            return;
        }

        Log.d("StartActivity", "splash after init, countdown=" + config.splashCountdown + ", url=" + resolvedImageUrl);
        // For example, 1 becomes 3, 20 becomes 15, -1 becomes 5, and 0 stays 0, which means no
        // countdown.
        int clampedCountdown = clampCountdown(config.splashCountdown);
        countdownActive = true;
        countdownSeconds = clampedCountdown;
        bindSplashControls(config, clampedCountdown);
        // With a countdown of 0 the image is asked to finish the splash once it has loaded
        // (through scheduleAutoJump); otherwise the countdown ends it.
        showSplashImage(resolvedImageUrl, clampedCountdown <= 0);
        if (clampedCountdown > 0) {
            startCountdown();
        }
    }

    /**
     * Shows the splash image without controls, countdown or exit. When initSplashFlow later asks
     * for the same URL, showSplashImage finds it in pendingImageUrl and reuses the load that is
     * already running.
     */
    private void loadEarlySplash() {
        SplashAdConfig config = resolveSplashConfig();
        if (!isSplashUsable(config)) {
            Log.d("StartActivity", "early splash skipped, config unavailable");
            return;
        }

        String resolvedImageUrl = resolveSplashImageUrl(config.splashImageUrl);
        if (TextUtils.isEmpty(resolvedImageUrl)) {
            Log.d("StartActivity", "early splash skipped, image url unusable: " + config.splashImageUrl);
            return;
        }

        Log.d("StartActivity", "early splash loading: " + resolvedImageUrl);
        showSplashImage(resolvedImageUrl, false);
    }

    /**
     * A config is usable only when it exists, is enabled and has a non-empty image URL; the URL
     * itself is checked later by resolveSplashImageUrl.
     */
    private boolean isSplashUsable(SplashAdConfig config) {
        return config != null
                && config.splashEnabled
                && !TextUtils.isEmpty(config.splashImageUrl);
    }

    /**
     * 拉取登录、注册与设备配置，并写入 App.authGateConfig。
     */
    public void fetchAuthConfigs() {
        // The three requests are independent and their errors are ignored, so any setting that
        // fails to load keeps the defaults from getOrCreateAuthGateConfig.
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnusable(vodApi)) {
            return;
        }

        // Creates App.authGateConfig with its defaults before any response arrives, so callbacks
        // that come back in any order all update the same object.
        getOrCreateAuthGateConfig();

        // 登录设置（强制登录等）
        RequestSubscriber.subscribeForActivity(
                this,
                vodApi.getLoginSetting(),
                new ApiCallback<Map<String, Object>>(){
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // Only Boolean true, the number 1 or the strings 1/true/yes/on count as
                        // forced login; a missing key means false.
                        boolean forceLoginMobile = readBooleanFlag(data, "forceLoginMobile");
                        StartupManager.getInstance(StartActivity.this).setForceLoginMobile(forceLoginMobile);
                        getOrCreateAuthGateConfig().setForceLogin(forceLoginMobile ? 1 : 0);
                    }
                    @Override
                    public void onError(@NotNull ApiException e) {
                    }
                }
        );
        //注册设置
        RequestSubscriber.subscribeForActivity(
                this,
                vodApi.getRegisterSetting(),
                new ApiCallback<AuthRegisterSettingBean>(){
                    @Override
                    public void onSuccess(AuthRegisterSettingBean data) {
                        App.authRegisterSetting = data;
                        AuthGateConfig config = getOrCreateAuthGateConfig();
                        // A null register flag leaves the current value unchanged, which after
                        // creation is the default of 1 (open).
                        Boolean registerEnabled = data.getRegisterEnabled();
                        if (registerEnabled != null) {
                            config.setRegisterOpen(registerEnabled ? 1 : 0);
                        }
                        String registerCloseMsg = data.getRegisterCloseMsg();
                        // An empty close message keeps whatever tips were already set.
                        if (!TextUtils.isEmpty(registerCloseMsg)) {
                            config.setRegisterCloseTips(registerCloseMsg);
                        }
                    }
                    @Override
                    public void onError(@NotNull ApiException e) {
                    }
                }
        );
        //设备配置
        RequestSubscriber.subscribeForActivity(
                this,
                vodApi.getDeviceSettings(),
                new ApiCallback<DeviceSysConfigBean>(){
                    @Override
                    public void onSuccess(DeviceSysConfigBean data) {
                        DeviceConfigStore.INSTANCE.setConfig(data);
                    }
                    @Override
                    public void onError(@NotNull ApiException e) {
                    }
                }
        );
    }

    /**
     * 解析启动页广告所需的配置（含缓存回退）。
     */
    private SplashAdConfig resolveSplashConfig() {
        // Sources are tried in order: the stored "ads" JSON, then the disk cache, then the start
        // bean.
        String adsJson = ConfigStore.getString("ads");
        // Non-empty ads JSON other than "{}" is authoritative: if it parses to an unusable config,
        // null comes back and the cache and start bean are not consulted.
        if (!TextUtils.isEmpty(adsJson) && !"{}".equals(adsJson.trim())) {
            SplashAdConfig parsed = parseSplashConfig(adsJson);
            if (isSplashUsable(parsed)) {
                return parsed;
            }
            Log.w("StartActivity", "ads config present but invalid: " + adsJson);
            return null;
        }

        SplashAdConfig cached = loadCachedSplashConfig();
        if (isSplashUsable(cached)) {
            Log.d("StartActivity", "using cached splash config");
            return cached;
        }

        SplashAdConfig startBeanConfig = buildSplashConfigFromStartBean();
        if (isSplashUsable(startBeanConfig)) {
            return startBeanConfig;
        }
        return null;
    }

    /**
     * 将成功拉取的广告配置缓存，供下次冷启动快速渲染。
     */
    private void cacheSplashConfig(String resolvedImageUrl) {
        // Resolves the config again and stores the absolute image URL in place of the raw one, so
        // the cached copy can load without a base URL on the next cold start. Any failure is only
        // logged.
        try {
            SplashAdConfig config = resolveSplashConfig();
            if (!isSplashUsable(config)) {
                return;
            }
            if (!TextUtils.isEmpty(resolvedImageUrl)) {
                config.splashImageUrl = resolvedImageUrl;
            }
            CacheDiskStaticUtils.put(KEY_SPLASH_CONFIG_JSON, new Gson().toJson(config));
        } catch (Throwable e) {
            Log.w("StartActivity", "cache splash config failed", e);
        }
    }

    private SplashAdConfig loadCachedSplashConfig() {
        try {
            // Only a String value is parsed; any other type, or a read error, gives null.
            Object cached = CacheDiskStaticUtils.getSerializable(KEY_SPLASH_CONFIG_JSON);
            if (cached instanceof String) {
                return parseSplashConfig((String) cached);
            }
        } catch (Throwable e) {
            Log.w("StartActivity", "read cached splash config failed", e);
        }
        return null;
    }

    /**
     * 解析 ads 配置为 SplashAdConfig。
     */
    private SplashAdConfig parseSplashConfig(String adsJson) {
        // Accepts alias keys for the image and the link. Malformed JSON gives null, which
        // resolveSplashConfig then treats as unusable.
        try {
            JSONObject ads = new JSONObject(adsJson);
            SplashAdConfig config = new SplashAdConfig();
            // A missing splashEnabled key reads as false, which disables the splash.
            config.splashEnabled = readBooleanField(ads, "splashEnabled");
            config.splashCountdown = ads.optInt("splashCountdown", DEFAULT_SPLASH_COUNTDOWN_SECONDS);
            // Takes the first non-empty alias, trimmed; for example, an empty splashImageUrl and a
            // splash_image_url of " a.png" give "a.png".
            config.splashImageUrl = firstNonEmpty(
                    ads.optString("splashImageUrl", ""),
                    ads.optString("splash_image_url", ""),
                    ads.optString("splashImage", "")
            );
            config.splashLink = firstNonEmpty(
                    ads.optString("splashLink", ""),
                    ads.optString("splash_link", "")
            );
            return config;
        } catch (Exception e) {
            Log.e("StartActivity", "parse splash config failed", e);
            return null;
        }
    }

    /**
     * Prefers the splash ad and falls back to the fallback ad; either one must have status 1 and
     * an image URL. The result has no link and uses the default countdown of 5.
     */
    private SplashAdConfig buildSplashConfigFromStartBean() {
        StartBean startBean = getCachedStartBean();
        if (startBean == null || startBean.getStartData() == null) {
            return null;
        }

        StartBean.Ad splashAd = startBean.getStartData().getSplashAd();
        if (splashAd == null || splashAd.getStatus() != 1 || TextUtils.isEmpty(splashAd.getImageUrl())) {
            splashAd = startBean.getStartData().getFallbackAd();
        }
        if (splashAd == null || splashAd.getStatus() != 1 || TextUtils.isEmpty(splashAd.getImageUrl())) {
            return null;
        }

        SplashAdConfig config = new SplashAdConfig();
        config.splashEnabled = true;
        config.splashCountdown = DEFAULT_SPLASH_COUNTDOWN_SECONDS;
        config.splashImageUrl = splashAd.getImageUrl();
        config.splashLink = null;
        return config;
    }

    /**
     * Checks memory first and disk second; a disk hit is also stored in App.startBean for later
     * calls.
     */
    private StartBean getCachedStartBean() {
        if (App.startBean != null) {
            return App.startBean;
        }
        try {
            Object cached = CacheDiskStaticUtils.getSerializable(KEY_START_BEAN);
            if (cached instanceof StartBean) {
                App.startBean = (StartBean) cached;
                return App.startBean;
            }
        } catch (Throwable e) {
            Log.w("StartActivity", "read cached start bean failed", e);
        }
        return null;
    }

    /**
     * Zero is kept as the "no countdown" signal, negatives fall back to the default, and the rest
     * is clamped to 3..15; for example, 2 gives 3 and 40 gives 15.
     */
    private int clampCountdown(int seconds) {
        if (seconds == 0) {
            return 0;
        }
        if (seconds < 0) {
            return DEFAULT_SPLASH_COUNTDOWN_SECONDS;
        }
        if (seconds < MIN_SPLASH_COUNTDOWN_SECONDS) {
            return MIN_SPLASH_COUNTDOWN_SECONDS;
        }
        return Math.min(seconds, MAX_SPLASH_COUNTDOWN_SECONDS);
    }

    /**
     * Whitespace-only values count as non-empty to TextUtils, so a first value of "  " returns ""
     * without trying the later aliases.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Any non-zero number reads as true (2 → true), and strings match 1/true/yes/on without regard
     * to case. A JSON null becomes the text "null" and reads as false.
     */
    private boolean readBooleanField(JSONObject json, String key) {
        if (json == null || !json.has(key)) {
            return false;
        }
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        return "1".equals(text) || "true".equals(text) || "yes".equals(text) || "on".equals(text);
    }

    /**
     * Unlike readBooleanField, a number must truncate to exactly 1: 2 reads as false, while 1.9
     * truncates to 1 and reads as true.
     */
    private boolean readBooleanFlag(Map<String, Object> data, String key) {
        if (data == null || key == null) {
            return false;
        }
        Object value = data.get(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        return "1".equals(text) || "true".equals(text) || "yes".equals(text) || "on".equals(text);
    }

    private String normalizeBaseUrl(String candidate) {
        if (TextUtils.isEmpty(candidate)) {
            return "";
        }
        String normalized = candidate.trim();
        try {
            Uri uri = Uri.parse(normalized);
            if (!TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getAuthority())) {
                normalized = uri.getScheme() + "://" + uri.getAuthority();
            }
        } catch (Exception e) {
            Log.w("StartActivity", "normalize splash base url failed: " + candidate, e);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.endsWith("/api")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return normalized;
    }

    /**
     * With a positive countdown, tapping the image opens the link and the skip button shows the
     * seconds left. Otherwise both handlers are removed and the skip button is hidden.
     */
    private void bindSplashControls(SplashAdConfig config, int countdown) {
        if (countdown > 0) {
            if (imageView != null) {
                imageView.setOnClickListener(view -> onSplashImageClick(config, view));
            }
            if (splashSkipView != null) {
                splashSkipView.setVisibility(View.VISIBLE);
                splashSkipView.setOnClickListener(this::onSkipClick);
            }
            updateSkipCountdownText(countdown);
            return;
        }

        if (imageView != null) {
            imageView.setOnClickListener(null);
        }
        if (splashSkipView != null) {
            splashSkipView.setVisibility(View.GONE);
            splashSkipView.setOnClickListener(null);
        }
    }

    private void updateSkipCountdownText(int seconds) {
        if (splashSkipView != null) {
            // Negative values are shown as 0 in the skip text.
            splashSkipView.setText(getString(R.string.skip, Math.max(seconds, 0)));
        }
    }

    private void cancelImageTimeout() {
        if (imageTimeoutRunnable != null) {
            mainHandler.removeCallbacks(imageTimeoutRunnable);
            imageTimeoutRunnable = null;
        }
    }

    /**
     * Captures the pending URL at scheduling time, so a timeout that fires after a different image
     * has started loading is ignored in onImageLoadTimeout.
     */
    private void scheduleImageTimeout() {
        cancelImageTimeout();
        String timeoutUrl = pendingImageUrl;
        imageTimeoutRunnable = () -> onImageLoadTimeout(timeoutUrl);
        mainHandler.postDelayed(imageTimeoutRunnable, IMAGE_LOAD_TIMEOUT_MS);
    }

    /**
     * Fires only when the image from this same request never loaded in time. It then leaves the
     * splash if a countdown is running or an exit after load was requested.
     */
    private void onImageLoadTimeout(String timeoutUrl) {
        if (finished || imageLoaded) {
            return;
        }
        if (!TextUtils.equals(timeoutUrl, pendingImageUrl)) {
            return;
        }
        Log.w("StartActivity", "splash image load timeout: " + timeoutUrl);
        finishOrShowFallback(countdownActive || proceedWhenReady);
    }

    /**
     * Runs only once the countdown is used up and an exit after load was requested. Any earlier
     * jump is replaced, and the conditions are checked again when the 800 ms delay ends.
     */
    private void scheduleAutoJump() {
        if (!proceedWhenReady || finished || countdownSeconds > 0) {
            return;
        }
        if (autoJumpRunnable != null) {
            mainHandler.removeCallbacks(autoJumpRunnable);
        }
        autoJumpRunnable = new Runnable() {
            @Override
            public void run() {
                if (proceedWhenReady && imageLoaded && !finished) {
                    finishSplash();
                }
            }
        };
        mainHandler.postDelayed(autoJumpRunnable, AUTO_JUMP_DELAY_MS);
    }

    /**
     * Resets the image state and shows the icon. It proceeds when asked to or when a countdown is
     * running or has seconds left; otherwise the icon stays and a later init decides, as happens
     * when the early splash fails before init.
     */
    private void finishOrShowFallback(boolean shouldFinish) {
        if (!isActivityAlive() || finished) {
            return;
        }
        cancelImageTimeout();
        imageLoaded = false;
        pendingImageUrl = null;
        showLocalFallback();
        boolean shouldProceed = shouldFinish || countdownActive || countdownSeconds > 0;
        proceedWhenReady = false;
        if (shouldProceed) {
            finishSplash();
        }
    }

    /**
     * Uses CENTER_INSIDE for the launcher icon, where a splash image uses CENTER_CROP, and removes
     * the click and skip handlers so a stale ad link cannot fire.
     */
    private void showLocalFallback() {
        bindViews();
        if (imageView == null) {
            Log.w("StartActivity", "local startup fallback skipped, imageView is null");
            return;
        }
        Log.d("StartActivity", "show local startup fallback");
        try {
            imageView.setVisibility(View.VISIBLE);
            imageView.setAlpha(1f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.mipmap.ic_launcher_foreground);
            imageView.setOnClickListener(null);
        } catch (Throwable e) {
            Log.w("StartActivity", "apply local startup fallback failed", e);
        }
        if (splashSkipView != null) {
            splashSkipView.setVisibility(View.GONE);
            splashSkipView.setOnClickListener(null);
        }
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * The first tick comes one second after the start; from 5, the text shows 4, 3, 2, 1 on later
     * ticks and the fifth tick, at 5 seconds, reaches 0 and calls finishSplash.
     */
    private void startCountdown() {
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
        }
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (finished || !countdownActive) {
                    return;
                }
                countdownSeconds--;
                if (countdownSeconds <= 0) {
                    finishSplash();
                    return;
                }
                updateSkipCountdownText(countdownSeconds);
                mainHandler.postDelayed(this, 1000L);
            }
        };
        mainHandler.postDelayed(countdownRunnable, 1000L);
    }

    /**
     * 点击启动页图片后的跳转逻辑。
     */
    private void onSplashImageClick(SplashAdConfig config, View view) {
        // The view argument is not used; only the config's link matters.
        openSplashLink(config.splashLink);
    }

    /**
     * 打开启动页广告的跳转链接（若有）。
     */
    private void openSplashLink(String link) {
        // An empty link does nothing. Otherwise finishSplash runs in finally, so the splash ends
        // whether or not an activity could open the link.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("StartActivity", "open splash link failed", e);
        } catch (Exception e) {
            Log.e("StartActivity", "open splash link error", e);
        } finally {
            finishSplash();
        }
    }

    /**
     * 用户点击跳过，立即结束启动页流程。
     */
    private void onSkipClick(View view) {
        finishSplash();
    }

    /**
     * shouldFinishAfterLoad asks for an exit once the image loads, which is used when there is no
     * countdown. The URL is resolved again here, which leaves absolute URLs unchanged.
     */
    private void showSplashImage(String splashImageUrl, boolean shouldFinishAfterLoad) {
        bindViews();
        String resolvedImageUrl = resolveSplashImageUrl(splashImageUrl);
        // A dead activity, a missing view or an unusable URL drops to the icon, and it proceeds
        // when an exit was wanted or a countdown is active.
        if (!isActivityAlive() || imageView == null || TextUtils.isEmpty(resolvedImageUrl)) {
            Log.w("StartActivity", "splash image url invalid: " + splashImageUrl);
            finishOrShowFallback(shouldFinishAfterLoad || countdownActive);
            return;
        }

        // The same URL is already loading or loaded, so no new Glide request is made. The call can
        // still upgrade the request to exit after load, and then either schedules the jump or
        // restarts the timeout.
        if (TextUtils.equals(resolvedImageUrl, pendingImageUrl)) {
            if (shouldFinishAfterLoad) {
                proceedWhenReady = true;
            }
            // 已经有相同的图在加载或已加载
            if (imageLoaded && proceedWhenReady) {
                scheduleAutoJump();
            } else if (!imageLoaded) {
                scheduleImageTimeout();
            }
            return;
        }

        // A new URL resets the loaded flag and the exit request before the load begins.
        pendingImageUrl = resolvedImageUrl;
        imageLoaded = false;
        proceedWhenReady = shouldFinishAfterLoad;
        cancelImageTimeout();

        imageView.setVisibility(View.VISIBLE);
        imageView.setAlpha(1f);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {
            Glide.with(this)
                    .load(resolvedImageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("StartActivity", "splash image load failed: " + resolvedImageUrl, e);
                            // Returning true tells Glide the listener has handled the failure, so
                            // the target is not told about it; the fallback icon is shown instead.
                            runOnUiThread(() -> finishOrShowFallback(countdownActive || proceedWhenReady));
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            runOnUiThread(() -> {
                                if (!isActivityAlive() || finished) {
                                    return;
                                }
                                // Ignores a load that finished after pendingImageUrl moved to
                                // another image or was cleared by a fallback.
                                if (!TextUtils.equals(resolvedImageUrl, pendingImageUrl)) {
                                    return;
                                }
                                cancelImageTimeout();
                                imageLoaded = true;
                                // Only an image that actually loaded has its config cached, so the
                                // next cold start can show it before the network answers.
                                cacheSplashConfig(resolvedImageUrl);
                                if (proceedWhenReady) {
                                    scheduleAutoJump();
                                }
                            });
                            // Returning false lets Glide put the drawable into the ImageView as
                            // usual.
                            return false;
                        }
                    })
                    .into(imageView);

            // Scheduled after the request starts and bound to the URL already stored in
            // pendingImageUrl.
            scheduleImageTimeout();
        } catch (Throwable e) {
            Log.e("StartActivity", "splash image load threw: " + resolvedImageUrl, e);
            finishOrShowFallback(shouldFinishAfterLoad || countdownActive);
        }
    }

    /**
     * The text values "null" and "undefined" are rejected, http and https URLs pass through, and
     * other paths are joined to the normalized base URL; with base B, both "img/a.png" and
     * "/img/a.png" become "B/img/a.png".
     */
    private String resolveSplashImageUrl(String resolvedImageUrl) {
        if (TextUtils.isEmpty(resolvedImageUrl)) {
            return "";
        }
        String normalized = resolvedImageUrl.trim();
        if ("null".equalsIgnoreCase(normalized) || "undefined".equalsIgnoreCase(normalized)) {
            return "";
        }
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            return normalized;
        }

        try {
            String baseUrl = normalizeBaseUrl(ApiConfig.getRemoteBaseUrl());
            if (TextUtils.isEmpty(baseUrl)) {
                Log.w("StartActivity", "splash base url empty, skip relative url: " + normalized);
                return "";
            }
            if (normalized.startsWith("/")) {
                return baseUrl + normalized;
            }
            return baseUrl + "/" + normalized;
        } catch (Throwable e) {
            Log.e("StartActivity", "resolve splash url failed: " + resolvedImageUrl, e);
            return "";
        }
    }

    /**
     * 最终完成启动页流程：跳转登录或主页，并结束当前页面。
     */
    private void finishSplash() {
        // Runs once. It stops every pending timer and the bootstrap request, clears the Glide
        // request, then routes in this order: maintenance, deep link, then login or main.
        if (finished) {
            return;
        }
        finished = true;
        countdownActive = false;
        mainHandler.removeCallbacks(launchRunnable);
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
        }
        if (autoJumpRunnable != null) {
            mainHandler.removeCallbacks(autoJumpRunnable);
        }
        cancelImageTimeout();

        disposeBootstrap();
        if (imageView != null) {
            try {
                Glide.with(getApplicationContext()).clear(imageView);
            } catch (Throwable e) {
                Log.w("StartActivity", "clear splash image failed", e);
            }
        }

        // The start config is applied before the maintenance check, the same order routeDeepLink
        // uses.
        App.applyStartConfig(App.startBean);

        // 优先检查维护模式，若命中则跳转维护页。
        if (MaintenanceModeActivity.isMaintenanceActive()) {
            Intent maintenance = new Intent(StartActivity.this, MaintenanceModeActivity.class);
            maintenance.putExtra("extra_from_splash", true);
            startActivity(maintenance);
            finish();
            return;
        }

        // 检查是否有深链Intent
        Intent currentIntent = getIntent();
        if (currentIntent != null && DeepLinks.isDeepLink(currentIntent)) {
            handleIntentAsync(currentIntent);
        } else {
            loadStartDataAsync();
        }
    }

    /**
     * The session sync runs on a new thread, and navigation is posted back to the UI thread by
     * launchMainOnUiThread.
     */
    private void loadStartDataAsync() {
        new Thread(this::launchMainOnUiThread).start();
    }

    private void handleIntentAsync(Intent intent) {
        new Thread(() -> handleIntentOnUiThread(intent)).start();
    }

    /**
     * Runs on the background thread started by loadStartDataAsync; only startNextScreen goes to
     * the UI thread.
     */
    private void launchMainOnUiThread() {
        UserSessionManager.syncSession(this, false);
        runOnUiThread(this::startNextScreen);
    }

    /**
     * Also runs off the UI thread. It checks again that the activity is alive, because the session
     * sync may take time.
     */
    private void handleIntentOnUiThread(Intent intent) {
        UserSessionManager.syncSession(this, false);
        runOnUiThread(() -> {
            if (!isActivityAlive()) {
                return;
            }
            routeDeepLink(intent, true);
        });
    }

    /**
     * Chooses login when StartupManager reports that a login is needed, otherwise the main screen,
     * and always finishes the splash when the activity is alive.
     */
    private void startNextScreen() {
        if (!isActivityAlive()) {
            return;
        }
        if (StartupManager.getInstance(this).needsLogin()) {
            ActivityUtils.startActivity(LoginActivity.class);
        } else {
            ActivityUtils.startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * A sticky subscription also receives a CloseSplashEvent that was posted before register() in
     * onCreate, so the splash can end as soon as it registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseSplashEvent event) {
        finishSplash();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launcher theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme_Launcher);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Deep links return early: no splash image, domain-check timer or watchdog is set up here,
        // though onResume may still call loadStartData.
        if (intent != null && DeepLinks.isDeepLink(intent)) {
            handleDeepLink(intent);
            return;
        }

        bindViews();
        showLocalFallback();
        loadEarlySplash();
        // Posting lets onCreate return first, so the icon and the early image can draw before the
        // config check runs.
        mainHandler.post(this::loadStartData);
        domainHealthChecker = new DomainHealthChecker(this);
        // After one second the domain health check is skipped: auth configs are fetched and
        // loading starts if init has not run yet.
        mainHandler.postDelayed(this::skipDomainHealthCheck, 1000L);
        hideSystemUi();
        BarUtils.setStatusBarVisibility(this, false);
        BarUtils.setNavBarVisibility(this, false);
        // Watchdog: if init still has not run 8 seconds after onCreate, the splash ends and
        // startup goes on without it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!initialized && isActivityAlive()) {
                    finishSplash();
                }
            }
        }, 8000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposeBootstrap();
        EventBus.getDefault().unregister(this);
        // Passing null removes every pending callback and message on the handler, including
        // retries, countdown and watchdog.
        mainHandler.removeCallbacksAndMessages(null);
        if (imageView != null) {
            try {
                Glide.with(getApplicationContext()).clear(imageView);
            } catch (Throwable e) {
                Log.w("StartActivity", "clear splash image onDestroy failed", e);
            }
        }

        if (updateDialog != null && updateDialog.isShowing()) {
            try {
                updateDialog.dismiss();
            } catch (Exception e) {
                Log.e("StartActivity", "关闭更新对话框失败", e);
            }
            updateDialog = null;
        }

        // The domain cache is cleared only when the check was skipped and no offline launch
        // followed.
        if (domainCheckSkipped && !offlineLaunchStarted) {
            clearDomainCache();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent matters because finishSplash reads getIntent() to decide whether to route a
        // deep link.
        setIntent(intent);
        if (intent != null && DeepLinks.isDeepLink(intent)) {
            handleDeepLink(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While init has not run, each resume starts another config attempt; the new bootstrap
        // subscription disposes the previous one in onSubscribe.
        if (!initialized) {
            loadStartData();
        }
    }

    /**
     * 处理深链接 Intent，若有视频ID则直接跳转到播放页面
     */
    private void handleDeepLink(Intent intent) {
        // Passes false, so the first step is an async session sync, which then calls routeDeepLink
        // again with true on the UI thread.
        routeDeepLink(intent, false);
    }

    /**
     * With waitForLogin true it checks login first, then maintenance, then reads parameters from
     * the link data or, failing that, from the extras. A vod id opens the player, a topic id opens
     * the topic, and anything else falls back to startNextScreen.
     */
    private void routeDeepLink(Intent intent, boolean waitForLogin) {
        if (intent == null) {
            return;
        }

        if (!waitForLogin) {
            handleIntentAsync(intent);
            return;
        }

        if (StartupManager.getInstance(this).needsLogin()) {
            ActivityUtils.startActivity(LoginActivity.class);
            finish();
            return;
        }

        App.applyStartConfig(App.startBean);
        if (MaintenanceModeActivity.isMaintenanceActive()) {
            Intent maintenance = new Intent(this, MaintenanceModeActivity.class);
            maintenance.putExtra("extra_from_splash", true);
            startActivity(maintenance);
            finish();
            return;
        }

        LogUtils.d("StartActivity", "检测到深链Intent，直接处理: " + intent.getDataString());

        Map<String, String> deepLinkParams = DeepLinks.parseDeepLinkParams(intent);
        if (deepLinkParams == null || deepLinkParams.isEmpty()) {
            deepLinkParams = DeepLinks.parseIntentExtras(intent);
        }
        if (deepLinkParams == null || deepLinkParams.isEmpty()) {
            LogUtils.w("StartActivity", "深链参数解析失败，继续正常启动流程");
            startNextScreen();
            return;
        }

        int vodId = DeepLinks.parseVodId(deepLinkParams);
        // A vod id of zero or below means nothing to play; a topic id then opens that topic.
        if (vodId <= 0) {
            String topicId = DeepLinks.getTopicId(deepLinkParams);
            if (!TextUtils.isEmpty(topicId)) {
                TopicDetailActivity.start(this, topicId);
                finish();
                return;
            }
            LogUtils.w("StartActivity", "深链参数中缺少有效的vod_id，继续正常启动流程");
            startNextScreen();
            return;
        }

        int deepLinkSid = DeepLinks.parseSid(deepLinkParams);
        int deepLinkNid = DeepLinks.parseNid(deepLinkParams);
        LogUtils.d("StartActivity", "深链参数解析成功，直接跳转到播放页面: vod_id="
                + vodId
                + ", sid=" + deepLinkSid
                + ", nid=" + deepLinkNid);

        VodBean vodBean = new VodBean();
        vodBean.setVodId(vodId);
        Intent playIntent = new Intent(StartActivity.this, NewPlayActivity.class);
        playIntent.putExtra("KEY_VOD", vodBean);
        // Season and episode extras are added only when positive, so the player can tell a missing
        // value from a real one.
        if (deepLinkSid > 0) {
            playIntent.putExtra("deep_link_sid", deepLinkSid);
        }
        if (deepLinkNid > 0) {
            playIntent.putExtra("deep_link_nid", deepLinkNid);
        }
        // NEW_TASK with CLEAR_TOP starts the player in a task and removes any activities above an
        // existing instance of it.
        playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(playIntent);
        finish();
    }

    private void loadStartData() {
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance(this);
        // Without a base URL no request can be built, so the method polls instead of calling the
        // API.
        if (!remoteConfigManager.hasBaseUrl()) {
            if (remoteConfigRetries < MAX_REMOTE_CONFIG_RETRY) {
                remoteConfigRetries++;
                String error = remoteConfigManager.getLastError();
                Log.w("StartActivity", "Remote config not ready, retry getStartData: " + remoteConfigRetries + ", detail=" + error);
                mainHandler.removeCallbacks(remoteConfigRetryRunnable);
                mainHandler.postDelayed(remoteConfigRetryRunnable, REMOTE_CONFIG_RETRY_DELAY_MS);
                return;
            }
            Log.e("StartActivity", "Remote config still not ready after retries, continue with cached bootstrap if available");
            // Once retries run out, ConfigStore is cleared and init goes ahead with whatever
            // splash source resolveSplashConfig can still find.
            ConfigStore.clear();
            if (isActivityAlive()) init();
            return;
        }

        // Resetting the counter gives any later wait for the base URL its full retry budget.
        remoteConfigRetries = 0;

        if (bootstrapApi == null) {
            // Created once and reused by later calls, such as those from onResume or the
            // domain-check skip.
            bootstrapApi = RetrofitManager.INSTANCE.createJsonService(StartupApi.class);
        }
        if (ApiGuard.isUnusable(bootstrapApi)) {
            return;
        }

        // The version is sent as "v" plus the version name, for example "v1.2.0".
        String version = "v" + AppUtils.getAppVersionName();
        // The timeout sits before retryWhen, so each attempt gets its own 3-second limit, and
        // RetryWithDelay decides when to subscribe again.
        bootstrapApi.getAppBootstrap(version, "android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .timeout(3, TimeUnit.SECONDS)
                .retryWhen(new RetryWithDelay(1L, 2))
                .subscribe(new BaseObserver<BaseResult<AppBootstrapBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Only the latest bootstrap subscription is kept, so disposeBootstrap and
                        // onDestroy cancel the request that is actually running.
                        if (bootstrapSubscription != null && !bootstrapSubscription.isDisposed()) {
                            bootstrapSubscription.dispose();
                            bootstrapSubscription = null;
                        }
                        bootstrapSubscription = d;
                    }

                    @Override
                    public void onNext(BaseResult<AppBootstrapBean> result) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                if (result.getData() != null) {
                                    // The bootstrap is saved first so loadEarlySplash and the
                                    // later init read the new ads config.
                                    ConfigStore.saveBootstrap(result.getData());
                                    loadEarlySplash();
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Delayed by 100 ms; because onComplete also calls
                                            // init, whichever runs first wins and the other
                                            // returns through the initialized guard.
                                            if (!finished && isActivityAlive()) init();
                                        }
                                    }, 100);
                                } else {
                                    Log.e("StartActivity", "API返回的data为null");
                                }
                            } else {
                                Log.e("StartActivity", "API请求不成功: " + result.getMsg());
                            }
                        } else {
                            Log.e("StartActivity", "API返回结果为null");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e("StartActivity", "获取App Bootstrap失败: " + e.getMessage());
                        // On failure the store is cleared and init still runs, so startup never
                        // depends on this request succeeding.
                        ConfigStore.clear();
                        if (isActivityAlive() && !initialized) init();
                    }

                    @Override
                    public void onComplete() {
                        // Runs right after onNext, usually before its delayed init. ConfigStore is
                        // cleared first only when App.startBean is null.
                        if (!initialized && isActivityAlive()) {
                            if (App.startBean == null) {
                                ConfigStore.clear();
                            }
                            init();
                        }
                    }
                });
    }

    /**
     * 拉取专题列表。
     */
    private void loadSpecialTopics() {
        // Uses the same request shape as the bootstrap call: 3-second timeout, RetryWithDelay
        // retries and delivery on the main thread.
        TopicApi topicApi = RetrofitManager.INSTANCE.createJsonService(TopicApi.class);
        if (ApiGuard.isUnusable(topicApi)) {
            return;
        }
        topicApi.getAllTopics()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .timeout(3, TimeUnit.SECONDS)
                .retryWhen(new RetryWithDelay(1L, 2))
                .subscribe(new BaseObserver<PageResult<SpecialtTopicBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposes any earlier topic subscription so only the newest one is
                        // tracked.
                        if (topicSubscription != null && !topicSubscription.isDisposed()) {
                            topicSubscription.dispose();
                            topicSubscription = null;
                        }
                        topicSubscription = d;
                    }
                    @Override
                    public void onNext(PageResult<SpecialtTopicBean> result) {
                        if (result != null && result.isSuccess()) {
                            result.getData().getList();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void skipDomainHealthCheckAndStart() {
        // Setting both flags here means onDestroy will not clear the domain cache after this path.
        Log.d("StartActivity", "跳过域名健康检查，允许离线启动应用");
        domainCheckSkipped = true;
        offlineLaunchStarted = true;
        // Auth configs are fetched on this path even when init has already run.
        fetchAuthConfigs();
        if (!initialized) {
            loadStartData();
        }
    }

    private void clearDomainCache() {
        try {
            Log.i("StartActivity", "域名健康检查失败，开始清除所有缓存的域名配置");
            // Removes the cached remote config so the next launch has to fetch it again.
            RemoteConfigManager.getInstance(this).clearCache();
            Log.i("StartActivity", "域名缓存清除完成，确保下次启动时重新获取配置");
        } catch (Exception e) {
            Log.e("StartActivity", "清除域名缓存失败", e);
        }
    }

    /**
     * Defaults: not logged out, login not forced, registration open. The auth callbacks only
     * overwrite fields the server actually sends.
     */
    private AuthGateConfig getOrCreateAuthGateConfig() {
        if (App.authGateConfig == null) {
            App.authGateConfig = new AuthGateConfig();
            App.authGateConfig.setHasLogout(0);
            App.authGateConfig.setForceLogin(0);
            App.authGateConfig.setRegisterOpen(1);
        }
        return App.authGateConfig;
    }

    /**
     * The serialized names match the primary keys parseSplashConfig reads, so JSON written by Gson
     * in cacheSplashConfig parses back through the same method.
     */
    private static final class SplashAdConfig {
        @SerializedName("splashEnabled")
        boolean splashEnabled;
        @SerializedName("splashCountdown")
        int splashCountdown;
        @SerializedName("splashImageUrl")
        String splashImageUrl;
        @SerializedName("splashLink")
        String splashLink;
    }

    /**
     * Called from both finishSplash and onDestroy; the isDisposed check makes the second call
     * harmless.
     */
    private void disposeBootstrap() {
        if (bootstrapSubscription != null && !bootstrapSubscription.isDisposed()) {
            bootstrapSubscription.dispose();
            bootstrapSubscription.dispose();
        }
    }

    /**
     * Posted by onCreate with a 1-second delay.
     */
    private void skipDomainHealthCheck() {
        skipDomainHealthCheckAndStart();
    }

    /**
     * Skips a finishing or destroyed activity. The update click clears the domain cache and
     * removes the task, a dismiss also exits, and any error while building the dialog exits at
     * once.
     */
    private void showUpdateDialog(String reconnectUrl, String errorMsg) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Log.i("StartActivity", "显示更新必需弹窗，重连地址: " + reconnectUrl);

        try {
            updateDialog = UpdateDialog.create(this, reconnectUrl, errorMsg, new UpdateDialog.UpdateClickListener() {
                @Override
                public void onUpdateClick(String reconnectUrl) {
                    Log.i("StartActivity", "用户点击更新按钮，已打开浏览器跳转到: " + reconnectUrl);
                    clearDomainCache();
                    finishAndRemoveTask();
                }
            });

            if (updateDialog != null) {
                updateDialog.setOnDismissListener(this::onUpdateDialogDismissed);
            }
        } catch (Exception e) {
            Log.e("StartActivity", "显示更新弹窗失败", e);
            finishAndRemoveTask();
        }
    }

    /**
     * The isFinishing check keeps a dismiss that happens during shutdown from calling
     * finishAndRemoveTask a second time.
     */
    private void onUpdateDialogDismissed(DialogInterface dialog) {
        if (!isFinishing()) {
            Log.i("StartActivity", "用户关闭更新弹窗，退出应用");
            finishAndRemoveTask();
        }
    }
}
