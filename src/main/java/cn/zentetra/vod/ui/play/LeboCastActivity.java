/*
 * Hosts the screen that lets a user pick a nearby receiver and send the current video's play URL
 * to it through a singleton cast manager. Intent extras are read first and must include a video
 * bean and a non-empty URL. Manager callbacks are then registered, each re-posted to the main
 * thread, and tutorial slots are filled from start settings. Device search restarts on every
 * resume and stops on every pause. Selecting a device connects it, and a successful connect starts
 * playback, broadcasts ACTION_CAST_STARTED and closes the screen. Disconnects, and closing without
 * a connect, broadcast ACTION_CAST_STOPPED unless the screen was opened in from-cast-control mode.
 */
package cn.zentetra.vod.ui.play;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.StartSettings;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.ScreencastConfigBean;
import cn.zentetra.vod.bean.ScreencastTutorialBean;
import cn.zentetra.vod.bean.StartBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.lebo.LeboCastManager;
import cn.zentetra.vod.ui.browser.BrowserActivity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.INewPlayerListener;
import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import androidx.annotation.Nullable;

import adapter.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 乐播投屏页面
 *
 * 功能：
 * - 自动搜索并显示可用设备
 * - 显示投屏配置（使用教程/下载地址）
 * - 手动点击设备连接并投屏
 */
public class LeboCastActivity extends AppCompatActivity {

    public static final String TAG = "LeboCastActivity";

    // Intent 参数
    public static final String EXTRA_VOD_BEAN = "vod_bean";
    /**
     * Keys under which start() stores the video parameters and initData() reads them back; the two
     * sides must use the same strings.
     */
    public static final String EXTRA_PLAY_SOURCE_INDEX = "play_source_index";
    public static final String EXTRA_URL_INDEX = "url_index";
    public static final String EXTRA_PLAY_URL = "play_url";
    public static final String EXTRA_VIDEO_TITLE = "video_title";

    // 广播 Action
    public static final String ACTION_CAST_STARTED = "cn.zentetra.vod.CAST_STARTED";
    /**
     * Sent with no extras from onDestroy() and from handleDisconnect(); the started action carries
     * the device name under EXTRA_DEVICE_NAME.
     */
    public static final String ACTION_CAST_STOPPED = "cn.zentetra.vod.CAST_STOPPED";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private TextView titleView;
    private RecyclerView devicesRecyclerView;
    private View noDevicesView;
    private View refreshView;
    private View scanCastView;
    private View tutorialContainer;

    private DeviceListAdapter deviceAdapter;
    private LeboCastManager castManager;
    private RotateAnimation refreshAnimation;

    /**
     * Holds the current browse result; resetDeviceList(), startRefresh() and handleBrowseResult()
     * pass this same list instance to the adapter's setNewData().
     */
    private List<LelinkServiceInfo> devices = new ArrayList<>();
    /**
     * Set in handleConnect() and cleared in handleDisconnect(), together with connectedDevice.
     */
    private boolean isConnected = false;
    /**
     * Set by finishAfterDelay() once a connect succeeds, so that onDestroy() does not announce a
     * stop for a cast that has just started.
     */
    private boolean isClosing = false;
    private LelinkServiceInfo connectedDevice;

    // from_cast_control 模式：关闭页面时不发送 CAST_STOPPED
    private boolean fromCastControl = false;

    // 视频参数
    private VodBean vodBean;
    private int playSourceIndex;
    private int urlIndex;
    private String playUrl;
    private String videoTitle;

    // 配置数据
    private ScreencastConfigBean castConfig;
    // 教程列表
    private List<ScreencastTutorialBean.TutorialItem> tutorials = new ArrayList<>();

    // 标记刷新是否正在进行（防止重复点击）
    private boolean isRefreshing = false;

    // ==================== 启动方法 ====================

    /**
     * 启动乐播投屏页面
     */
    public static void start(Context context, VodBean vodBean,
                             int playSourceIndex, int urlIndex,
                             String playUrl, String videoTitle) {
        // Passes fromCastControl = false, so closing a screen opened this way broadcasts
        // ACTION_CAST_STOPPED unless a connect succeeded first.
        start(context, vodBean, playSourceIndex, urlIndex, playUrl, videoTitle, false);
    }

    /**
     * 启动乐播投屏页面（fromCastControl 为 true 时关闭页面不发送 CAST_STOPPED 广播）
     */
    public static void start(Context context, VodBean vodBean,
                             int playSourceIndex, int urlIndex,
                             String playUrl, String videoTitle,
                             boolean fromCastControl) {
        Intent intent = new Intent(context, LeboCastActivity.class);
        intent.putExtra(EXTRA_VOD_BEAN, vodBean);
        intent.putExtra(EXTRA_PLAY_SOURCE_INDEX, playSourceIndex);
        intent.putExtra(EXTRA_URL_INDEX, urlIndex);
        intent.putExtra(EXTRA_PLAY_URL, playUrl);
        intent.putExtra(EXTRA_VIDEO_TITLE, videoTitle);
        // This literal key has no constant; initData() reads the same string, and both places must
        // change together.
        intent.putExtra("from_cast_control", fromCastControl);
        context.startActivity(intent);
    }

    // ==================== 生命周期 ====================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 投屏总开关检查
        if (!StartSettings.isCastEnabled()) {
            // With the cast switch off, the activity shows a toast and finishes before any view or
            // manager setup runs.
            Toast.makeText(this, R.string.cast_feature_disabled, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 设置沉浸式状态栏和导航栏
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_system_bar));
        // Any mode other than explicit night counts as light, including an undefined night mask,
        // so light mode is the fallback.
        boolean isLightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
        
        // 设置系统栏图标颜色
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // In light mode the light-bar flags are set so the system draws dark icons on the
        // transparent status bar and the navigation bar; in night mode they are cleared.
        if (isLightMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (isLightMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Must come before initView(), because every findViewById() there resolves against this
        // layout.
        setContentView(R.layout.activity_lebo_cast);

        // Order matters: initView() creates the adapter and views that the manager callbacks
        // update, and setupManagerCallbacks() creates castManager before onResume() calls
        // startBrowse() through resetDeviceList().
        initData();
        initView();
        setupManagerCallbacks();
        initSettings();
        createRefreshAnimation();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the first show as well as on every return to the screen, so each visit begins
        // with an empty list and a fresh device search.
        resetDeviceList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Search stops whenever the screen leaves the foreground; an active refresh also has its
        // spinner cleared so it does not stay stuck after resume.
        castManager.stopBrowse();
        if (isRefreshing) {
            resetCastState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded here because onCreate() can finish before setupManagerCallbacks() when the cast
        // switch is off, leaving castManager null.
        if (castManager != null) {
            castManager.stopBrowse();
        }
        if (isRefreshing) {
            resetCastState();
        }
        if (castManager != null) {
            // Drops this activity's listeners from the shared manager so that later SDK callbacks
            // no longer reach a destroyed screen.
            castManager.clearListeners();
        }

        // 正在关闭（已开始投屏）或 from_cast_control 模式下不发送 CAST_STOPPED
        if (!isClosing && !fromCastControl) {
            // Closing by back, for example, sends CAST_STOPPED; a close triggered by
            // finishAfterDelay() or a from-cast-control launch does not.
            sendCastStoppedBroadcast();
        }
    }

    // ==================== 初始化 ====================

    private void initData() {
        Intent intent = getIntent();
        // Missing int extras default to index 0, and a missing from-cast-control flag defaults to
        // false.
        vodBean = intent.getParcelableExtra(EXTRA_VOD_BEAN);
        playSourceIndex = intent.getIntExtra(EXTRA_PLAY_SOURCE_INDEX, 0);
        urlIndex = intent.getIntExtra(EXTRA_URL_INDEX, 0);
        playUrl = intent.getStringExtra(EXTRA_PLAY_URL);
        videoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE);
        fromCastControl = intent.getBooleanExtra("from_cast_control", false);

        // A null bean, null URL or empty URL shows an error toast and finishes the activity.
        if (vodBean == null || playUrl == null || playUrl.isEmpty()) {
            Toast.makeText(this, R.string.cast_data_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    private void initView() {
        titleView = findViewById(R.id.tv_title);
        devicesRecyclerView = findViewById(R.id.rv_devices);
        noDevicesView = findViewById(R.id.ll_no_devices);
        refreshView = findViewById(R.id.iv_refresh);
        scanCastView = findViewById(R.id.iv_scan_cast);
        tutorialContainer = findViewById(R.id.tutorial_container);

        // Starts with the searching caption; handleBrowseResult() later replaces it with a device
        // count or a not-found message.
        titleView.setText(R.string.cast_device_searching);

        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(this::onBackClick);
        refreshView.setOnClickListener(this::onRefreshClick);

        // 扫描投屏按钮
        scanCastView.setOnClickListener(this::onScanClick);

        // 查看详情
        findViewById(R.id.tv_view_details).setOnClickListener(this::onDetailsClick);

        // 远程投屏
        findViewById(R.id.ll_remote_cast).setOnClickListener(this::onRemoteCastClick);

        // RecyclerView
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceListAdapter();
        devicesRecyclerView.setAdapter(deviceAdapter);

        // Tapping a row connects to that device; playback itself starts only when the connect
        // callback arrives.
        deviceAdapter.setOnDeviceClickListener(new DeviceListAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(LelinkServiceInfo device, int position) {
                if (device != null) {
                    connectDevice(device);
                }
            }
        });
    }

    private void initSettings() {
    }

    private void setupManagerCallbacks() {
        // The manager is a shared singleton, so the listeners set below replace any that an
        // earlier screen registered on it.
        castManager = LeboCastManager.getInstance(this);

        castManager.setBrowseListener(new IBrowseListener() {
            @Override
            public void onBrowse(int resultType, List<LelinkServiceInfo> services) {
                // Every SDK callback below is re-posted with runOnUiThread so that views are
                // touched only on the main thread.
                runOnUiThread(() -> handleBrowseResult(resultType, services));
            }
        });

        castManager.setServiceInfoParseListener(new IServiceInfoParseListener() {
            @Override
            public void onParseResult(int resultType, LelinkServiceInfo serviceInfo) {
                runOnUiThread(() -> handleParseResult(resultType, serviceInfo));
            }
        });

        castManager.setConnectListener(new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo serviceInfo, int type) {
                runOnUiThread(() -> handleConnect(serviceInfo, type));
            }

            @Override
            public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
                runOnUiThread(() -> handleDisconnect(what, extra));
            }
        });

        castManager.setNewPlayerListener(new INewPlayerListener() {
            @Override
            public void onStart(CastBean castBean) {
                runOnUiThread(() -> handleStart());
            }

            @Override
            public void onLoading(CastBean castBean) {
                runOnUiThread(() -> handleLoading());
            }

            @Override
            public void onPause(CastBean castBean) {
                runOnUiThread(() -> handlePause());
            }

            @Override
            public void onCompletion(CastBean castBean, int windowIndex) {
                runOnUiThread(() -> handleCompletion());
            }

            @Override
            public void onSeekComplete(CastBean castBean, int currentPosition) {
                runOnUiThread(() -> handleSeekComplete());
            }

            @Override
            public void onStop(CastBean castBean) {
                runOnUiThread(() -> handleStop());
            }

            @Override
            public void onError(CastBean castBean, int playState, int errCode) {
                // Only the play state is passed on; errCode is not used by handleError().
                runOnUiThread(() -> handleError(playState));
            }

            // Volume, position and info events are received but do nothing on this screen.
            @Override
            public void onVolumeChanged(CastBean castBean, float percent) {
            }

            @Override
            public void onPositionUpdate(CastBean castBean, long duration, long position) {
            }

            @Override
            public void onInfo(CastBean castBean, int type, int extra) {
            }

            @Override
            public void onInfo(CastBean castBean, int type, String info) {
            }
        });

        // Called after all four setters, so the manager hooks up the listeners it now holds.
        castManager.initListeners();
    }

    // ==================== 数据加载 ====================

    private void loadData() {
        // Tutorials are rendered into fixed slots and the config is cached for the details and
        // remote-cast buttons; neither step touches the cast manager.
        loadTutorials();
        loadConfig();
    }

    private void loadTutorials() {
        // Clearing first means a repeated call replaces the list instead of appending duplicates.
        tutorials.clear();
        List<StartBean.CastTutorial> castTutorials = StartSettings.getCastTutorials();
        if (castTutorials != null) {
            for (StartBean.CastTutorial ct : castTutorials) {
                if (ct == null) continue;
                ScreencastTutorialBean.TutorialItem item = new ScreencastTutorialBean.TutorialItem();
                item.setTutorialName(ct.getTitle());
                // A type of "external" in any letter case maps to 2 (open a URL); any other value,
                // including null, maps to 1 (show content). For example, "EXTERNAL" gives 2 and
                // "text" gives 1.
                item.setTutorialType("external".equalsIgnoreCase(ct.getType()) ? 2 : 1);
                item.setTutorialUrl(ct.getUrl());
                item.setTutorialContent(ct.getContent());
                tutorials.add(item);
            }
        }
        renderTutorials();
    }

    private void loadConfig() {
        ScreencastConfigBean config = new ScreencastConfigBean();
        // The tutorial URL is filled from the cast title setting and the TV download URL from the
        // cast subtitle setting; openInstructions() and openDownloadUrl() read these fields.
        config.setEnableScreencast(StartSettings.isCastEnabled() ? 1 : 0);
        config.setTutorialUrl(StartSettings.getCastTitle());
        config.setTvDownloadUrl(StartSettings.getCastSubtitle());
        castConfig = config;
        logConfig();
    }

    private void renderTutorials() {
        // Guards against a layout without the tutorial container; the slot updates below are
        // skipped in that case.
        if (tutorialContainer == null) {
            LogUtils.e(TAG, "\u95ba\u4f79\u7467\u923b\u80a9\u20ac\u572d\u61d3\u5a05\u6393\u7a09\u94cf\u5149\u6544");
            return;
        }

        // The layout has five fixed slots, ll_tutorial_1 to ll_tutorial_5, matched by
        // tutorialLayoutId() and tutorialTextId().
        int maxTutorials = 5;

        // Every slot is hidden first, so slots that were filled earlier and are no longer needed
        // stay hidden.
        for (int i = 1; i <= maxTutorials; i++) {
            View item = findViewById(tutorialLayoutId(i));
            if (item != null) {
                item.setVisibility(View.GONE);
            }
        }

        if (tutorials.isEmpty()) {
            return;
        }

        // Only the first five tutorials are shown; for example, seven tutorials fill slots 1 to 5
        // and the last two are dropped.
        int count = Math.min(tutorials.size(), maxTutorials);
        for (int i = 0; i < count; i++) {
            final ScreencastTutorialBean.TutorialItem tutorial = tutorials.get(i);
            int slotIndex = i + 1;
            bindTutorialItem(slotIndex, tutorial);
        }

        LogUtils.d(TAG, "教程 UI 已更新，显示数量: " + count);
    }

    private void setupInstructionLinks() {
        int[] names = {R.string.cast_instructions, R.string.cast_faq};
        // Fills slots 1 and 2 with the fixed instructions and FAQ labels; tapping either one shows
        // a not-available toast.
        for (int i = 0; i < names.length && i < 5; i++) {
            int slotIndex = i + 1;
            View item = findViewById(tutorialLayoutId(slotIndex));
            TextView nameView = findViewById(tutorialTextId(slotIndex));
            if (item != null && nameView != null) {
                nameView.setText(names[i]);
                item.setVisibility(View.VISIBLE);
                item.setOnClickListener(v -> onFeatureUnavailableClick(v));
            }
        }
    }

    private void logConfig() {
        if (castConfig == null) return;
        LogUtils.d(TAG, "更新配置UI: " + castConfig.getTvDownloadUrl());
    }

    private void bindTutorialItem(int slotIndex, ScreencastTutorialBean.TutorialItem tutorial) {
        // A slot missing either its row or its text view is left unchanged and hidden.
        View item = findViewById(tutorialLayoutId(slotIndex));
        TextView nameView = findViewById(tutorialTextId(slotIndex));
        if (item != null && nameView != null) {
            nameView.setText(tutorial.getTutorialName());
            // Each listener captures its own tutorial, so taps go to the matching item even after
            // the list is reloaded.
            item.setOnClickListener(v -> onTutorialItemClick(tutorial, v));
            item.setVisibility(View.VISIBLE);
        }
    }

    private void openTutorial(int tutorialId) {
        // Takes a 1-based id: openTutorial(3) selects tutorials.get(2), while 0 or a value above
        // the size shows the no-content toast.
        if (tutorialId > 0 && tutorialId <= tutorials.size()) {
            onTutorialSelected(tutorials.get(tutorialId - 1));
        } else {
            ToastUtils.showShort(R.string.no_tutorial_content);
        }
    }

    private int tutorialLayoutId(int index) {
        // Any index outside 2 to 5 falls back to slot 1; for example, 0 or 6 both return
        // ll_tutorial_1. tutorialTextId() uses the same rule.
        switch (index) {
            case 2:
                return R.id.ll_tutorial_2;
            case 3:
                return R.id.ll_tutorial_3;
            case 4:
                return R.id.ll_tutorial_4;
            case 5:
                return R.id.ll_tutorial_5;
            case 1:
            default:
                return R.id.ll_tutorial_1;
        }
    }

    private int tutorialTextId(int index) {
        switch (index) {
            case 2:
                return R.id.tv_tutorial_2;
            case 3:
                return R.id.tv_tutorial_3;
            case 4:
                return R.id.tv_tutorial_4;
            case 5:
                return R.id.tv_tutorial_5;
            case 1:
            default:
                return R.id.tv_tutorial_1;
        }
    }

    private void onTutorialSelected(ScreencastTutorialBean.TutorialItem tutorial) {
        // Type 1 shows only a toast here, unlike onTutorialItemClick(), which opens a detail
        // screen for the same type.
        if (tutorial.getTutorialType() == 1) {
            showTutorialMessage(tutorial.getTutorialName(), tutorial.getTutorialContent());
        } else if (tutorial.getTutorialType() == 2) {
            if (tutorial.getTutorialUrl() != null && !tutorial.getTutorialUrl().isEmpty()) {
                openUrlInApp(tutorial.getTutorialName(), tutorial.getTutorialUrl());
            }
        }
    }

    private void onTutorialItemClick(ScreencastTutorialBean.TutorialItem tutorial, View v) {
        // Type 1 opens the detail screen with the tutorial's name and content; type 2 opens the
        // URL in the in-app browser only when it is non-empty.
        if (tutorial.getTutorialType() == 1) {
            TutorialDetailActivity.start(this, tutorial.getTutorialName(), tutorial.getTutorialContent());
        } else if (tutorial.getTutorialType() == 2) {
            if (tutorial.getTutorialUrl() != null && !tutorial.getTutorialUrl().isEmpty()) {
                openUrlInApp(tutorial.getTutorialName(), tutorial.getTutorialUrl());
            }
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void createRefreshAnimation() {
        // Turns a full circle around the view's centre once per second and repeats with a linear
        // interpolator until resetCastState() clears it.
        refreshAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        refreshAnimation.setDuration(1000);
        refreshAnimation.setRepeatCount(Animation.INFINITE);
        refreshAnimation.setRepeatMode(Animation.RESTART);
        refreshAnimation.setInterpolator(this, android.R.anim.linear_interpolator);
    }

    private void onRefreshClick(View v) {
        // Ignores taps while a refresh is running; startRefresh() checks the same flag again.
        if (isRefreshing) return;
        startRefresh();
    }

    private void onScanClick(View v) {
        ScanCastTutorialActivity.start(this);
    }

    private void onDetailsClick(View v) {
        openInstructions();
    }

    private void onRemoteCastClick(View v) {
        openDownloadUrl();
    }

    private void onFeatureUnavailableClick(View v) {
        Toast.makeText(this, R.string.feature_not_available_yet, Toast.LENGTH_SHORT).show();
    }

    private void resetDeviceList() {
        // Clears the list and shows the empty view before starting the search, so results from a
        // previous visit are not shown.
        titleView.setText(R.string.cast_device_searching);
        devices.clear();
        deviceAdapter.setNewData(devices);
        devicesRecyclerView.setVisibility(View.GONE);
        noDevicesView.setVisibility(View.VISIBLE);
        castManager.startBrowse();
    }

    private void startRefresh() {
        // Sets the flag and disables the button before doing any work, so double taps cannot start
        // two refresh cycles.
        if (isRefreshing) return;
        isRefreshing = true;
        refreshView.startAnimation(refreshAnimation);
        titleView.setText(R.string.refreshing_device_list);

        refreshView.setEnabled(false);
        devices.clear();
        deviceAdapter.setNewData(devices);
        devicesRecyclerView.setVisibility(View.GONE);
        noDevicesView.setVisibility(View.VISIBLE);

        // Search is stopped, then restarted 500 ms later in refreshDevices(), giving the manager a
        // pause before the new search.
        castManager.stopBrowse();

        refreshView.postDelayed(() -> refreshDevices(), 500);
    }

    private void refreshDevices() {
        castManager.startBrowse();

        // After 15 s, onSearchTimeout() reports a network problem unless handleBrowseResult() has
        // already ended the refresh by clearing isRefreshing.
        refreshView.postDelayed(() -> onSearchTimeout(), 15000);
    }

    private void onSearchTimeout() {
        // When a browse result has already cleared the flag, the timeout does nothing.
        if (!isRefreshing) return;

        resetCastState();
        titleView.setText(R.string.search_timeout_check_network);
        Toast.makeText(this, R.string.network_timeout_check_settings, Toast.LENGTH_LONG).show();
        showNetworkError();
    }

    private void resetCastState() {
        // Shared end of a refresh, used by browse results, the timeout, onPause() and onDestroy():
        // it clears the flag, stops the spinner and re-enables the button.
        isRefreshing = false;
        refreshView.clearAnimation();
        refreshView.setEnabled(true);
    }

    private void connectDevice(LelinkServiceInfo device) {
        if (device == null) {
            Toast.makeText(this, R.string.device_info_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Both the row click and a parsed scan result end up here, so the URL check covers both
        // paths.
        if (playUrl == null || playUrl.isEmpty()) {
            Toast.makeText(this, R.string.play_url_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        titleView.setText(getString(R.string.connecting_device_name_fmt, device.getName()));
        Toast.makeText(this, getString(R.string.connecting_device_name_fmt, device.getName()), Toast.LENGTH_SHORT).show();

        // Connect runs asynchronously; the outcome arrives as handleConnect() or
        // handleDisconnect().
        castManager.connect(device);
    }

    private void startCasting() {
        if (playUrl == null || playUrl.isEmpty()) {
            Toast.makeText(this, R.string.play_url_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        titleView.setText(R.string.starting_cast);
        // Sends the play URL and title received in the intent to the connected device; progress
        // comes back through the new-player listener.
        castManager.playVideo(playUrl, videoTitle);
    }

    private void stopCast() {
        // Asks the manager to stop playback on the receiver and updates the caption.
        castManager.stopPlay();
        titleView.setText(R.string.cast_stopped);
    }

    // ==================== 链接打开 ====================

    private void openInstructions() {
        // Prefers the URL cached by loadConfig() and falls back to reading the setting directly
        // when the cache is null or empty. The URL is trimmed before use, and a blank result shows
        // the no-content toast.
        String instructionUrl = null;
        if (castConfig != null && castConfig.getTutorialUrl() != null && !castConfig.getTutorialUrl().isEmpty()) {
            instructionUrl = castConfig.getTutorialUrl();
        }
        if (instructionUrl == null || instructionUrl.isEmpty()) {
            instructionUrl = StartSettings.getCastTitle();
        }
        if (instructionUrl != null && !instructionUrl.trim().isEmpty()) {
            openUrlInApp(getString(R.string.cast_instructions), instructionUrl.trim());
        } else {
            ToastUtils.showShort(R.string.no_tutorial_content);
        }
    }

    private void openDownloadUrl() {
        // Uses the same cache-then-setting order as openInstructions(), but opens the result in an
        // outside app instead of the in-app browser.
        String downloadUrl = null;
        if (castConfig != null && castConfig.getTvDownloadUrl() != null && !castConfig.getTvDownloadUrl().isEmpty()) {
            downloadUrl = castConfig.getTvDownloadUrl();
        }
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            downloadUrl = StartSettings.getCastSubtitle();
        }
        if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
            openUrlExternal(downloadUrl.trim());
        } else {
            ToastUtils.showShort(R.string.no_download_url);
        }
    }

    private void openUrlExternal(String url) {
        // A failure to start the view intent, for example when no installed app handles the URL,
        // is logged and shown as a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "打开 URL 失败", e);
            ToastUtils.showShort(R.string.open_link_failed);
        }
    }

    private void openUrlInApp(String title, String url) {
        try {
            // BrowserActivity receives the URL and title under the plain keys "url" and "title".
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "应用内打开链接失败", e);
            ToastUtils.showShort(R.string.open_link_failed);
        }
    }

    // ==================== 投屏回调处理 ====================

    private void handleBrowseResult(int resultType, List<LelinkServiceInfo> services) {
        // A type-2 result that arrives during a refresh is ignored, so the spinner keeps running
        // until a type-1 result or the timeout.
        if (resultType == 2 && isRefreshing) {
            return;
        }

        // Any other result ends a refresh, including a type-2 result that arrives outside a
        // refresh.
        resetCastState();

        // Only type 1 replaces the list; for example, three services give the found-devices
        // caption with count 3 and make the list visible.
        if (resultType == 1) {
            devices.clear();
            if (services != null && !services.isEmpty()) {
                devices.addAll(services);
                titleView.setText(getString(R.string.found_devices_count_fmt, services.size()));
                devicesRecyclerView.setVisibility(View.VISIBLE);
                noDevicesView.setVisibility(View.GONE);
            } else {
                titleView.setText(R.string.no_cast_devices_found);
                devicesRecyclerView.setVisibility(View.GONE);
                noDevicesView.setVisibility(View.VISIBLE);
                showNoDeviceHint();
            }
            // The adapter receives the updated list whether it is now full or empty.
            deviceAdapter.setNewData(devices);
        }
    }

    private void handleParseResult(int resultType, LelinkServiceInfo serviceInfo) {
        // Type 1 with a device goes to connectDevice(); any other type shows the scan-failed
        // toast.
        if (resultType == 1) {
            if (serviceInfo != null) {
                Toast.makeText(this, R.string.scan_success_connecting, Toast.LENGTH_SHORT).show();
                connectDevice(serviceInfo);
            } else {
                Toast.makeText(this, R.string.scan_success_device_empty, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.scan_failed_retry, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleConnect(LelinkServiceInfo serviceInfo, int type) {
        // The connect state is stored before the UI updates so that it is already set when casting
        // starts.
        isConnected = true;
        connectedDevice = serviceInfo;
        String protocolName;
        // Types 1, 3 and 4 have fixed names; any other value is shown through protocol_fmt, so
        // type 2, for example, is formatted with "2".
        if (type == 1) {
            protocolName = "Lelink";
        } else if (type == 3) {
            protocolName = "DLNA";
        } else if (type == 4) {
            protocolName = "IM";
        } else {
            protocolName = getString(R.string.protocol_fmt, String.valueOf(type));
        }
        titleView.setText(getString(R.string.connected_protocol_device_fmt, protocolName, serviceInfo.getName()));
        Toast.makeText(this, R.string.connect_success_start_cast, Toast.LENGTH_SHORT).show();
        // Playback is requested, CAST_STARTED is broadcast with the device name, and the screen
        // then closes after 500 ms.
        startCasting();
        sendCastStartedBroadcast(serviceInfo.getName());
        finishAfterDelay();
    }

    private void handleDisconnect(int what, int extra) {
        isConnected = false;
        connectedDevice = null;
        titleView.setText(R.string.cast_device_searching);

        String errorMessage = getString(R.string.connection_disconnected);
        String detailMessage;

        // Three codes have their own message pair; every other code keeps the generic disconnect
        // message.
        if (what == 212011) {
            errorMessage = getString(R.string.device_offline_unavailable);
            detailMessage = getString(R.string.cast_disconnect_detail_offline);
        } else if (what == 212000) {
            errorMessage = getString(R.string.connection_timeout);
            detailMessage = getString(R.string.cast_disconnect_detail_timeout);
        } else if (what == 212001) {
            errorMessage = getString(R.string.connection_refused);
            detailMessage = getString(R.string.cast_disconnect_detail_refused);
        } else {
            // Unmapped codes show the raw values; for example, what = 5 and extra = 0 give "code:
            // 5, extra: 0".
            detailMessage = "code: " + what + ", extra: " + extra;
        }

        LogUtils.e(TAG, "连接断开: " + errorMessage + ", " + detailMessage);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

        // The detail toast follows the first toast after 2 s, so both messages can be read; an
        // empty detail string skips it.
        if (!detailMessage.isEmpty()) {
            // Handler() binds to the current thread's looper, which is the main thread because
            // this method runs through runOnUiThread.
            new Handler().postDelayed(() -> showToast(detailMessage), 2000);
        }

        // Each disconnect is announced to listeners, whether or not the screen stays open.
        sendCastStoppedBroadcast();
    }

    private void handleStart() {
        titleView.setText(R.string.cast_playing);
        Toast.makeText(this, R.string.start_cast_playing, Toast.LENGTH_SHORT).show();
    }

    private void handleLoading() {
        titleView.setText(R.string.buffering);
    }

    private void handlePause() {
        titleView.setText(R.string.cast_paused);
    }

    private void handleCompletion() {
        titleView.setText(R.string.cast_play_finished);
    }

    private void handleSeekComplete() {
        titleView.setText(R.string.seek_finished);
    }

    private void handleStop() {
        titleView.setText(R.string.cast_stopped);
    }

    private void handleError(int playState) {
        // States -1, -2 and -3 get their own messages; other states append the number, so 7, for
        // example, gives the generic error text followed by ": 7".
        titleView.setText(R.string.cast_play_error);

        String errorMessage = getString(R.string.cast_play_error);
        switch (playState) {
            case -3:
                errorMessage = getString(R.string.play_failed_unsupported_format);
                break;
            case -2:
                errorMessage = getString(R.string.play_failed_retry_later);
                break;
            case -1:
                errorMessage = getString(R.string.play_failed_check_device);
                break;
            default:
                errorMessage = getString(R.string.cast_play_error) + ": " + playState;
                break;
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void finishAfterDelay() {
        // The flag is set before the delayed finish so that onDestroy() skips the CAST_STOPPED
        // broadcast.
        isClosing = true;
        new Handler().postDelayed(() -> {
            finish();
        }, 500);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rewrites the empty-state texts only if both views exist in the layout;
     * showServiceUnavailable() and showNetworkError() follow the same pattern with different
     * strings.
     */
    private void showNoDeviceHint() {
        TextView tvTitle = findViewById(R.id.tv_no_devices_title);
        TextView tvDesc = findViewById(R.id.tv_no_devices_desc);

        if (tvTitle != null) {
            tvTitle.setText(R.string.cannot_find_cast_device);
        }
        if (tvDesc != null) {
            tvDesc.setText(R.string.ensure_same_network_tip);
        }
    }

    private void showServiceUnavailable() {
        TextView tvTitle = findViewById(R.id.tv_no_devices_title);
        TextView tvDesc = findViewById(R.id.tv_no_devices_desc);

        if (tvTitle != null) {
            tvTitle.setText(R.string.cast_service_unavailable);
        }
        if (tvDesc != null) {
            tvDesc.setText(R.string.retry_later_or_contact_support);
        }
    }

    private void showNetworkError() {
        TextView tvTitle = findViewById(R.id.tv_no_devices_title);
        TextView tvDesc = findViewById(R.id.tv_no_devices_desc);

        if (tvTitle != null) {
            tvTitle.setText(R.string.network_connect_failed);
        }
        if (tvDesc != null) {
            tvDesc.setText(R.string.check_network_and_retry);
        }
    }

    private void showTutorialMessage(String title, String content) {
        // Shows the title as a short toast, or the no-content text when the title is null.
        String message = title != null ? title : getString(R.string.no_tutorial_content);
        ToastUtils.showShort(message);
    }

    // ==================== 投屏状态广播 ====================

    private void sendCastStartedBroadcast(String deviceName) {
        // Implicit broadcast carrying the connected device's name; receivers filter on
        // ACTION_CAST_STARTED.
        Intent intent = new Intent(ACTION_CAST_STARTED);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        sendBroadcast(intent);
    }

    private void sendCastStoppedBroadcast() {
        Intent intent = new Intent(ACTION_CAST_STOPPED);
        sendBroadcast(intent);
    }
}
