package cn.zentetra.av.play;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import xyz.doikki.videoplayer.player.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Besides the player base class it implements VideoViewImpt, whose danmaku, speed and resolution
 * calls are overridden below; the resolution filter and the three prompt callbacks are static
 * fields, so a host sets them once for all player views.
 */
public class AvVideoView extends VideoView implements VideoViewImpt {

    private static final String TAG = "AvVideoView";
    /**
     * Prefix for stored positions; generateProgressKey appends url.hashCode(), so two URLs that
     * differ only in their query string get separate entries.
     */
    private static final String KEY_VIDEO_PROGRESS = "VIDEO_PROGRESS_";
    private static final String KEY_WAS_MANUALLY_PAUSED = "KEY_WAS_MANUALLY_PAUSED";

    // 自动保存进度的时间间隔（毫秒）
    private static final long AUTO_SAVE_INTERVAL = 10000; // 10秒
    // 保存的最小进度时长（毫秒）
    private static final int MIN_PROGRESS_TO_SAVE = 5000; // 5秒
    // 最大保存进度条目数量（避免存储过多数据）
    private static final int MAX_VIDEO_PROGRESS_COUNT = 100;
    // 最大弹幕触摸检测数量
    private static final int MAX_DANMAKU_TOUCH_COUNT = 50;
    // 弹幕触摸检测缓存时间（毫秒）
    private static final long DANMAKU_TOUCH_CACHE_TIME = 100;
    private static final long DANMAKU_BASE_DURATION_MS = 7000;
    private static final long DANMAKU_ACTIVE_WINDOW = 2000;
    private static final float DANMAKU_REFERENCE_WIDTH_PX = 1080.0f;
    // 清晰度切换的最小间隔（毫秒）
    private static final long MIN_RESOLUTION_SWITCH_INTERVAL = 1500;

    // HEVC解码失败相关常量
    private static final int MAX_CONSECUTIVE_ERRORS = 2; // 连续错误次数阈值
    /**
     * Together with MAX_CONSECUTIVE_ERRORS this sets the error rule in onError: a second error
     * less than 5000 ms after the previous recorded one reaches the threshold of 2 and takes the
     * resolution-prompt path instead of the normal error handling.
     */
    private static final long ERROR_INTERVAL_MS = 5000; // 错误间隔阈值（毫秒）

    // 用户首选清晰度持久化
    private static final String KEY_PREFERRED_RESOLUTION = "KEY_PREFERRED_RESOLUTION";
    /**
     * Unlike the progress and pause keys, the preferred-resolution and auto-apply keys carry no
     * URL part, so one saved choice applies to every video.
     */
    private static final String KEY_AUTO_APPLY_RESOLUTION = "KEY_AUTO_APPLY_RESOLUTION";

    // 控制调试日志的输出
    private static final boolean DEBUG_RESOLUTION = true;

    // 默认清晰度
    private static final String DEFAULT_PREFERRED_RESOLUTION = "自动";
    /**
     * With nothing saved, getPreferredResolution returns "自动" and auto-apply is on; since
     * parseM3u8ResolutionsDirectly adds an "自动" entry for the master URL, a first playback picks
     * that entry and plays the master playlist itself.
     */
    private static final boolean DEFAULT_AUTO_APPLY_RESOLUTION = true;

    /**
     * Overlay inflated from the view_last_frame layout; switchHd shows it before releasing the
     * player, and onPrepared or the error paths hide it again.
     */
    private View mMaskView;
    private BaseDanmakuParser mDanmakuParser;
    private TextView mResolutionSwitchTipTextView;
    private DanmakuView mDanmakuView;
    private View mResolutionSwitchTipView;

    /**
     * Main-looper handler that carries the periodic progress-save runnable and the posts from
     * handlePossibleHEVCError; each constructor replaces the instance made by this initializer
     * with an equivalent one.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Typed copy of the controller set in setVideoController; it supplies the try-see limit and
     * the fullscreen flag, and is the target of the reflective gesture-view cleanup.
     */
    private AvVideoController mAvVideoController;

    /**
     * Created in the same block as mDanmakuView, so the add methods dereference it after checking
     * only mDanmakuView.
     */
    private DanmakuContext mDanmakuContext;

    //保存播放地址以及请求头
    private Map<String, String> mCurrentHeaders;
    /**
     * Holds the URL as passed to setUrl, not the hinted form given to the player; it is the source
     * of the progress and pause-state keys, so changing it changes which stored entries are read
     * and written.
     */
    private String mCurrentUrl;
    /**
     * The currently scheduled auto-save runnable, or null when none is scheduled;
     * startProgressAutoSaveTask and stopProgressAutoSaveTask keep at most one chain alive through
     * it.
     */
    private Runnable mProgressSaveTask;
    /**
     * Position snapshot taken by setUrl and switchHd; onError and
     * parseHlsResolutionsAndApplyPreferred reuse it as the position to return to.
     */
    private long mCurrentPosition;
    /**
     * Set by pause and cleared by start; it is also written per URL to storage, and onPrepared
     * reloads it from there, so the stored value wins over the in-memory one at each prepare.
     */
    private boolean mWasManuallyPaused = false; // 记录用户是否手动暂停过

    // 待恢复的播放进度（用于清晰度切换）
    private long mPendingSeekPosition = -1;
    /**
     * Consumed by the next startPrepare, which resets it to false whether or not it blocked a
     * restore.
     */
    private boolean mDisableProgressRestoreOnce = false; // 一次性禁用进度恢复（试看：从 0 起播）

    /**
     * True from the moment switchHd begins a switch until onPrepared or onError handles the
     * result; while true, further switchHd calls are refused.
     */
    private boolean mIsResolutionSwitching = false; // 标记是否正在进行清晰度切换

    /**
     * Wall-clock time of the last accepted switch, used by the 1500 ms throttle in switchHd.
     */
    private long mLastResolutionSwitchTime = 0; // 上次清晰度切换的时间

    /**
     * Receives the hit entry's text, touch point, id, liked flag and mine flag from
     * checkDanmakuTouch.
     */
    private VideoViewImpt.DanmakuTouchListener mDanmakuTouchListener; // 弹幕触摸监听器
    /**
     * Stored by setDanmakuSize; the context's text scale is what actually changes the drawn size.
     */
    private String mDanmakuSize = "medium"; // 弹幕大小：small, medium, large
    /**
     * Read by updateDanmakuDisplayArea to choose a clip rectangle; any value other than "roll" or
     * "top" leaves the whole view visible.
     */
    private String mDanmakuArea = "bottom"; // 弹幕显示区域：roll（滚动）, top（顶部）, bottom（底部）
    /**
     * Written as the DanmakuView alpha by updateDanmakuOpacity.
     */
    private float mDanmakuOpacity = 1.0f; // 弹幕透明度 0.0-1.0
    /**
     * Used in two ways: as the DanmakuView scaleX and scaleY in applySafeViewScaling, and as a
     * multiplier on text size in most add methods and in the bounds estimate; addDanmaku(word,
     * islive) divides by it instead.
     */
    private float mDanmakuSizeScale = 1.0f; // 弹幕大小缩放比例
    /** 弹幕速度百分比：0–200。 */
    private int mDanmakuSpeedPercent = 100;
    // 弹幕时间轴播放倍速
    private volatile float mDanmakuPlaybackSpeed = 1.0f;
    // 上一次弹幕计时器时间，-1 表示需要重新对齐
    private volatile long mLastDanmakuTimerMs = -1;
    // 在该时间点之前强制刷新触摸边界
    private volatile long mTouchResyncDeadlineMs = 0;
    /**
     * Inflated from the hevc_error_tip layout by initHEVCErrorTipView; stays null if that layout
     * is not found.
     */
    private View mHEVCErrorTipView; // HEVC错误提示视图
    
    /**
     * Guards parseHlsResolutionsAndApplyPreferred against overlapping runs; it is set before work
     * starts and cleared inside each posted main-thread block.
     */
    private boolean mIsParsingResolutions = false; // 标记是否正在解析分辨率，防止并发解析
    private TextView mHEVCErrorMessageView; // HEVC错误消息TextView
    private View mHEVCSwitchQualityButton; // 切换画质按钮
    /**
     * Raw value as set; getEpisodeCount maps zero or negative to 1.
     */
    private int mEpisodeCount = 0; // 电影/剧集总集数，0 表示未知，不传则默认为 1
    
    // 连续错误计数与上次错误时间
    private int mConsecutiveErrorCount = 0;
    /**
     * Zero at start, so the first error is always more than 5000 ms after it and counts as error
     * number 1.
     */
    private long mLastErrorTime = 0;

    // 弹幕触摸检测相关
    private final List<DanmakuTouchInfo> mDanmakuTouchInfoList = new CopyOnWriteArrayList<>(); // 线程安全
    // 只读弹幕列表
    private final List<BaseDanmaku> mReadOnlyDanmakuList = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is read in the touch path and cleared on detach; once
     * onDetachedFromWindow clears it, only setDanmakuTouchEnabled(true) turns detection back on.
     */
    private volatile boolean mIsDanmakuTouchEnabled = true; // 是否启用弹幕触摸检测
    /**
     * Separate from mHandler so that onDetachedFromWindow can drop pending touch-bound updates
     * without touching the auto-save task.
     */
    private final Handler mTouchHandler = new Handler(Looper.getMainLooper());
    /**
     * Set for the duration of checkDanmakuTouch and reset in its finally block, so a call that
     * re-enters while a check is running returns false at once.
     */
    private boolean mIsTouchCheckRunning = false; // 防止重复触摸检测

    // 播放速度映射
    // 2.0x, 1.5x, 1.25x, 1.0x, 0.75x, 0.5x
    public float GetSpeed(int position) {
        // Maps a menu index to a playback rate in descending order; for example index 2 gives
        // 1.25f, and any index outside 0 to 5 gives normal speed 1.0f.
        switch (position) {
            case 0:
                return 2.0f;
            case 1:
                return 1.5f;
            case 2:
                return 1.25f;
            case 3:
                return 1.0f;
            case 4:
                return 0.75f;
            case 5:
                return 0.5f;
            default:
                return 1.0f;
        }
    }


    /**
     * Every constructor obtains the shared DanmuBitmapCache for the context, which supplies the
     * like icons; the views themselves are built later in initView, which the superclass calls.
     */
    public AvVideoView(@NonNull Context context) {
        super(context);
        mHandler = new Handler(Looper.getMainLooper());
        bitmapCache = DanmuBitmapCache.getInstance(context);
    }

    public AvVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(Looper.getMainLooper());
        bitmapCache = DanmuBitmapCache.getInstance(context);
    }

    public AvVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHandler = new Handler(Looper.getMainLooper());
        bitmapCache = DanmuBitmapCache.getInstance(context);
    }

    /**
     * Assigned in the constructors even though it is declared here; the liked-danmaku methods ask
     * it for icon drawables sized in pixels.
     */
    private DanmuBitmapCache bitmapCache;

    /**
     * Creates a right-to-left scrolling danmaku stamped with the danmaku view's current time, so
     * it appears immediately, and records it for tap detection with id -1; removeDanmakuById and
     * updateDanmakuLikeState ignore ids of 0 or less, so this entry cannot be targeted by id.
     */
    @Override
    public void addDanmaku(String word, boolean islive) {
        if (mDanmakuView == null) {
            return;
        }
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null) {
            return;
        }
        if (islive) {
            danmaku.isLive = true;
            danmaku.priority = 1;  // 设置直播弹幕优先级
            danmaku.borderColor = android.graphics.Color.TRANSPARENT;
        } else {
            danmaku.isLive = false;
            danmaku.priority = 0;  // 设置普通弹幕优先级
            danmaku.borderColor = android.graphics.Color.TRANSPARENT;
        }
        danmaku.text = word;
        
        // 中号字体，配合缩放比例；大小设置由弹幕上下文的字号缩放统一应用（setDanmakuSize）
        int baseSizeInDp = getDanmakuSizeInDp("medium");
        // Divides the 22 dp medium size by the view scale so that, after applySafeViewScaling
        // enlarges or shrinks the whole view, the on-screen size stays near 22 dp; scale 1.2 gives
        // 22 / 1.2 = 18.33, truncated to 18 dp, and scale 0.8 gives 27.5, truncated to 27 dp.
        float adjustedSize = baseSizeInDp * (mDanmakuSizeScale > 0 ? (1f / mDanmakuSizeScale) : 1f);
        int adjustedSizeInDp = (int) adjustedSize;
        danmaku.textSize = ConvertUtils.dp2px(adjustedSizeInDp);
        
        danmaku.textColor = android.graphics.Color.WHITE;

        // 设置弹幕描边颜色为灰色
        danmaku.textShadowColor = 0xff888888;
        // Uses the danmaku timer, not the player position, so the item starts now even if the two
        // clocks differ.
        danmaku.setTime(mDanmakuView.getCurrentTime());
        mDanmakuView.addDanmaku(danmaku);
        
        // 记录到触摸检测列表
        addTouchInfoWithMeta(danmaku, -1L, false, islive, word);
    }

    // 设置播放地址
    @Override
    public void setUrl(final String url, Map headers) {
        // Delegates with type "auto", letting PlayableUrlUtils decide from the URL whether it is
        // HLS.
        setUrl(url, headers, "auto");
    }

    /**
     * 设置播放地址，支持指定播放类型
     * 
     * @param url     播放地址
     * @param headers 请求头
     * @param type    播放类型：auto(自动检测), m3u8(强制HLS), mp4(强制MP4)
     */
    public void setUrl(final String url, Map headers, String type) {
        // 保存当前手动暂停状态，防止在URL设置过程中被重置
        boolean wasManuallyPaused = mWasManuallyPaused || (!isPlaying());
        // The requested type is reconciled with the URL first; exoUrl is the URL carrying a
        // content-type hint and is handed to the player only on the direct path below, while
        // mCurrentUrl keeps the original. The wasManuallyPaused value captured just above treats
        // any view that is not playing as paused.
        String playType = PlayableUrlUtils.reconcilePlayType(type, url);
        String exoUrl = PlayableUrlUtils.ensureExoContentTypeHint(url, playType);
        LogUtils.d(TAG, "设置播放地址: type=" + playType + ", hls=" + PlayableUrlUtils.isHlsUrl(url)
                + ", contentHintApplied=" + (url == null ? exoUrl != null : !url.equals(exoUrl)));
        mCurrentUrl = url;
        mCurrentHeaders = headers;
        // 如果当前在 PlaybackState，先保存当前进度而不是重置
        if (isInPlaybackState()) {
            // Only when the player is in a playback state is the position captured; it becomes the
            // pending seek so that the next onPrepared resumes at the same point, for example
            // after switching from one stream URL to another at 95000 ms.
            mCurrentPosition = getCurrentPosition();
            mPendingSeekPosition = mCurrentPosition; // 用于恢复
            debugLog("保存当前播放进度用于URL切换: " + mCurrentPosition + "ms");
        }

        // A URL counts as HLS when the type is forced to m3u8, or when the type is auto and the
        // URL looks like HLS; only such URLs that also contain "master.m3u8" are sent to the
        // resolution parser.
        boolean isM3u8 = "m3u8".equals(playType) || ("auto".equals(playType) && PlayableUrlUtils.isHlsUrl(url));
        // 仅 master.m3u8 走清晰度解析
        if (isM3u8 && url != null && url.contains("master.m3u8")) {
            // This path sets no player URL yet: the parser later calls super.setUrl on the main
            // thread with the chosen variant, and the pause flag captured above is not re-applied
            // here.
            parseHlsResolutionsAndApplyPreferred(url, headers);
        } else {
            // 不是master.m3u8，直接播放
            // 恢复暂停状态标志
            mWasManuallyPaused = wasManuallyPaused;
            debugLog("setUrl后设置暂停状态: " + mWasManuallyPaused);
            // The player receives the hinted URL, while storage keys keep using mCurrentUrl.
            super.setUrl(exoUrl, headers);
        }
    }


    /**
     * 添加弹幕，支持四种属性。
     *
     * @param word     弹幕文字
     * @param islive   是否为直播弹幕（带白色描边）
     * @param size     弹幕大小：small(18dp)，其他(22dp)
     * @param position 弹幕显示位置：top(顶部), bottom(底部), roll(滚动)
     * @param colour   弹幕颜色：white, red, orange, yellow, green, cyan,
     *                 blue, purple, pink, dark_blue
     */
    @Override
    public void addDanmaku(String word, boolean islive, String size, String position, String colour) {
        // Maps position to a danmaku type, with any unknown value scrolling right to left like
        // "roll"; a null position, size or colour string throws NullPointerException from the
        // string switch statements.
        if (mDanmakuView == null) {
            return;
        }
        int type;
        switch (position) {
            case "top":
                type = BaseDanmaku.TYPE_FIX_TOP;
                break;
            case "bottom":
                type = BaseDanmaku.TYPE_FIX_BOTTOM;
                break;
            case "roll":
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
            default:
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
        }
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null) {
            return;
        }
        if (islive) {
            danmaku.isLive = true;
            danmaku.priority = 1;                       // 设置直播弹幕优先级
            danmaku.borderColor = android.graphics.Color.WHITE;       // 设置弹幕描边颜色
        } else {
            danmaku.isLive = false;
            danmaku.priority = 0;                     // 设置普通弹幕优先级
            danmaku.borderColor = android.graphics.Color.TRANSPARENT; // 去除弹幕描边
        }
        danmaku.text = word;
        // Size comes from getDanmakuFontSizeInDp, which has no large case, and here it is not
        // multiplied by mDanmakuSizeScale, unlike the timed add methods.
        danmaku.textSize = ConvertUtils.dp2px(getDanmakuFontSizeInDp(size));
        danmaku.textColor = getDanmakuColor(colour);

        // 设置弹幕描边颜色为灰色
        danmaku.textShadowColor = 0xff888888;
        // Stamped with the current danmaku time; live items get priority 1 and a white border,
        // others priority 0 and no border.
        danmaku.setTime(mDanmakuView.getCurrentTime());
        mDanmakuView.addDanmaku(danmaku);
        
        // 记录到触摸检测列表
        addTouchInfoWithMeta(danmaku, -1L, false, islive, word);
    }

    /**
     * Layers are added to the player container in this order, so the tip, mask and HEVC tip sit
     * above the danmaku layer unless a later bringToFront changes the stacking.
     */
    @Override
    public void initView() {
        super.initView();
        initDanmakuView();
        initResolutionSwitchTipView();

        // 初始化遮罩视图
        initMaskView();
        
        // 初始化HEVC错误提示视图
        initHEVCErrorTipView();
    }




    /**
     * Creates the danmaku view, its context and an empty parser on the first call; later calls
     * skip creation but still re-attach the view to the container.
     */
    private void initDanmakuView() {
        if (mDanmakuView == null) {
            mDanmakuView = new DanmakuView(getContext());
            mDanmakuView.enableDanmakuDrawingCache(true);
            Log.d("AvVideoView", "initDanmakuView: 创建DanmakuView实例");
            
            // 设置回调
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }

                @Override
                public void updateTimer(DanmakuTimer timer) {
                    if (timer == null) {
                        return;
                    }
                    // The danmaku library advances its timer at real-time rate; this callback adds
                    // delta times (speed - 1) on top. With a 16 ms tick at speed 1.5 it adds 8 ms,
                    // so the timer moves 24 ms; at speed 0.5 it subtracts 8 ms, leaving 8 ms.
                    long now = timer.currMillisecond;
                    float speed = mDanmakuPlaybackSpeed;
                    // A value of -1 marks a new baseline after a seek or speed change; the first
                    // tick then only records the time, so a jump is never multiplied by the speed
                    // factor.
                    if (mLastDanmakuTimerMs < 0) {
                        mLastDanmakuTimerMs = now;
                        forceRefreshTouchBoundsIfNeeded(now);
                        return;
                    }
                    // 按倍速额外推进弹幕时间轴
                    long delta = now - mLastDanmakuTimerMs;
                    if (delta != 0 && speed != 1f) {
                        long adjustedDelta = (long) (delta * (speed - 1f));
                        if (adjustedDelta != 0) {
                            timer.add(adjustedDelta);
                        }
                    }
                    // Stores the value after the adjustment, so the next delta measures only the
                    // library's own advance and the added time is not counted twice.
                    mLastDanmakuTimerMs = timer.currMillisecond;
                    forceRefreshTouchBoundsIfNeeded(mLastDanmakuTimerMs);
                }

                @Override
                public void drawingFinished() {
                }

                @Override
                public void prepared() {
                    // Starts the danmaku view as soon as it is prepared, then notifies the host
                    // listener; exceptions from the listener are logged so they do not escape the
                    // library callback.
                    if (mDanmakuView != null) {
                        Log.d("AvVideoView", "initDanmakuView: DanmakuView prepared，开始start()");
                        mDanmakuView.start();
                    } else {
                        Log.d("AvVideoView", "initDanmakuView: DanmakuView prepared回调时为null");
                    }
                    if (danmakuPreparedListener != null) {
                        try {
                            danmakuPreparedListener.onDanmakuPrepared();
                        } catch (Exception e) {
                            Log.e("AvVideoView", "调用OnDanmakuPreparedListener失败", e);
                        }
                    }
                }
            });
            
            mDanmakuContext = DanmakuContext.create();
            // 使用 SpannedCacheStuffer 并禁用重复合并，以支持 Span 渲染
            SpannedCacheStuffer cacheStuffer = new SpannedCacheStuffer();
            // Duplicate merging is off so each added item is drawn, and the visible count is not
            // limited; scroll speed is left to the timer stretching above, since a second factor
            // here would compound with it.
            mDanmakuContext.setDanmakuStyle(0, 3)
                    .setCacheStuffer(cacheStuffer, null)
                    .setDuplicateMergingEnabled(false)
                    .setMaximumVisibleSizeInScreen(-1) // 不限制最大可见弹幕数量
                    // 固定为 1.0，实际倍速由 updateTimer 中的时间轴调整实现
                    .setScrollSpeedFactor(1.0f)
                    .setMaximumLines(null)
                    .setDanmakuMargin(10);

            Log.d("AvVideoView", "弹幕系统初始化完成，使用SpannedCacheStuffer支持ImageSpan渲染");

            // The parser yields an empty collection, so every danmaku shown comes from the add
            // methods below.
            mDanmakuParser =
                    new BaseDanmakuParser() {
                        @Override
                        public IDanmakus parse() {
                            return new Danmakus();
                        }
                    };
        }
        // A view that already has a parent cannot be added again, so it is removed first; this
        // lets repeated initView calls reuse the same DanmakuView.
        mPlayerContainer.removeView(mDanmakuView);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPlayerContainer.addView(mDanmakuView, layoutParams);
        
        // 应用大小缩放到弹幕容器
        if (mDanmakuSizeScale > 0) {
            // Posted because the view has no size before layout, and applySafeViewScaling needs
            // width and height to set its pivot.
            mDanmakuView.post(() -> updateDanmakuContext());
        }
        
        // Raises the controller above the danmaku layer so its controls draw on top and receive
        // touches first.
        if (mVideoController != null) {
            mVideoController.bringToFront();
        }
    }

    /**
     * Looks up layout and id by name; if the layout is not found its id is 0, inflate throws, and
     * the catch leaves the tip fields null so show and hide do nothing.
     */
    private void initResolutionSwitchTipView() {
        try {
            int layoutId = getResources().getIdentifier("resolution_switch_tip", "layout", getContext().getPackageName());
            int textViewId = getResources().getIdentifier("tv_resolution_switch_tip", "id", getContext().getPackageName());
            
            mResolutionSwitchTipView = LayoutInflater.from(getContext()).inflate(layoutId, null);
            mResolutionSwitchTipTextView = mResolutionSwitchTipView.findViewById(textViewId);
            
            // 初始时隐藏提示视图
            mResolutionSwitchTipView.setVisibility(View.GONE);
            
            // 添加到播放器容器中
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The tip is added after the danmaku layer, which puts it on top; the two bringToFront
            // calls then lift the danmaku layer and the controller above it.
            mPlayerContainer.addView(mResolutionSwitchTipView, layoutParams);
            if (mDanmakuView != null) {
                mDanmakuView.bringToFront();
            }
            if (mVideoController != null) {
                mVideoController.bringToFront();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "初始化清晰度切换提示视图失败: " + e.getMessage());
        }
    }

    /**
     * If the message contains the switching phrase, the resolution name between that phrase and
     * the fixed suffix is coloured. For "正在为您切换为720P清晰度，请稍等..." the start index is 7 and the
     * suffix begins at 11, so "720P" is wrapped in a font tag; other messages are set as plain
     * text.
     */
    private void showResolutionSwitchTip(String message) {
        if (mResolutionSwitchTipView != null && mResolutionSwitchTipTextView != null) {
            try {
                // 检查是否包含清晰度名称，如果有则添加颜色
                if (message.contains("正在为您切换为")) {
                    // 提取清晰度名称
                    int startIndex = message.indexOf("正在为您切换为") + 7; // "正在为您切换为"长度为7
                    int endIndex = message.indexOf("清晰度，请稍等...");
                    if (endIndex > startIndex) {
                        String resolutionName = message.substring(startIndex, endIndex);
                        // 使用HTML格式设置浅蓝色
                        String formattedMessage = "正在为您切换为<font color='#64B5F6'>" + resolutionName + "</font>清晰度，请稍等...";
                        mResolutionSwitchTipTextView.setText(android.text.Html.fromHtml(formattedMessage, android.text.Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        mResolutionSwitchTipTextView.setText(message);
                    }
                } else {
                    mResolutionSwitchTipTextView.setText(message);
                }
                
                mResolutionSwitchTipView.setVisibility(View.VISIBLE);
                
                // 加载淡入动画
                int animId = getResources().getIdentifier("fade_in", "anim", getContext().getPackageName());
                // The animation is found by name; a failed load throws into the catch, which still
                // makes the tip visible.
                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), animId);
                mResolutionSwitchTipView.startAnimation(fadeIn);
            } catch (Exception e) {
                LogUtils.e(TAG, "加载淡入动画失败: " + e.getMessage());
                // 如果动画加载失败，至少显示视图
                mResolutionSwitchTipView.setVisibility(View.VISIBLE);
            }
        }
    }


    private void hideResolutionSwitchTip() {
        // Runs only for a visible tip; the view is set to GONE in onAnimationEnd, so it remains
        // visible while it fades out.
        if (mResolutionSwitchTipView != null && mResolutionSwitchTipView.getVisibility() == VISIBLE) {
            try {
                int animId = getResources().getIdentifier("fade_out", "anim", getContext().getPackageName());
                Animation fadeOut = AnimationUtils.loadAnimation(getContext(), animId);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 动画结束，隐藏视图
                        mResolutionSwitchTipView.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mResolutionSwitchTipView.startAnimation(fadeOut);
            } catch (Exception e) {
                LogUtils.e(TAG, "加载淡出动画失败: " + e.getMessage());
                // 如果动画加载失败，至少隐藏视图
                mResolutionSwitchTipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * DEBUG_RESOLUTION is a compile-time true, so every call logs.
     */
    private void debugLog(String message) {
        if (DEBUG_RESOLUTION) {
            LogUtils.d("AvVideoView", message);
        }
    }

    /**
     * 按插入顺序获取LinkedHashMap中指定索引的值
     *
     * @param map   要查找的LinkedHashMap
     * @param index 要获取的索引
     * @return 指定索引的值
     */
    public static String getValueFromLinkedMap(LinkedHashMap<String, String> map, int index) {
        // Walks the keys in insertion order, so the cost grows with the index; for {"720P": a,
        // "480P": b}, index 1 returns b, and a negative or too-large index returns null.
        int count = 0;
        for (String key : map.keySet()) {
            if (count == index) {
                return map.get(key);
            }
            count++;
        }
        return null;
    }

    // 设置后端下发的清晰度列表及宿主播放的清晰度
    public void setHds(LinkedHashMap<String, String> map, String current) {
            // A non-empty map locks resolution data to the backend:
            // parseHlsResolutionsAndApplyPreferred will then pick a URL from this map instead of
            // fetching the master playlist; current is stored as-is, even if null.
            this.mHdMap = map;
        mLockHdMapFromBackend = (map != null && !map.isEmpty());
            // The quality the host plays becomes current.
            mCurHd = current;
    }

    /**
     * After this call a master URL is parsed again, though the map from setHds stays until a parse
     * replaces it.
     */
    public void clearBackendHdMapLock() {
        mLockHdMapFromBackend = false;
    }

    // 清晰度相关字段
    private LinkedHashMap<String, String> mHdMap;
    /**
     * Starts as "自动", the same label used for the master playlist entry.
     */
    private String mCurHd = DEFAULT_PREFERRED_RESOLUTION;
    private boolean mLockHdMapFromBackend = false;
    // 全局清晰度过滤器（由宿主设置）
    private static volatile ResolutionFilter sGlobalResolutionFilter;

    /**
     * Static, so it applies to every instance; switchHd and the playlist parser read it on each
     * use.
     */
    public static void setGlobalResolutionFilter(ResolutionFilter filter) {
        sGlobalResolutionFilter = filter;
        LogUtils.d(TAG, "已设置全局清晰度过滤器: " + (filter != null));
    }

    // 全局登录弹窗回调
    private static volatile LoginPrompt sLoginPrompt;

    /**
     * Static login prompt used by switchHd when the filter reports a login block; without it a
     * toast is shown instead.
     */
    public static void setLoginPrompt(LoginPrompt prompt) {
        sLoginPrompt = prompt;
    }

    // 全局付费购买弹窗回调
    private static volatile PremiumPrompt sPremiumPrompt;

    /**
     * Static member prompt, also used when a resolution maps to an empty URL.
     */
    public static void setPremiumPrompt(PremiumPrompt prompt) {
        sPremiumPrompt = prompt;
    }

    // 全局付费观看弹窗回调
    private static volatile PpvPrompt sPpvPrompt;

    /**
     * Static pay-per-view prompt that receives the coin count from the filter.
     */
    public static void setPpvPrompt(PpvPrompt prompt) {
        sPpvPrompt = prompt;
    }

    /**
     * 若设置了全局过滤器，用其过滤清晰度列表；过滤结果为空或出错时保留原列表
     */
    private static LinkedHashMap<String, String> applyResolutionFilterIfNeeded(LinkedHashMap<String, String> map) {
        // The filter result replaces the map only when it is non-null and non-empty; an empty
        // result, a missing filter or a thrown error keeps the input, so a filter that removes
        // every entry still leaves the full list.
        if (map != null && !map.isEmpty()) {
            ResolutionFilter filter = sGlobalResolutionFilter;
            if (filter == null) {
                return map;
            }
            try {
                LinkedHashMap<String, String> filtered = filter.filter(map);
                if (filtered != null && !filtered.isEmpty()) {
                    map = filtered;
                }
                return map;
            } catch (Throwable t) {
                LogUtils.e(TAG, "清晰度过滤器执行异常: " + t.getMessage());
                return map;
            }
        }
        return map;
    }

    /**
     * Returns "自动" for a null or empty map, so callers always get a label.
     */
    private String getFirstKey(LinkedHashMap<String, String> map) {
        if (map != null && !map.isEmpty()) {
            return map.keySet().iterator().next();
        } else {
            return DEFAULT_PREFERRED_RESOLUTION;
        }
    }


    @Override
    public void onError() {
        // 检测连续错误，可能是HEVC解码失败
        long currentTime = System.currentTimeMillis();
        // Counts errors that arrive within 5000 ms of the last recorded one. Starting from
        // mLastErrorTime 0, an error at T sets the count to 1 and records T; another at T + 3000
        // makes it 2 and goes to handlePossibleHEVCError. That early return skips super.onError,
        // the time update and the pending-seek reset.
        if (currentTime - mLastErrorTime < ERROR_INTERVAL_MS) {
            mConsecutiveErrorCount++;
            LogUtils.w(TAG, "连续错误次数: " + mConsecutiveErrorCount);
            
            // 如果连续错误达到阈值，可能是HEVC解码失败
            if (mConsecutiveErrorCount >= MAX_CONSECUTIVE_ERRORS) {
                LogUtils.e(TAG, "检测到连续错误，可能是HEVC解码失败");
                handlePossibleHEVCError();
                return;
            }
        } else {
            // 重置错误计数
            mConsecutiveErrorCount = 1;
        }
        // Recorded only on paths below the threshold.
        mLastErrorTime = currentTime;
        
        // 调用父类处理
        super.onError();

        // 错误时清除待恢复的进度
        if (mPendingSeekPosition > 0) {
            // Drops the queued seek so a failed source does not seek on a later prepare.
            LogUtils.e(TAG, "播放器出错，重置待恢复的进度");
            mPendingSeekPosition = -1;
        }

        // 如果正在切换清晰度，处理错误
        if (mIsResolutionSwitching) {
            // A switch that ends in an error resets the switch UI and, if URL, headers and a
            // positive position are all known, queues the pre-switch position again for the next
            // prepare; no URL is reloaded here.
            mIsResolutionSwitching = false;
            hideResolutionSwitchTip();
            hideMask(); // 隐藏遮罩
            showResolutionSwitchTip("清晰度切换失败");
            postDelayed(() -> hideResolutionSwitchTip(), 2000);

            // 尝试恢复到上一个清晰度
            if (mCurrentUrl != null && mCurrentHeaders != null && mCurrentPosition > 0) {
                LogUtils.d(TAG, "尝试恢复到上一个清晰度和进度");
                mPendingSeekPosition = mCurrentPosition; // 设置待恢复的进度
            }
        }
    }

    /**
     * 处理疑似HEVC解码失败：暂停播放并提示切换到推荐清晰度
     */
    private void handlePossibleHEVCError() {
        // Marks the decode failure, pauses (which saves progress and the pause flag), then posts
        // the tip and the listener call to the main thread; the counter is reset so later errors
        // start counting afresh.
        LogUtils.w(TAG, "设备HEVC支持: " + DeviceCapabilityChecker.supportsHEVC() + ", 4K支持: "
                + DeviceCapabilityChecker.supports4K());
        String currentHd = mCurHd;
        if (currentHd == null) {
            currentHd = "未知";
        }
        mHEVCDecodeFailed = true;
        String recommendedResolution = DeviceCapabilityChecker.getRecommendedResolutionOnHEVCError();
        LogUtils.e(TAG, "HEVC解码失败，当前清晰度: " + currentHd + ", 推荐清晰度: " + recommendedResolution);
        pause();
        final String currentResolution = currentHd;
        mHandler.post(() -> showHEVCErrorTip(currentResolution, recommendedResolution));
        if (mHEVCErrorListener != null) {
            mHandler.post(() -> mHEVCErrorListener.onHEVCDecodeFailed(currentResolution, recommendedResolution));
        }
        mConsecutiveErrorCount = 0;
    }

    /**
     * Order matters: the flag is set and progress saved while the player still reports a playback
     * state, then the player and danmaku pause, auto-saving stops, and the flag is stored for this
     * URL.
     */
    @Override
    public void pause() {
        // 确保设置暂停标记
        mWasManuallyPaused = true;

        // 在暂停前立即保存当前进度
        if (isInPlaybackState()) {
            saveVideoProgress();
        }
        
        super.pause();
        // 暂停弹幕
        if (isInPlaybackState()) {
            if (mDanmakuView != null && mDanmakuView.isPrepared()) {
                mDanmakuView.pause();
            }
        }
        // 停止自动保存进度任务
        stopProgressAutoSaveTask();
        // 保存暂停状态
        if (mCurrentUrl != null) {
            String pauseStateKey = generatePauseStateKey(mCurrentUrl);
            SPUtils.getInstance().put(pauseStateKey, mWasManuallyPaused);
            debugLog("保存暂停状态: " + mWasManuallyPaused + ", URL: " + mCurrentUrl);
        }
    }

    /**
     * Clears the pause flag in memory and in storage before starting, so the next onPrepared does
     * not re-pause, and restarts the 10-second save loop.
     */
    @Override
    public void start() {
        // 用户主动启动播放，清除手动暂停标记
        mWasManuallyPaused = false;
        // 同时更新持久化状态
        if (mCurrentUrl != null) {
            String pauseStateKey = generatePauseStateKey(mCurrentUrl);
            SPUtils.getInstance().put(pauseStateKey, false);
        }
        super.start();
        debugLog("调用了 start() 方法，清除手动暂停标记");
        // 重新启动自动保存进度任务
        startProgressAutoSaveTask();
    }

    /**
     * Resumes danmaku only when they are prepared and paused, keeping them in step with the video.
     */
    @Override
    public void startInPlaybackState() {
        super.startInPlaybackState();
        // 在播放状态下，确保弹幕也在播放
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }

    /**
     * The typed reference is stored before the base call; the gesture cleanup is posted because
     * the controller's children may not exist yet.
     */
    public void setVideoController(@NonNull AvVideoController controller) {
        mAvVideoController = controller;
        super.setVideoController(controller);
        mVideoController = controller;
        // 下一帧移除旧手势视图并调整层级
        post(this::ensureModernGestureViewOnly);
    }

    /**
     * Calls a private controller method by reflection; any failure, including a renamed method, is
     * swallowed, leaving the layers as they were. The posted block then lifts danmaku and
     * controller back on top.
     */
    private void ensureModernGestureViewOnly() {
        if (mAvVideoController != null) {
            try {
                // 通过反射调用 AvVideoController 的 removeAllExistingGestureViews
                Method m = AvVideoController.class.getDeclaredMethod("removeAllExistingGestureViews");
                m.setAccessible(true);
                m.invoke(mAvVideoController);
                // 再次调整弹幕层与控制器的层级
                mAvVideoController.post(() -> {
                    if (mDanmakuView != null) {
                        mDanmakuView.bringToFront();
                    }
                    mAvVideoController.bringToFront();
                });
            } catch (Exception ignore) {}
        }
    }

    /**
     * Restores a stored position only if restore is not disabled, the URL is known and no seek is
     * already queued. A saved 3000 ms is below the 5000 ms minimum and ignored; a saved 120000 ms
     * with a try-see limit of 60000 ms is capped to 0 and not queued, so play starts from the
     * beginning.
     */
    @Override
    public void startPrepare(boolean reset) {
        // 从存储中恢复播放进度
        if (!mDisableProgressRestoreOnce && mCurrentUrl != null && mPendingSeekPosition <= 0) {
            String progressKey = generateProgressKey(mCurrentUrl);
            long savedPosition = SPUtils.getInstance().getLong(progressKey, 0);
            if (savedPosition > MIN_PROGRESS_TO_SAVE) {
                long cap = capPositionForTrySee(savedPosition);
                if (cap > 0) {
                    mPendingSeekPosition = cap;
                    debugLog("从存储中恢复播放进度: " + cap + "ms, URL: " + mCurrentUrl);
                }
            }
        }
        mDisableProgressRestoreOnce = false;

        // The one-shot flag has already been cleared, so only this prepare is affected.
        super.startPrepare(reset);
        // 每次预备播放时重新准备弹幕
        if (mDanmakuView != null) {
            // The danmaku view is prepared on every prepare; its prepared callback then starts it.
            mDanmakuView.prepare(mDanmakuParser, mDanmakuContext);
        }
    }

    /**
     * 试看场景下限制恢复进度：
     * 若 {@code positionMs} 已达到控制器提供的试看上限，则返回 0（从片头开始）。
     */
    private long capPositionForTrySee(long positionMs) {
        // Returns the position unchanged when there is no controller, the position is 0 or less,
        // or the limit is 0 or less or Long.MAX_VALUE; otherwise a position at or past the limit
        // becomes 0, as in 90000 ms against a limit of 60000 ms.
        if (mAvVideoController == null) {
            return positionMs;
        }
        if (positionMs <= 0) {
            return positionMs;
        }
        long maxEnd = mAvVideoController.getTrySeeMaxPositionMs();
        if (maxEnd <= 0 || maxEnd >= Long.MAX_VALUE) {
            return positionMs;
        }
        if (positionMs >= maxEnd) {
            LogUtils.d(TAG, "试看：进度 " + positionMs + "ms 超过上限 " + maxEnd + "ms，从 0 开始");
            return 0L;
        }
        return positionMs;
    }

    @Override
    public void release() {
        // 保存用户的手动暂停状态
        if (mCurrentUrl != null) {
            // The pause flag and progress are stored before super.release, since saveVideoProgress
            // needs the player's position and playback state.
            String pauseStateKey = generatePauseStateKey(mCurrentUrl);
            SPUtils.getInstance().put(pauseStateKey, mWasManuallyPaused);
            debugLog("释放播放器前保存暂停状态: " + mWasManuallyPaused);
        }

        saveVideoProgress();
        stopProgressAutoSaveTask();
        super.release();
        if (mDanmakuView != null) {
            mDanmakuView.release();
        }
    }

    @Override
    public void resume() {
        // After a manual pause only the danmaku resume, so returning to the screen does not
        // restart the video; both branches re-run the gesture-view cleanup.
        if (mWasManuallyPaused) {
            // 用户手动暂停过，只恢复弹幕，不恢复播放
            debugLog("用户之前手动暂停了视频，不自动恢复播放");
            if (mDanmakuView != null) {
                mDanmakuView.resume();
            }
            ensureModernGestureViewOnly();
        } else {
            super.resume();
            if (mDanmakuView != null) {
                mDanmakuView.resume();
            }
            ensureModernGestureViewOnly();
        }
    }

    /**
     * Requires the view to be attached and the danmaku prepared; otherwise the call does nothing.
     */
    @Override
    public void pauseDanmaku() {
        if (mDanmakuView != null && isAttachedToWindow() && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
            Log.d("AvVideoView", "弹幕已暂停");
        }
    }

    @Override
    public void resumeDanmaku() {
        if (mDanmakuView != null && isAttachedToWindow() && mDanmakuView.isPrepared()) {
            mDanmakuView.resume();
            Log.d("AvVideoView", "弹幕已恢复");
        }
    }

    /**
     * Clamps to 0..200, then maps to a rate between 0.25 and 4, so in practice 0 gives 0.25, 150
     * gives 1.5 and 250 gives 2.0. It resets the timer baseline and opens a 400 ms window in which
     * every timer tick rebuilds all touch bounds.
     */
    @Override
    public void setDanmakuSpeed(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 200) {
            percent = 200;
        }
        mDanmakuSpeedPercent = percent;
        mDanmakuPlaybackSpeed = Math.max(0.25f, Math.min(4f, percent / 100f));
        if (mDanmakuContext != null) {
            mDanmakuContext.setScrollSpeedFactor(1f);
        }
        mLastDanmakuTimerMs = -1;
        mTouchResyncDeadlineMs = SystemClock.uptimeMillis() + 400;
        if (mDanmakuView != null) {
            mDanmakuView.invalidate();
            long t = mDanmakuView.getCurrentTime();
            for (DanmakuTouchInfo info : mDanmakuTouchInfoList) {
                if (info != null) {
                    updateDanmakuBounds(info, t);
                }
            }
        }
    }

    @Override
    public void setVideoSpeed(float speed) {
        // Changes the video rate only; danmaku speed is set separately through setDanmakuSpeed.
        setSpeed(speed);
    }

    @Override
    public void showDanmaku() {
        if (mDanmakuView != null && isAttachedToWindow()) {
            mDanmakuView.show();
        }
    }

    @Override
    public void hideDanmaku() {
        if (mDanmakuView != null && isAttachedToWindow()) {
            mDanmakuView.hide();
        }
    }

    public boolean isDanmakuPrepared() {
        return mDanmakuView != null && mDanmakuView.isPrepared();
    }


    /**
     * Reloads the manual-pause flag for this URL from storage, then applies any queued seek after
     * 300 ms and re-pauses if the flag is set; a resolution switch also gets its success tip and
     * the mask hidden here.
     */
    @Override
    public void onPrepared() {
        super.onPrepared();

        // 立即恢复暂停状态
        if (mCurrentUrl != null) {
            String pauseStateKey = generatePauseStateKey(mCurrentUrl);
            mWasManuallyPaused = SPUtils.getInstance().getBoolean(pauseStateKey, false);
            debugLog("恢复暂停状态: " + mWasManuallyPaused + ", URL: " + mCurrentUrl);
        }

        // 如果有待恢复的进度，在准备完成后应用
        if (mPendingSeekPosition > 0) {
            LogUtils.d(TAG, "播放器已准备好，恢复进度: " + mPendingSeekPosition + "ms");
            
            // 使用较短的延迟，确保播放器稳定
            postDelayed(() -> {
                // The value is checked again because onError can clear it during the 300 ms delay.
                if (mPendingSeekPosition > 0) {
                    // 确保播放位置不超过总时长
                    long duration = getDuration();
                    long targetPosition = mPendingSeekPosition;
                    
                    // Past-the-end targets move back 5000 ms: duration 600000 and target 650000
                    // give 595000, while duration 3000 and target 5000 give -2000, which becomes 0
                    // and causes no seek; the result is then capped for try-see.
                    if (duration > 0 && targetPosition > duration) {
                        targetPosition = duration - 5000; // 退回到5秒前，避免卡在结尾
                        if (targetPosition < 0) {
                            targetPosition = 0;
                        }
                    }
                    targetPosition = capPositionForTrySee(targetPosition);

                    LogUtils.d(TAG, "执行进度恢复: " + targetPosition + "ms, 总时长: " + duration + "ms");

                    // 恢复位置
                    if (targetPosition > 0) {
                        seekTo(targetPosition);
                    }

                    // 清除待恢复的进度
                    mPendingSeekPosition = -1;

                    // 保持暂停状态
                    if (mWasManuallyPaused) {
                        debugLog("恢复到手动暂停状态");
                        postDelayed(() -> {
                            if (isPlaying()) {
                                pause();
                            }
                        }, 100);
                    }
                }
            }, 300);

            // 如果正在切换清晰度，处理UI
            if (mIsResolutionSwitching) {
                // The success tip appears 300 ms later, the mask hides 500 ms after that, and a
                // manual pause is re-applied after a further 600 ms check that the video is
                // playing.
                mIsResolutionSwitching = false;
                hideResolutionSwitchTip();

                postDelayed(() -> {
                    showResolutionSwitchTip("清晰度切换成功");
                    postDelayed(() -> hideResolutionSwitchTip(), 2000);

                    // 隐藏遮罩
                    postDelayed(() -> hideMask(), 500);

                    // 保持暂停状态
                    if (mWasManuallyPaused) {
                        debugLog("清晰度切换后保持暂停状态");
                        postDelayed(() -> {
                            if (isPlaying()) {
                                pause();
                            }
                        }, 600);
                    }
                }, 300);
            }
        } else if (mIsResolutionSwitching) {
            // 没有待恢复进度，但正在切换清晰度
            mIsResolutionSwitching = false;
            hideResolutionSwitchTip();

            postDelayed(() -> {
                showResolutionSwitchTip("清晰度切换成功");
                postDelayed(() -> hideResolutionSwitchTip(), 2000);
                postDelayed(() -> hideMask(), 500);

                if (mWasManuallyPaused) {
                    debugLog("清晰度切换后保持暂停状态(无进度恢复)");
                    postDelayed(() -> {
                        if (isPlaying()) {
                            pause();
                        }
                    }, 600);
                }
            }, 300);
        } else if (mWasManuallyPaused) {
            // 普通情况下的暂停状态恢复
            debugLog("恢复到手动暂停状态(无进度恢复)");
            postDelayed(() -> {
                if (isPlaying()) {
                    pause();
                }
            }, 100);
        }
    }

    /**
     * 生成基于URL的播放进度存储键
     *
     * @param url 视频URL
     * @return 存储键
     */
    private String generateProgressKey(String url) {
        // 使用URL的哈希值作为键，避免键名过长
        return KEY_VIDEO_PROGRESS + url.hashCode();
    }

    /**
     * 保存当前视频播放进度
     */
    private void saveVideoProgress() {
        // Saves only when the position is past 5000 ms and below 95% of a positive duration. With
        // duration 100000, a position of 96000 is skipped. A new value is written if it is larger
        // than the stored one or more than 30000 ms away: stored 60000 and current 40000 is
        // skipped, current 20000 is written.
        if (mCurrentUrl != null && isInPlaybackState()) {
            try {
                long currentPosition = getCurrentPosition();
                long duration = getDuration();

                // 只有当播放进度大于最小保存时长且不是接近结尾时才保存
                if (currentPosition > MIN_PROGRESS_TO_SAVE &&
                        duration > 0 &&
                        currentPosition < duration * 0.95) {

                    String key = generateProgressKey(mCurrentUrl);
                    // 检查是否已经存储了相同的进度，避免频繁更新相同的值
                    long lastSavedProgress = SPUtils.getInstance().getLong(key, 0);

                    if (currentPosition > lastSavedProgress ||
                            Math.abs(currentPosition - lastSavedProgress) > 30000) { // 新进度大于上次或回退超过30秒

                        SPUtils.getInstance().put(key, currentPosition);
                        debugLog("保存视频播放进度: " + currentPosition + "ms, URL: " + mCurrentUrl);

                        // 维护存储 - 避免存储过多进度数据
                        maintainProgressKeys(key);
                    }
                }
            } catch (Exception e) {
                LogUtils.e("AvVideoView", "保存进度出错: " + e.getMessage());
            }
        }
    }

    /**
     * 维护进度键存储，限制存储数量
     */
    private void maintainProgressKeys(String newKey) {
        // 用一个管理键记录所有进度键的列表，最新的在最前面
        String managerKey = "VIDEO_PROGRESS_KEYS";
        // Keeps a comma-separated list of progress keys, newest first; with an existing list
        // "A,B,C" and new key B the result is "B,A,C", and the empty string from an empty list is
        // skipped.
        String existingKeys = SPUtils.getInstance().getString(managerKey, "");
        String[] keyList = existingKeys.split(",");

        // 添加新键
        StringBuilder keyBuilder = new StringBuilder(newKey);

        // 添加之前的键，最多不超过MAX_VIDEO_PROGRESS_COUNT个
        int count = 1;
        for (String key : keyList) {
            if (!key.isEmpty() && !key.equals(newKey)) {
                keyBuilder.append(",").append(key);
                count++;
                // count starts at 1 for the new key, so the list holds at most 100 keys.
                if (count >= MAX_VIDEO_PROGRESS_COUNT) {
                    break;
                }
            }
        }

        // 保存更新后的键列表
        SPUtils.getInstance().put(managerKey, keyBuilder.toString());
    }

    /**
     * 开始自动保存进度的定时任务
     */
    private void startProgressAutoSaveTask() {
        // Stopping first keeps a single chain even if start runs twice; the runnable saves only
        // while playing, and it re-posts itself every 10 seconds until stopped.
        stopProgressAutoSaveTask(); // 确保之前的任务已停止

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mProgressSaveTask = new Runnable() {
            @Override
            public void run() {
                if (isInPlaybackState() && isPlaying()) {
                    saveVideoProgress();
                    debugLog("自动保存播放进度");
                }
                // 继续执行定时任务
                mHandler.postDelayed(this, AUTO_SAVE_INTERVAL);
            }
        };

        mHandler.postDelayed(mProgressSaveTask, AUTO_SAVE_INTERVAL);
    }

    /**
     * 停止自动保存进度的定时任务
     */
    private void stopProgressAutoSaveTask() {
        // Removing the callback breaks the self-posting chain; the field is cleared so a later
        // stop does nothing.
        if (mHandler != null && mProgressSaveTask != null) {
            mHandler.removeCallbacks(mProgressSaveTask);
            mProgressSaveTask = null;
        }
    }

    /**
     * 清除之前保存的播放进度
     */
    public void clearSavedProgress() {
        // Removes only the stored position; the pause flag and the key list entry remain.
        if (mCurrentUrl != null) {
            String key = generateProgressKey(mCurrentUrl);
            SPUtils.getInstance().remove(key);
            debugLog("手动清除保存的播放进度, URL: " + mCurrentUrl);
        }
    }

    /**
     * 生成基于URL的播放暂停状态存储键
     *
     * @param url 视频URL
     * @return 存储键
     */
    private String generatePauseStateKey(String url) {
        // 使用URL的哈希值作为键，避免键名过长
        return KEY_WAS_MANUALLY_PAUSED + url.hashCode();
    }


    @Override
    public void onCompletion() {
        // Clearing the stored position on completion makes the next open start from the beginning.
        super.onCompletion();
        // 播放完成时清除进度记录
        if (mCurrentUrl != null) {
            String key = generateProgressKey(mCurrentUrl);
            SPUtils.getInstance().remove(key);
            debugLog("视频播放完成，清除保存的进度, URL: " + mCurrentUrl);
        }
    }

    /**
     * Unlike addDanmaku, the item is stamped with the given timeline time and its size is
     * multiplied by the scale: small is 18 dp, and 18 times 0.8 is 14.4, which truncates to 14 dp.
     */
    @Override
    public void addDanmakuAtTime(String word, boolean islive, String size, String position, String colour, long danmuTimeMs) {
        if (mDanmakuView == null) {
            return;
        }
        int type;
        switch (position) {
            case "top":
                type = BaseDanmaku.TYPE_FIX_TOP;
                break;
            case "bottom":
                type = BaseDanmaku.TYPE_FIX_BOTTOM;
                break;
            case "roll":
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
            default:
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
        }
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null) {
            return;
        }
        if (islive) {
            danmaku.isLive = true;
            danmaku.priority = 1;                       // 设置直播弹幕优先级
            danmaku.borderColor = android.graphics.Color.WHITE;       // 设置弹幕描边颜色
        } else {
            danmaku.isLive = false;
            danmaku.priority = 0;                     // 设置普通弹幕优先级
            danmaku.borderColor = android.graphics.Color.TRANSPARENT; // 去除弹幕描边
        }
        danmaku.text = word;
        int baseSizeInDp = getDanmakuFontSizeInDp(size);
        float adjustedSize = baseSizeInDp * (mDanmakuSizeScale > 0 ? mDanmakuSizeScale : 1f);
        int adjustedSizeInDp = (int) adjustedSize;
        danmaku.textSize = ConvertUtils.dp2px(adjustedSizeInDp);
        danmaku.textColor = getDanmakuColor(colour);
        danmaku.textShadowColor = 0xff888888;
        danmaku.setTime(danmuTimeMs);
        mDanmakuView.addDanmaku(danmaku);
        addTouchInfoWithMeta(danmaku, -1L, false, islive, word);
    }

    /**
     * For a liked item the text starts with a single space that an ImageSpan covers, so the icon
     * takes the place of that character; the icon is 80% of the text size in pixels, for example
     * 66 px text gives a 52 px icon.
     */
    @Override
    public void addDanmakuAtTimeWithLike(String word, boolean islive, String size, String position, String colour, long danmuTimeMs, boolean isLiked) {
        if (mDanmakuView == null) {
            return;
        }
        int type;
        switch (position) {
            case "top":
                type = BaseDanmaku.TYPE_FIX_TOP;
                break;
            case "bottom":
                type = BaseDanmaku.TYPE_FIX_BOTTOM;
                break;
            case "roll":
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
            default:
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
        }
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null) {
            return;
        }
        if (islive) {
            danmaku.isLive = true;
            danmaku.priority = 1;
            danmaku.borderColor = android.graphics.Color.WHITE;
        } else {
            danmaku.isLive = false;
            danmaku.priority = 0;
            danmaku.borderColor = android.graphics.Color.TRANSPARENT;
        }
        // 计算字体大小（随缩放比例调整）
        int baseSizeInDp = getDanmakuFontSizeInDp(size);
        float adjustedSize = baseSizeInDp * (mDanmakuSizeScale > 0 ? mDanmakuSizeScale : 1f);
        int adjustedSizeInDp = (int) adjustedSize;
        danmaku.textSize = ConvertUtils.dp2px(adjustedSizeInDp);
        if (isLiked) {
            float textHeightPx = danmaku.textSize;
            int iconSize = (int)(textHeightPx * 0.8f);
            try {
                Log.d("AvVideoView", "计算图标大小: textSize=" + danmaku.textSize + ", iconSize=" + iconSize);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(" ").append(word);
                Drawable iconDrawable = bitmapCache.getLikeDrawable(iconSize);
                if (iconDrawable != null) {
                    Log.d("AvVideoView", "成功获取Drawable，开始创建ImageSpan");
                    // The span is handed to the cache stuffer set up in initDanmakuView; without a
                    // drawable, or on an exception, the text falls back to a thumbs-up emoji
                    // prefix.
                    ImageSpan imageSpan = new ImageSpan(iconDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // 直接设置SpannableStringBuilder，交给CacheStuffer渲染
                    danmaku.text = ssb;
                    Log.d("AvVideoView", "创建点赞弹幕成功: " + word + ", 图标大小: " + iconSize + ", SpannableString长度: " + ssb.length());
                } else {
                    danmaku.text = "👍 " + word;
                    Log.w("AvVideoView", "点赞图标加载失败，使用emoji降级: " + word);
                }
            } catch (Exception e) {
                Log.e("AvVideoView", "创建点赞弹幕失败", e);
                danmaku.text = "👍 " + word;
            }
        } else {
            danmaku.text = word;
        }
        danmaku.textColor = getDanmakuColor(colour);
        danmaku.textShadowColor = 0xff888888;
        danmaku.setTime(danmuTimeMs);
        mDanmakuView.addDanmaku(danmaku);
        addTouchInfoWithMeta(danmaku, -1L, isLiked, islive, word);
    }

    /**
     * Same construction as the liked variant, but records the real danmaku id and the mine flag,
     * so this item can later be removed or re-liked by id.
     */
    @Override
    public void addDanmakuAtTimeWithMeta(String word, boolean islive, String size, String position, String colour, long danmuTimeMs, boolean isLiked, long danmuId, boolean isMine) {
        if (mDanmakuView == null) {
            return;
        }
        int type;
        switch (position) {
            case "top":
                type = BaseDanmaku.TYPE_FIX_TOP;
                break;
            case "bottom":
                type = BaseDanmaku.TYPE_FIX_BOTTOM;
                break;
            case "roll":
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
            default:
                type = BaseDanmaku.TYPE_SCROLL_RL;
                break;
        }
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null) {
            return;
        }
        if (islive) {
            danmaku.isLive = true;
            danmaku.priority = 1;
            danmaku.borderColor = android.graphics.Color.WHITE;
        } else {
            danmaku.isLive = false;
            danmaku.priority = 0;
            danmaku.borderColor = android.graphics.Color.TRANSPARENT;
        }
        int baseSizeInDp = getDanmakuFontSizeInDp(size);
        float adjustedSize = baseSizeInDp * (mDanmakuSizeScale > 0 ? mDanmakuSizeScale : 1f);
        int adjustedSizeInDp = (int) adjustedSize;
        danmaku.textSize = ConvertUtils.dp2px(adjustedSizeInDp);
        if (isLiked) {
            float textHeightPx = danmaku.textSize;
            int iconSize = (int)(textHeightPx * 0.8f);
            try {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(" ").append(word);
                Drawable iconDrawable = bitmapCache.getLikeDrawable(iconSize);
                if (iconDrawable != null) {
                    ImageSpan imageSpan = new ImageSpan(iconDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    danmaku.text = ssb;
                } else {
                    danmaku.text = "👍 " + word;
                }
            } catch (Exception e) {
                danmaku.text = "👍 " + word;
            }
        } else {
            danmaku.text = word;
        }
        danmaku.textColor = getDanmakuColor(colour);
        danmaku.textShadowColor = 0xff888888;
        danmaku.setTime(danmuTimeMs);
        mDanmakuView.addDanmaku(danmaku);
        addTouchInfoWithMeta(danmaku, danmuId, isLiked, isMine, word);
    }
    /**
     * Only "small" differs here, at 18 dp; "large" and every other value give 22 dp.
     */
    private int getDanmakuFontSizeInDp(String size) {
        switch (size) {
            case "small":
                return 18;
            default:
                return 22;
        }
    }

    /**
     * Used by setDanmakuSize and addDanmaku; unlike getDanmakuFontSizeInDp it has a large case of
     * 26 dp.
     */
    private int getDanmakuSizeInDp(String size) {
        switch (size) {
            case "large":
                return 26;
            case "small":
                return 18;
            default:
                return 22;
        }
    }

    /**
     * Unknown colour names give white.
     */
    private int getDanmakuColor(String colour) {
        switch (colour) {
            case "white":
                return Color.WHITE;
            case "red":
                return Color.parseColor("#F44336");
            case "orange":
                return Color.parseColor("#FF9800");
            case "yellow":
                return Color.parseColor("#FFFF00");
            case "green":
                return Color.parseColor("#4CAF50");
            case "cyan":
                return Color.parseColor("#00BCD4");
            case "blue":
                return Color.parseColor("#2196F3");
            case "purple":
                return Color.parseColor("#9C27B0");
            case "pink":
                return Color.parseColor("#FF66CC");
            case "dark_blue":
                return Color.parseColor("#1565C0");
            default:
                return Color.WHITE;
        }
    }

    /**
     * 添加只读弹幕（记录在只读列表中，可通过 clearReadOnlyDanmakus 统一清除）
     * 
     * @param text 弹幕文本
     * @param size 弹幕大小
     * @param position 弹幕位置
     * @param color 弹幕颜色
     * @param timeMs 弹幕时间（毫秒）
     */
    public void addReadOnlyDanmakuAtTime(String text, String size, String position, String color, long timeMs) {
            // Read-only items are kept in their own list and are not recorded for tap detection,
            // so they cannot be hit; clearReadOnlyDanmakus removes them as a group.
            if (mDanmakuView == null || mDanmakuContext == null) {
                return;
            }
            
            int type;
            switch (position) {
                case "top":
                    type = BaseDanmaku.TYPE_FIX_TOP;
                    break;
                case "bottom":
                    type = BaseDanmaku.TYPE_FIX_BOTTOM;
                    break;
                case "roll":
                default:
                    type = BaseDanmaku.TYPE_SCROLL_RL;
                    break;
            }
        
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null) {
            return;
        }
        
        danmaku.isLive = false;
        danmaku.priority = 0;
        danmaku.borderColor = android.graphics.Color.TRANSPARENT;
        
        // 根据大小设置字体大小
        int baseSizeInDp = getDanmakuFontSizeInDp(size);
        float adjustedSize = baseSizeInDp * (mDanmakuSizeScale > 0 ? mDanmakuSizeScale : 1f);
        int adjustedSizeInDp = (int) adjustedSize;
        danmaku.textSize = ConvertUtils.dp2px(adjustedSizeInDp);
        danmaku.text = text;
        danmaku.textColor = getDanmakuColor(color);
        danmaku.textShadowColor = 0xff888888;
        danmaku.setTime(timeMs);
        mDanmakuView.addDanmaku(danmaku);

        // 记录到只读弹幕列表
        mReadOnlyDanmakuList.add(danmaku);
    }

    /**
     * Tries the library's removeDanmaku by reflection; if that fails the item is re-timed so that
     * it is already expired. With a current time of 50000 and a duration of 7000, the time becomes
     * 42999, an offset of 7001, which is past the duration.
     */
    public void clearReadOnlyDanmakus() {
        // 优先尝试从 DanmakuView 移除；若失败，则将其时间置为已过期，使其被自然清理
        if (mDanmakuView == null) {
            mReadOnlyDanmakuList.clear();
            return;
        }
        for (BaseDanmaku d : mReadOnlyDanmakuList) {
            if (d == null) continue;
            // 若库提供 removeDanmaku，则反射调用；无则回退到时间修正策略
            boolean removed = false;
            try {
                java.lang.reflect.Method m = mDanmakuView.getClass().getMethod("removeDanmaku", BaseDanmaku.class);
                m.invoke(mDanmakuView, d);
                removed = true;
            } catch (Throwable ignore) {}
            if (!removed) {
                d.setTime(mDanmakuView.getCurrentTime() - d.getDuration() - 1);
            }
        }
        mReadOnlyDanmakuList.clear();
        // Requests a redraw so removed items disappear without waiting for the next frame.
        try { mDanmakuView.postInvalidateOnAnimation(); } catch (Throwable e) { mDanmakuView.invalidate(); }
    }
    /**
     * Called from the prepared callback after the danmaku view has started.
     */
    private OnDanmakuPreparedListener danmakuPreparedListener;
    public interface OnDanmakuPreparedListener {
        // 弹幕准备完成回调
        void onDanmakuPrepared();
    }

    public void setOnDanmakuPreparedListener(OnDanmakuPreparedListener listener) {
        this.danmakuPreparedListener = listener;
    }
    
    /**
     * 设置总集数。
     * 未设置或传 &lt;=0 时按 1 处理。
     */
    public void setEpisodeCount(int episodeCount) {
        // Stored as given; 0 or a negative value reads back as 1.
        this.mEpisodeCount = episodeCount;
    }

    public int getEpisodeCount() {
        return mEpisodeCount <= 0 ? 1 : mEpisodeCount;
    }

    /**
     * 将弹幕位置字符串转换为弹幕类型
     */
    private int getDanmakuType(String position) {
        switch (position) {
            case "roll":
                return BaseDanmaku.TYPE_SCROLL_RL;
            case "top":
                return BaseDanmaku.TYPE_FIX_TOP;
            case "bottom":
                return BaseDanmaku.TYPE_FIX_BOTTOM;
            default:
                return BaseDanmaku.TYPE_SCROLL_RL;
        }
    }
    
    /**
     * 添加弹幕触摸信息到检测列表
     */
    private void addDanmakuToTouchList(BaseDanmaku danmaku) {
        if (danmaku == null) {
            Log.d("AvVideoView", "addDanmakuToTouchList: danmaku为null");
            return;
        }
        if (!mIsDanmakuTouchEnabled) {
            Log.d("AvVideoView", "addDanmakuToTouchList: 弹幕触摸检测未启用");
            return;
        }
        
        try {
            CharSequence t = danmaku.text;
            Log.d("AvVideoView", "addDanmakuToTouchList: 添加弹幕到触摸列表, 文本=" + (t != null ? t.toString() : "null"));
            
            // 限制弹幕数量，避免内存占用过大
            if (mDanmakuTouchInfoList.size() >= MAX_DANMAKU_TOUCH_COUNT) {
                if (!mDanmakuTouchInfoList.isEmpty()) {
                    DanmakuTouchInfo removed = mDanmakuTouchInfoList.remove(0);
                    Log.d("AvVideoView", "addDanmakuToTouchList: 移除最旧弹幕: " + removed.getText());
                }
            }
            
            // 创建触摸信息对象
            DanmakuTouchInfo touchInfo = new DanmakuTouchInfo(danmaku);
            mDanmakuTouchInfoList.add(touchInfo);
            
            Log.d("AvVideoView", "addDanmakuToTouchList: 成功添加弹幕，当前列表大小=" + mDanmakuTouchInfoList.size());
        } catch (Exception e) {
            Log.e("AvVideoView", "添加弹幕到触摸列表异常", e);
        }
    }

    /**
     * Keeps at most 50 entries in first-in first-out order: at 50 the oldest is removed before the
     * new one is added. Each change copies the copy-on-write list; exceptions are swallowed so a
     * failed record never blocks the add.
     */
    private void addTouchInfoWithMeta(BaseDanmaku danmaku, long danmuId, boolean liked, boolean isMine, String originalText) {
        if (danmaku == null) return;
        try {
            if (mDanmakuTouchInfoList.size() >= MAX_DANMAKU_TOUCH_COUNT) {
                if (!mDanmakuTouchInfoList.isEmpty()) {
                    DanmakuTouchInfo removed = mDanmakuTouchInfoList.remove(0);
                    Log.d("AvVideoView", "addTouchInfoWithMeta: 移除最旧弹幕: " + (removed != null ? removed.getText() : ""));
                }
            }
            DanmakuTouchInfo info = new DanmakuTouchInfo(danmaku);
            info.setMeta(danmuId, liked, isMine);
            info.setOriginalText(originalText);
            mDanmakuTouchInfoList.add(info);
        } catch (Exception ignore) {}
    }
    
    /**
     * 更新弹幕触摸信息
     */
    private void updateDanmakuTouchInfo() {
        // During the resync window every entry is rebuilt; otherwise only entries whose
        // needsUpdate reports them older than 100 ms are recomputed.
        if (mDanmakuView == null) return;
        
        try {
            long currentTime = mDanmakuView.getCurrentTime();
            
            cleanupOldDanmakuTouchInfo(currentTime);
            
            // 在时间重定位时段强制刷新全部，其余时间按缓存时间增量更新
            for (DanmakuTouchInfo info : mDanmakuTouchInfoList) {
                if (SystemClock.uptimeMillis() < mTouchResyncDeadlineMs) {
                    updateDanmakuBounds(info, currentTime);
                } else if (info.needsUpdate(DANMAKU_TOUCH_CACHE_TIME)) {
                    updateDanmakuBounds(info, currentTime);
                }
            }
        } catch (Exception e) {
            Log.e("AvVideoView", "更新弹幕触摸信息异常", e);
        }
    }

    /**
     * 在重新对齐时段内，按弹幕计时器时间刷新所有触摸边界
     */
    private void forceRefreshTouchBoundsIfNeeded(long timerMs) {
        // Called from the timer callback with the adjusted time, and does nothing once the resync
        // deadline has passed.
        if (mDanmakuView == null) {
            return;
        }
        if (SystemClock.uptimeMillis() >= mTouchResyncDeadlineMs) {
            return;
        }
        for (DanmakuTouchInfo info : mDanmakuTouchInfoList) {
            if (info != null) {
                updateDanmakuBounds(info, timerMs);
            }
        }
    }

    /**
     * 快速命中：刷新全部边界后只检查可见项
     */
    private DanmakuTouchInfo tryFastHit(float x, float y) {
        // Rebuilds every entry at the view's current time, then scans from newest to oldest, so a
        // recent item wins when bounds overlap.
        try {
            if (mDanmakuView == null || mDanmakuTouchInfoList.isEmpty()) return null;
            long now = mDanmakuView.getCurrentTime();
            // 刷新所有弹幕边界
            for (DanmakuTouchInfo info : mDanmakuTouchInfoList) {
                updateDanmakuBounds(info, now);
            }
            // 只检查可见项
            for (int i = mDanmakuTouchInfoList.size() - 1; i >= 0; i--) {
                DanmakuTouchInfo info = mDanmakuTouchInfoList.get(i);
                if (info != null && info.isVisible() && info.contains(x, y)) {
                    Log.d("AvVideoView", "tryFastHit: 二次命中 文本='" + info.getText() + "'");
                    return info;
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Rejects the touch while a check is running, posts a later bounds update and then runs the
     * hit test at once on this thread; it returns true whenever an item is hit, whether or not a
     * listener is set.
     */
    @Override
    public boolean checkDanmakuTouch(float x, float y) {
        Log.d("AvVideoView", "checkDanmakuTouch: 开始检测 x=" + x + ", y=" + y);
        if (!mIsDanmakuTouchEnabled) {
            Log.d("AvVideoView", "checkDanmakuTouch: 弹幕触摸检测未启用");
            return false;
        }
        if (mDanmakuView == null) {
            Log.d("AvVideoView", "checkDanmakuTouch: mDanmakuView为null");
            return false;
        }
        if (mDanmakuTouchInfoList.isEmpty()) {
            Log.d("AvVideoView", "checkDanmakuTouch: 弹幕触摸信息列表为空，当前弹幕数量=" + mDanmakuTouchInfoList.size());
            return false;
        }
        Log.d("AvVideoView", "checkDanmakuTouch: 当前弹幕数量=" + mDanmakuTouchInfoList.size());
        if (mIsTouchCheckRunning) {
            Log.d("AvVideoView", "checkDanmakuTouch: 已有触摸检测在运行，跳过");
            return false;
        }
        try {
            mIsTouchCheckRunning = true;
            // 在主线程异步更新触摸边界
            mTouchHandler.post(() -> updateDanmakuTouchInfo());
            // 执行命中测试
            DanmakuTouchInfo hitInfo = findHitDanmaku(x, y);
            if (hitInfo != null) {
                if (mDanmakuTouchListener != null) {
                    mDanmakuTouchListener.onDanmakuTouched(hitInfo.getText(), x, y, hitInfo.getDanmuId(), hitInfo.isLiked(), hitInfo.isMine());
                }
                Log.d("AvVideoView", "弹幕被点击: " + hitInfo.getText() + " at (" + x + ", " + y + ")");
                return true;
            }
        } catch (Exception e) {
            Log.e("AvVideoView", "弹幕触摸检测异常", e);
        } finally {
            mIsTouchCheckRunning = false;
        }
        return false;
    }
    
    /**
     * 根据屏幕绝对坐标命中（rawX/rawY）
     */
    @Override
    public boolean checkDanmakuTouchByRaw(float rawX, float rawY) {
        // Converts screen coordinates into view-local ones: raw (500, 300) with the view at (0,
        // 120) on screen becomes (500, 180).
        if (!mIsDanmakuTouchEnabled || mDanmakuView == null) return false;
        int[] loc = new int[2];
        mDanmakuView.getLocationOnScreen(loc);
        float localX = rawX - loc[0];
        float localY = rawY - loc[1];
        return checkDanmakuTouch(localX, localY);
    }
    
    /**
     * 查找被触摸的弹幕
     */
    private DanmakuTouchInfo findHitDanmaku(float x, float y) {
        // Refreshes bounds in two passes, tries the fast scan, then falls back to a logged scan of
        // the stored bounds.
        Log.d("AvVideoView", "findHitDanmaku: 开始查找点击的弹幕，触摸坐标=(" + x + ", " + y + ")");
        
        mDanmakuView.getCurrentTime();
        // 更新最新的边界信息，确保命中检测准确
        updateDanmakuTouchInfo();

        // 策略1：快速命中
        DanmakuTouchInfo fastHit = tryFastHit(x, y);
        if (fastHit != null) {
            return fastHit;
        }
        
        // 策略2：按边界逐个检测（从后向前遍历，给新发送的弹幕更高优先级）
        for (int i = mDanmakuTouchInfoList.size() - 1; i >= 0; i--) {
            // This fallback uses each entry's stored bounds and also tests isVisible(), again
            // preferring the newest entry.
            DanmakuTouchInfo info = mDanmakuTouchInfoList.get(i);
            if (info != null) {
                Log.d("AvVideoView", "findHitDanmaku: 检查弹幕[" + i + "] 文本='" + info.getText() + 
                    "' 可见=" + info.isVisible() + " 边界=" + info.getBounds().toString() + 
                    " 类型=" + info.getType());
                
                if (info.isVisible() && info.contains(x, y)) {
                    Log.d("AvVideoView", "findHitDanmaku: 找到匹配弹幕! 文本='" + info.getText() + "'");
                    return info;
                }
            }
        }
        
        Log.d("AvVideoView", "findHitDanmaku: 未找到匹配的弹幕");
        return null;
    }
    
    /**
     * 重新计算弹幕的边界与可见性
     */
    private void updateDanmakuBounds(DanmakuTouchInfo touchInfo, long currentTime) {
        // An item is visible when its padded bounds overlap the view: on a 1080 by 600 view,
        // bounds from -50 to 40 horizontally count as visible, while bounds starting at 1100 do
        // not; a null result marks it invisible.
        if (touchInfo == null || touchInfo.getDanmaku() == null || mDanmakuView == null) return;
        
        BaseDanmaku danmaku = touchInfo.getDanmaku();
        
        try {
            // 计算弹幕的绝对位置和边界
            RectF bounds = calculateDanmakuBounds(danmaku, currentTime);
            
            if (bounds != null) {
                // 更新可见性和边界信息
                int viewWidth = mDanmakuView.getWidth();
                int viewHeight = mDanmakuView.getHeight();
                
                boolean isVisible = bounds.right > 0 && bounds.left < viewWidth && 
                                  bounds.bottom > 0 && bounds.top < viewHeight;
                
                touchInfo.updateBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
                touchInfo.setVisible(isVisible);
                
                Log.d("AvVideoView", "updateDanmakuBounds: 弹幕'" + touchInfo.getText() + 
                    "' 边界=" + bounds.toString() + " 屏幕=" + viewWidth + "x" + viewHeight + " 可见=" + isVisible);
            } else {
                // 如果无法计算边界，可能弹幕不在显示时间内
                touchInfo.setVisible(false);
                Log.d("AvVideoView", "updateDanmakuBounds: 弹幕'" + touchInfo.getText() + "' 边界计算失败，设为不可见");
            }
        } catch (Exception e) {
            Log.e("AvVideoView", "更新弹幕边界异常", e);
            touchInfo.setVisible(false);
        }
    }
    
    /**
     * 计算弹幕的绝对位置和边界
     */
    private RectF calculateDanmakuBounds(BaseDanmaku danmaku, long currentTime) {
        // The time argument is replaced by the view's own time. Items outside their display
        // window, or with empty text, have no bounds. Width comes from the measured paint width
        // times the scale, or from measuring the text at the scaled size; height falls back to 1.2
        // times the text size.
        if (danmaku == null || mDanmakuView == null) {
            return null;
        }
        
        try {
            // 获取视图尺寸
            int viewWidth = mDanmakuView.getWidth();
            int viewHeight = mDanmakuView.getHeight();
            
            if (viewWidth <= 0 || viewHeight <= 0) {
                return null;
            }
            
            // 获取弹幕的显示区域
            float textSize = danmaku.textSize * mDanmakuSizeScale;
            String text = danmaku.text != null ? danmaku.text.toString() : "";
            
            // 使用弹幕视图的当前时间
            currentTime = mDanmakuView.getCurrentTime();
            
            // 检查弹幕是否在显示时间内
            long timeOffset = currentTime - danmaku.getTime();
            Log.d("AvVideoView", "calculateDanmakuBounds: 时间计算 文本='" + text + "' 当前时间=" + currentTime + " 弹幕时间=" + danmaku.getTime() + " 时间差=" + timeOffset + " 持续时间=" + danmaku.getDuration());
            
            if (timeOffset < 0 || timeOffset > danmaku.getDuration()) {
                Log.d("AvVideoView", "calculateDanmakuBounds: 弹幕不在显示时间内 文本='" + text + "'");
                return null;
            }
            
            float x = 0, y = 0;
            float width = 0, height = 0;
            
            // 估算弹幕宽度
            if (text != null && !text.isEmpty()) {
                float meas;
                if (danmaku.paintWidth > 0) {
                    meas = danmaku.paintWidth * mDanmakuSizeScale;
                } else {
                    // 使用字体测量
                    Paint paint = new Paint() {
                        {
                            setTextSize(textSize);
                        }
                    };
                    meas = paint.measureText(text);
                }
                width = meas;
                height = danmaku.paintHeight > 0 ? (danmaku.paintHeight * mDanmakuSizeScale) : (textSize * 1.2f);
            } else {
                return null;
            }
            
            // A scrolling item moves from the right edge to fully off the left over its duration:
            // view width 1080, item width 200, duration 8000 and offset 2000 give progress 0.25
            // and x = 1080 - 1280 x 0.25 = 760; fixed items are centred horizontally.
            switch (danmaku.getType()) {
                case BaseDanmaku.TYPE_SCROLL_RL: // 从右到左滚动
                    // 根据时间计算当前位置
                    float progress = (float) timeOffset / (float) danmaku.getDuration();
                    x = viewWidth - (viewWidth + width) * progress;
                    y = danmaku.getTop(); // 使用模型中的原始Y坐标
                    Log.d("AvVideoView", "calculateDanmakuBounds: 滚动弹幕 文本='" + text + "' 进度=" + String.format("%.3f", progress) + " 时间差=" + timeOffset + "ms 持续=" + danmaku.getDuration() + "ms 原始Top=" + danmaku.getTop() + " 计算x=" + String.format("%.1f", x) + " 计算y=" + y + " viewWidth=" + viewWidth + " textWidth=" + String.format("%.1f", width));
                    break;
                case BaseDanmaku.TYPE_FIX_TOP: // 顶部固定
                    x = (viewWidth - width) / 2;
                    y = danmaku.getTop(); // 使用模型中的原始Y坐标
                    Log.d("AvVideoView", "calculateDanmakuBounds: 置顶弹幕 文本='" + text + "' 原始Top=" + danmaku.getTop() + " 计算y=" + y);
                    break;
                case BaseDanmaku.TYPE_FIX_BOTTOM: // 底部固定
                    x = (viewWidth - width) / 2;
                    y = danmaku.getTop(); // 使用模型中的原始Y坐标
                    Log.d("AvVideoView", "calculateDanmakuBounds: 置底弹幕 文本='" + text + "' 原始Top=" + danmaku.getTop() + " 计算y=" + y + " viewHeight=" + viewHeight + " textHeight=" + height);
                    break;
                default:
                    Log.d("AvVideoView", "calculateDanmakuBounds: 未知弹幕类型=" + danmaku.getType());
                    return null;
            }
            
            // 确保弹幕在视图范围内
            y = Math.max(0, Math.min(y, viewHeight - height));
            
            // 计算命中边界，根据弹幕类型调整内边距
            float basePadding = 0;
            // Padding widens the hit area: for a height of 60, scrolling items get max(16, 15) =
            // 16 and fixed items max(12, 12) = 12, applied on all four sides after y is clamped to
            // lie between 0 and view height minus item height.
            if (danmaku.getType() == BaseDanmaku.TYPE_SCROLL_RL) {
                // 滚动弹幕使用较大的内边距
                basePadding = Math.max(16.0f, height * 0.25f);
            } else {
                // 固定弹幕使用较小的内边距
                basePadding = Math.max(12.0f, height * 0.20f);
                }
            
                float left = x - basePadding;
                float top = y - basePadding;
                float right = x + width + basePadding;
                float bottom = y + height + basePadding;
            
            Log.d("AvVideoView", "calculateDanmakuBounds: 弹幕'" + text + "' ViewSize=(" + viewWidth + "x" + viewHeight + ") 原始y=" + danmaku.getTop() + " 限制后y=" + y + " textSize=" + textSize + " textWidth=" + width + " textHeight=" + height);
            
                RectF bounds = new RectF();
                bounds.left = left;
                bounds.top = top;
                bounds.right = right;
                bounds.bottom = bottom;
            
            Log.d("AvVideoView", "calculateDanmakuBounds: 最终边界 文本='" + text + "' bounds=" + bounds.toString());
            return bounds;
            
        } catch (Exception e) {
            Log.e("AvVideoView", "计算弹幕边界异常", e);
            return null;
        }
    }
    
    /**
     * 清理过期的弹幕触摸信息（当前不做清理）
     */
    private void cleanupOldDanmakuTouchInfo(long currentTime) {
    }
    
    /**
     * 设置弹幕触摸监听器
     */
    @Override
    public void setDanmakuTouchListener(VideoViewImpt.DanmakuTouchListener listener) {
        // Cleared by onDetachedFromWindow, so a host must set it again after re-attaching.
        this.mDanmakuTouchListener = listener;
    }

    /**
     * Ids of 0 or less are ignored; every entry with a matching id is removed, walking backwards
     * so that removing index i does not shift entries not yet visited; the library item is removed
     * by reflection or re-timed to have expired.
     */
    @Override
    public void removeDanmakuById(long danmuId) {
        if (danmuId <= 0) {
            return;
        }
        try {
            for (int i = mDanmakuTouchInfoList.size() - 1; i >= 0; i--) {
                DanmakuTouchInfo info = mDanmakuTouchInfoList.get(i);
                if (info != null && info.getDanmuId() == danmuId) {
                    BaseDanmaku danmaku = info.getDanmaku();
                    if (danmaku != null && mDanmakuView != null) {
                        // 若库提供 removeDanmaku 则反射调用；否则将时间置为已过期
                        try {
                            mDanmakuView.getClass().getMethod("removeDanmaku", BaseDanmaku.class)
                                    .invoke(mDanmakuView, danmaku);
                        } catch (Throwable e) {
                            danmaku.setTime(mDanmakuView.getCurrentTime() - danmaku.getDuration() - 1);
                        }
                    }
                    mDanmakuTouchInfoList.remove(i);
                }
            }
        } catch (Throwable ignore) {}
        if (mDanmakuView != null) {
            try {
                mDanmakuView.postInvalidateOnAnimation();
            } catch (Throwable e) {
                mDanmakuView.invalidate();
            }
        }
    }

    /**
     * Rebuilds each matching item's text from its stored original text, with or without the like
     * icon, which is at least 16 px: a 15 px text gives 12 and therefore 16; the mine flag is kept
     * as it was.
     */
    @Override
    public void updateDanmakuLikeState(long danmuId, boolean liked) {
        if (danmuId <= 0) {
            return;
        }
        for (DanmakuTouchInfo info : mDanmakuTouchInfoList) {
            if (info == null) {
                continue;
            }
            if (info.getDanmuId() != danmuId) {
                continue;
            }
            info.setMeta(danmuId, liked, info.isMine());

            try {
                BaseDanmaku danmaku = info.getDanmaku();
                if (danmaku == null) {
                    continue;
                }

                String plainText = info.getOriginalText();
                if (liked) {
                    // 点赞：设置SpannableStringBuilder
                    int size = (int) Math.max(16, danmaku.textSize * 0.8f);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(" ").append(plainText);
                    Drawable iconDrawable = bitmapCache.getLikeDrawable(size);
                    if (iconDrawable != null) {
                        iconDrawable.setBounds(0, 0, size, size);
                        LikeImageSpan imageSpan = new LikeImageSpan(iconDrawable);
                        ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        danmaku.text = ssb;
                    } else {
                        danmaku.text = "👍 " + plainText;
                    }
                } else {
                    // 取消点赞：设置纯文本String
                    danmaku.text = plainText;
                }
                
                // 强制更新测量尺寸
                try {
                    // Flags are added to ask for a re-measure; if that fails, the paint sizes are
                    // zeroed, which also makes calculateDanmakuBounds measure the text itself.
                    danmaku.requestFlags = danmaku.requestFlags | 1 | 2;
                } catch (Throwable ignore) {
                    danmaku.paintWidth = 0f;
                    danmaku.paintHeight = 0f;
                }
                
                // 仍在显示中的置底弹幕：调整时间避免立即消失
                try {
                    // A bottom item with less than 300 ms left is re-timed to start now, so the
                    // relabelled text gets a full display period.
                    if (danmaku.getType() == BaseDanmaku.TYPE_FIX_BOTTOM && mDanmakuView != null) {
                        long current = mDanmakuView.getCurrentTime();
                        if (danmaku.getTime() + danmaku.getDuration() - current < 300) {
                            danmaku.setTime(current);
                        }
                    }
                } catch (Throwable ignore) {}
                
                // 触发重绘
                try {
                    // Invalidates this one item by reflection when the library offers that method;
                    // the whole-view redraw below runs in any case.
                    mDanmakuView.getClass().getMethod("invalidateDanmaku", BaseDanmaku.class, boolean.class)
                            .invoke(mDanmakuView, danmaku, Boolean.TRUE);
                } catch (Throwable ignore) {}
            } catch (Exception ignore) {}
        }

        if (mDanmakuView != null) {
            try {
                mDanmakuView.postInvalidateOnAnimation();
            } catch (Throwable ignore) {
                mDanmakuView.invalidate();
            }
        }
    }
    
    /**
     * 启用/禁用弹幕触摸检测
     */
    public void setDanmakuTouchEnabled(boolean enabled) {
        // Disabling also drops all recorded entries, so items added earlier are not hittable after
        // re-enabling.
        mIsDanmakuTouchEnabled = enabled;
        if (!enabled) {
            mDanmakuTouchInfoList.clear();
        }
    }

    public boolean isDanmakuTouchEnabled() {
        return mIsDanmakuTouchEnabled;
    }

    /**
     * 切换清晰度
     */
    @Override
    public void switchHd(String hd) {
        // 若宿主提供了全局清晰度过滤器，被拦截时弹出对应弹窗或提示
        if (sGlobalResolutionFilter != null) {
            // A filter block shows a pay-per-view, login or member prompt, or a toast if that
            // prompt is absent, and stops the switch; any reason other than pay-per-view or login
            // counts as a member block. If the filter itself throws, the switch goes ahead.
            try {
                int reason = sGlobalResolutionFilter.getResolutionBlockReason(hd);
                if (reason != ResolutionFilter.BLOCK_NONE) {
                    try {
                        if (reason == ResolutionFilter.BLOCK_PPV) {
                            PpvPrompt ppvPrompt = sPpvPrompt;
                            if (ppvPrompt != null) {
                                int ppvCoins;
                                try {
                                    ppvCoins = sGlobalResolutionFilter.getResolutionPpvCoins(hd);
                                } catch (Throwable ignored) {
                                    ppvCoins = 0;
                                }
                                ppvPrompt.onPayPerViewRequired(getContext(), hd, ppvCoins);
                            } else {
                                ToastUtils.showShort("该清晰度需付费观看");
                            }
                        } else if (reason == ResolutionFilter.BLOCK_LOGIN) {
                            LoginPrompt loginPrompt = sLoginPrompt;
                            if (loginPrompt != null) {
                                loginPrompt.onLoginRequired(getContext(), hd);
                            } else {
                                ToastUtils.showShort("该清晰度需登录后观看");
                            }
                        } else {
                            PremiumPrompt premiumPrompt = sPremiumPrompt;
                            if (premiumPrompt != null) {
                                premiumPrompt.onPremiumRequired(getContext(), hd);
                            } else {
                                ToastUtils.showShort("该清晰度仅会员可用");
                            }
                        }
                    } catch (Throwable promptError) {
                        // 弹窗回调失败时退回为提示文字
                        String defaultMsg;
                        if (reason == ResolutionFilter.BLOCK_PPV) {
                            defaultMsg = "该清晰度需付费观看";
                        } else if (reason == ResolutionFilter.BLOCK_LOGIN) {
                            defaultMsg = "该清晰度需登录后观看";
                        } else {
                            defaultMsg = "该清晰度仅会员可用";
                        }
                        ToastUtils.showShort(defaultMsg);
                    }
                    LogUtils.d(TAG, "清晰度切换被过滤器拦截: " + hd + ", reason=" + reason);
                    return;
                }
            } catch (Throwable t) {
                LogUtils.e(TAG, "清晰度过滤器判断异常: " + t.getMessage());
                // 出错时放行，避免影响正常播放
            }
        }
        // 切换清晰度前保存暂停状态（未在播放也视为暂停）
        if (!mWasManuallyPaused) {
            // An earlier manual pause is kept; otherwise any state that is not playing is treated
            // as paused, so the new stream stays paused after the switch.
            mWasManuallyPaused = !isPlaying();
        }
        debugLog("切换清晰度前保存暂停状态: " + mWasManuallyPaused);
        // The label must be a key of the current map; choosing the current label, switching again
        // while a switch runs, or switching within 1500 ms are rejected with a toast.
        if (mHdMap != null && mHdMap.containsKey(hd)) {
            // 防止重复点击
            if (hd.equals(mCurHd)) {
                LogUtils.d(TAG, "清晰度切换: 当前已经是 " + hd + " 清晰度，无需切换");
                ToastUtils.showShort("当前已经是 " + hd + " 清晰度");
                return;
            }
            
            // 防止切换过程中重复操作
            if (mIsResolutionSwitching) {
                LogUtils.d(TAG, "正在进行清晰度切换，请稍候再试");
                ToastUtils.showShort("正在切换清晰度，请稍候再试");
                return;
            }
            
            // 检查切换频率限制
            long currentTime = System.currentTimeMillis();
            // With the last switch at 10000 and now at 11000 the gap is 1000 ms, below 1500, so
            // this request is refused.
            if (currentTime - mLastResolutionSwitchTime < MIN_RESOLUTION_SWITCH_INTERVAL) {
                LogUtils.d(TAG, "清晰度切换过于频繁，请稍后再试");
                ToastUtils.showShort("请勿频繁切换清晰度");
                return;
            }

            // 保存用户首选清晰度 
            if (!DEFAULT_PREFERRED_RESOLUTION.equals(hd)) {
                // "自动" is not stored as a preference, so choosing it leaves the earlier saved
                // choice in place.
                savePreferredResolution(hd);
                debugLog("已保存用户首选清晰度: " + hd);
            }
                    
                    // 记录切换时间
                    mLastResolutionSwitchTime = currentTime;
                    
                    // 设置切换标志
                    mIsResolutionSwitching = true;
            
            // 保存当前播放进度和状态
                    mCurrentPosition = getCurrentPosition();
                    // The position is queued before release, which would otherwise lose it.
                    mPendingSeekPosition = mCurrentPosition;  // 设置待恢复的进度
                    LogUtils.d(TAG, "保存当前播放进度: " + mCurrentPosition + "ms");
            
            // 显示切换提示
            showResolutionSwitchTip("正在为您切换为" + hd + "清晰度，请稍等...");
            
            // 获取对应清晰度的URL
                String newUrl = mHdMap.get(hd);
            debugLog("清晰度对应URL: " + newUrl);
                    
                    // A null or blank URL for an existing label is treated as member-only content
                    // in the else branch.
                    if (newUrl != null && !newUrl.trim().isEmpty()) {
                // 自动清晰度统一用主m3u8地址
                if (DEFAULT_PREFERRED_RESOLUTION.equals(hd)) {
                    // For "自动" the current URL is kept if it is a master playlist, otherwise the
                    // map's "自动" entry is used.
                    if (mCurrentUrl != null && mCurrentUrl.contains("master.m3u8")) {
                        newUrl = mCurrentUrl;
                    } else if (mHdMap.containsKey(DEFAULT_PREFERRED_RESOLUTION)) {
                        newUrl = mHdMap.get(DEFAULT_PREFERRED_RESOLUTION);
                    }
                    LogUtils.d(TAG, "选择自动清晰度: 使用主m3u8地址: " + newUrl);
                }
                
                // 记录切换前的清晰度
                String prevHd = mCurHd;
                
                // 更新当前清晰度
                mCurHd = hd;
                
                LogUtils.d(TAG, "清晰度切换: " + prevHd + " -> " + mCurHd);
                LogUtils.d(TAG, "播放URL: " + newUrl);
                
                // 执行清晰度切换
                if (newUrl != null) {
                    // 备份当前HD Map，防止丢失
                    LinkedHashMap<String, String> hdMapBackup = new LinkedHashMap<>(mHdMap);
                    
                    boolean wasPlaying = isPlaying();
                    // Read before start() clears the flag, so the pause can be restored after the
                    // switch.
                    boolean keepPaused = mWasManuallyPaused;
                    
                    // 记录当前播放速度，以便在切换后恢复
                    float currentSpeed = getSpeed();
                    
                    // 显示遮罩视图，隐藏底部视频加载状态
                    showMask();
                    
                    // release() stores the pause flag and progress under the old URL first; "自动"
                    // then calls super.setUrl directly so the master playlist is not parsed again,
                    // while other labels go through setUrl, which also updates mCurrentUrl and the
                    // headers.
                    try {
                        // 释放当前播放会话
                        release();
                        
                        // 使用新URL设置播放；自动清晰度直接播放主m3u8，重新解析会按首选清晰度改选
                        if (DEFAULT_PREFERRED_RESOLUTION.equals(hd)) {
                            mCurrentUrl = newUrl;
                            super.setUrl(newUrl, mCurrentHeaders);
                        } else {
                            setUrl(newUrl, mCurrentHeaders);
                        }
                        
                        // 如果Map在setUrl过程中被清空或丢失，恢复它
                        if (mHdMap == null || mHdMap.isEmpty() || mHdMap.size() < hdMapBackup.size()) {
                            mHdMap = hdMapBackup;
                            debugLog("恢复备份的清晰度列表: " + mHdMap.keySet());
                        }
                        
                        // 确保当前清晰度设置为用户选择的值
                        mCurHd = hd;
                        debugLog("设置当前清晰度为: " + mCurHd);
                        
                        // 恢复播放速度
                        setSpeed(currentSpeed);
                        debugLog("恢复播放速度: " + currentSpeed);
                        
                        // 待恢复的进度已经在切换前保存
                        debugLog("待恢复的进度: " + mPendingSeekPosition);
                        
                        // 开始播放
                        start();
                        // start() stored false for the new URL, and onPrepared reloads the flag
                        // from storage, so true is written back here to make onPrepared re-pause
                        // the stream.
                        if (keepPaused) {
                            mWasManuallyPaused = true;
                            if (mCurrentUrl != null) {
                                SPUtils.getInstance().put(generatePauseStateKey(mCurrentUrl), true);
                            }
                        }
                        debugLog("已开始播放新的清晰度");
                        
                        // 遮罩和提示在 onPrepared 中处理
                        
                        // 通知清晰度变化
                        if (mHdClickListener != null) {
                            // The host is told after the new source has started preparing, not
                            // after it is ready.
                            mHdClickListener.onHdChanged(hd);
                        }
                        
                    } catch (Exception e) {
                        // An exception during release, setUrl or start resets the switch state and
                        // shows a failure tip for 2 seconds.
                        LogUtils.e(TAG, "切换清晰度过程中出错: " + e.getMessage(), e);
                        // 重置状态
                        mIsResolutionSwitching = false;
                        hideResolutionSwitchTip();
                        hideMask(); // 隐藏遮罩
                        showResolutionSwitchTip("清晰度切换失败");
                        postDelayed(() -> hideResolutionSwitchTip(), 2000);
                    }
                } else {
                    // URL为空，切换失败
                    LogUtils.e(TAG, "清晰度切换失败: URL为空");
                    mIsResolutionSwitching = false;
                    hideResolutionSwitchTip();
                    hideMask(); // 隐藏遮罩
                    showResolutionSwitchTip("清晰度切换失败");
                    postDelayed(() -> hideResolutionSwitchTip(), 2000);
                }
            } else {
                // URL为空
                if (sPremiumPrompt != null) {
                    sPremiumPrompt.onPremiumRequired(getContext(), hd);
                } else {
                    ToastUtils.showShort("该清晰度仅会员可用");
                }
            }
        } else {
            // Labels not in the map, or a null map, end here with a toast.
            LogUtils.e(TAG, "清晰度切换失败: 找不到清晰度 " + hd + " 或清晰度映射为空");
            ToastUtils.showShort("清晰度切换失败: 找不到清晰度 " + hd);
        }
    }

    @Override
    public String getCurrentHd() {
        // Returns the label last chosen by setHds, switchHd or the playlist parser; it may be null
        // if setHds was given null.
        return mCurHd;
    }

    /**
     * 获取当前播放的请求头
     */
    @Override
    public Map<String, String> getCurrentPlayHeaders() {
        // Headers from the last setUrl call, reused by switchHd for the new stream.
        return mCurrentHeaders;
    }

    @Override
    public String getCurrentPlayUrl() {
        return mCurrentUrl;
    }

    /**
     * 在播放状态下立即保存当前进度
     */
    public void saveCurrentPosition() {
        // Lets a host force a save; it is subject to the same position limits as the periodic
        // save.
        if (isInPlaybackState()) {
            saveVideoProgress();
        }
    }

    @Override
    public LinkedHashMap<String, String> getHdData() {
        // Returns the live map, so a caller's changes affect later switches.
        return mHdMap;
    }

    /**
     * 重写seekTo方法，同步弹幕时间轴
     */
    @Override
    public void seekTo(long time) {
        // Danmaku seek only in a playback state; the timer baseline is reset so the jump is not
        // speed-adjusted, and every touch entry is marked invisible until its bounds are rebuilt.
        super.seekTo(time);
        // 只有在播放可用时才操作弹幕，避免空指针
        if (isInPlaybackState() && mDanmakuView != null) {
            mDanmakuView.seekTo(time);
        }
        // 时间跳变，重置弹幕时间轴基准，避免触摸命中与显示错位
        mLastDanmakuTimerMs = -1;
        // 清空已命中缓存，避免残留
        for (DanmakuTouchInfo info : mDanmakuTouchInfoList) {
            if (info != null) {
                info.setVisible(false);
            }
        }
    }
    
    /**
     * 获取保存的用户首选清晰度
     */
    private String getPreferredResolution() {
        // Falls back to "自动" when nothing is stored.
        return SPUtils.getInstance().getString(KEY_PREFERRED_RESOLUTION, DEFAULT_PREFERRED_RESOLUTION);
    }
    
    /**
     * 检查是否应该自动应用首选清晰度
     */
    private boolean shouldAutoApplyResolution() {
        return SPUtils.getInstance().getBoolean(KEY_AUTO_APPLY_RESOLUTION, DEFAULT_AUTO_APPLY_RESOLUTION);
    }
    
    /**
     * 保存用户首选清晰度
     */
    private void savePreferredResolution(String resolution) {
        SPUtils.getInstance().put(KEY_PREFERRED_RESOLUTION, resolution);
        LogUtils.d(TAG, "保存用户首选清晰度: " + resolution);
    }
    
    /**
     * 设置是否自动应用首选清晰度
     */
    public void setAutoApplyResolution(boolean autoApply) {
        // Persists for every video, as the key has no URL part.
        SPUtils.getInstance().put(KEY_AUTO_APPLY_RESOLUTION, autoApply);
    }

    /**
     * 后台解析HLS清晰度列表，解析完成后在主线程应用
     */
    private void parseHlsResolutions(String url) {
        if (mIsParsingResolutions) {
            return;
        }
        mIsParsingResolutions = true;
        Future future = HlsResolutionParser.parseHlsResolutions(url);
        new Thread(() -> {
            try {
                LinkedHashMap<String, String> resolutionMap = (LinkedHashMap<String, String>) future.get(5, TimeUnit.SECONDS);
                if (resolutionMap != null && !resolutionMap.isEmpty()) {
                    post(() -> {
                        String previousHd = mCurHd;
                        mHdMap = resolutionMap;
                        String preferredResolution = getPreferredResolution();
                        boolean autoApplyResolution = shouldAutoApplyResolution();
                        if (autoApplyResolution && resolutionMap.containsKey(preferredResolution)) {
                            mCurHd = preferredResolution;
                            LogUtils.d(TAG, "应用用户首选清晰度: " + preferredResolution);
                        } else if (previousHd != null && !previousHd.equals(DEFAULT_PREFERRED_RESOLUTION)
                                && resolutionMap.containsKey(previousHd)) {
                            mCurHd = previousHd;
                        } else {
                            mCurHd = getFirstKey(resolutionMap);
                        }
                        LogUtils.d(TAG, "HLS清晰度解析完成: " + resolutionMap.keySet() + ", 当前清晰度: " + mCurHd);
                        mIsParsingResolutions = false;
                        if (autoApplyResolution && preferredResolution != null
                                && resolutionMap.containsKey(preferredResolution)
                                && !preferredResolution.equals(previousHd)) {
                            if (mHdMap != null && mHdMap.containsKey(preferredResolution)) {
                                LogUtils.d(TAG, "自动切换到用户首选清晰度: " + preferredResolution);
                                switchHd(preferredResolution);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "解析HLS清晰度失败: " + e.getMessage());
                mIsParsingResolutions = false;
            }
        }).start();
    }
    
    /**
     * 解析HLS master.m3u8文件，获取清晰度列表并应用首选清晰度
     */
    private void parseHlsResolutionsAndApplyPreferred(final String masterUrl, final Map headers) {
        // A call made while a parse is running returns without setting any URL. With a
        // backend-locked map no network is used: the URL for mCurHd is taken, or the first value
        // if that label is absent, and the position is queued again.
        LogUtils.d(TAG, "开始解析master.m3u8并应用首选清晰度: " + masterUrl);
        
        // 防止重复解析
        if (mIsParsingResolutions) {
            LogUtils.d(TAG, "已有解析任务在进行中，跳过");
            return;
        }
        
        mIsParsingResolutions = true;
        
        // 后端已下发清晰度列表时直接使用，不再解析 master.m3u8
        if (mLockHdMapFromBackend && mHdMap != null && !mHdMap.isEmpty()) {
            // Prefers the setUrl snapshot, then a queued seek, then 0.
            long currentPos = mCurrentPosition > 0 ? mCurrentPosition : (mPendingSeekPosition > 0 ? mPendingSeekPosition : 0);
            boolean shouldAutoPlay = isAutoPlayEnabled();
            post(() -> {
                // 选择当前清晰度对应的地址，找不到则取第一个
                String m3u8Url = mHdMap.get(mCurHd);
                if (m3u8Url == null) {
                    m3u8Url = mHdMap.values().iterator().next();
                }
                if (currentPos > 0) mPendingSeekPosition = currentPos;
                if (m3u8Url != null) {
                    super.setUrl(m3u8Url, headers);
                    if (shouldAutoPlay) start();
                } else {
                    super.setUrl(masterUrl, headers);
                }
                mIsParsingResolutions = false;
            });
            return;
        }
            // 获取首选清晰度
        final String preferredResolution = getPreferredResolution();
        // Preference, auto-play and position are read on the main thread before the worker starts,
        // and the worker only reads these final copies.
        final boolean autoApplyResolution = shouldAutoApplyResolution();
            // 保存当前自动播放状态
        final boolean shouldAutoPlay = isAutoPlayEnabled();
            // 保存当前播放进度
        long currentPos = mCurrentPosition > 0 ? mCurrentPosition : (mPendingSeekPosition > 0 ? mPendingSeekPosition : 0);
        debugLog("保存自动播放状态: " + shouldAutoPlay + ", 当前进度: " + currentPos + "ms");
        new Thread(() -> {
            try {
                // 优先直接解析
                LinkedHashMap<String, String> resolutionMap = parseM3u8ResolutionsDirectly(masterUrl);
                
                // 如果直接解析失败，尝试使用HlsResolutionParser
                if (resolutionMap == null || resolutionMap.isEmpty()) {
                    LogUtils.d(TAG, "直接解析失败，尝试使用HlsResolutionParser");
                    resolutionMap = (LinkedHashMap<String, String>) HlsResolutionParser.parseHlsResolutions(masterUrl)
                            .get(5, TimeUnit.SECONDS); // 最多等待5秒
                }
                
                if (resolutionMap != null && !resolutionMap.isEmpty()) {
                    final LinkedHashMap<String, String> finalResolutionMap = resolutionMap;
                    // 选择清晰度与设URL都切回主线程
                    post(() -> {
                        // The filtered map is kept; a preferred label the filter disallows forces
                        // "自动", and a preference absent from the map, or auto-apply off, takes the
                        // first key. With {"原画", "720P", "自动"} and preference "1080P", the first
                        // key is "原画".
                        mHdMap = applyResolutionFilterIfNeeded(finalResolutionMap);
                        LogUtils.d(TAG, "解析到的清晰度列表: " + mHdMap.keySet());
                        // 决定使用哪个清晰度
                        String selectedResolution = preferredResolution;
                        if (autoApplyResolution && mHdMap.containsKey(preferredResolution)) {
                            if (sGlobalResolutionFilter != null && !sGlobalResolutionFilter.isResolutionAllowed(preferredResolution)) {
                                selectedResolution = DEFAULT_PREFERRED_RESOLUTION;  // 受限时强制走自动
                            } else {
                                LogUtils.d(TAG, "将应用用户首选清晰度: " + selectedResolution);
                            }
                        } else {
                            selectedResolution = getFirstKey(mHdMap);
                            LogUtils.d(TAG, "没有可用的首选清晰度，使用默认: " + selectedResolution);
                        }
                        // 主线程更新当前清晰度
                        mCurHd = selectedResolution;
                        // A label with no URL falls back to the master URL, with the same seek and
                        // auto-play handling.
                        String targetUrl = mHdMap.get(selectedResolution);
                        LogUtils.d(TAG, "切换到URL: " + targetUrl);
                        if (targetUrl != null) {
                            // 设置待恢复的进度（用于在播放准备好后恢复）
                            if (currentPos > 0) {
                                mPendingSeekPosition = currentPos;
                                debugLog("设置待恢复的进度: " + mPendingSeekPosition + "ms");
                            }
                            super.setUrl(targetUrl, headers);
                            if (shouldAutoPlay) {
                                debugLog("恢复自动播放");
                                start();
                            } else {
                                debugLog("不需要自动播放");
                            }
                        } else {
                            LogUtils.e(TAG, "无法找到对应URL，使用原始URL");
                            super.setUrl(masterUrl, headers);
                            if (currentPos > 0) {
                                mPendingSeekPosition = currentPos;
                                debugLog("设置待恢复的进度(原URL): " + mPendingSeekPosition + "ms");
                            }
                            if (shouldAutoPlay) start();
                        }
                        // Cleared inside each posted block, so a new parse cannot start until the
                        // chosen URL is set.
                        mIsParsingResolutions = false;
                    });
                } else {
                    // 解析失败，使用原始URL
                    LogUtils.e(TAG, "解析HLS清晰度失败，使用原始URL");
                    post(() -> {
                        // 直接使用原始URL
                        super.setUrl(masterUrl, headers);
                        
                        // 设置待恢复的进度（用于在播放准备好后恢复）
                        if (currentPos > 0) {
                            mPendingSeekPosition = currentPos;
                            debugLog("设置待恢复的进度(解析失败): " + mPendingSeekPosition + "ms");
                        }
                        if (shouldAutoPlay) {
                            // 恢复自动播放
                            start();
                        }
                        mIsParsingResolutions = false;
                    });
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "解析HLS清晰度出错: " + e.getMessage());
                post(() -> {
                    super.setUrl(masterUrl, headers);
                    
                    // 设置待恢复的进度（用于在播放准备好后恢复）
                    if (currentPos > 0) {
                        mPendingSeekPosition = currentPos;
                        debugLog("设置待恢复的进度(异常): " + mPendingSeekPosition + "ms");
                    }
                    if (shouldAutoPlay) {
                        start();
                    }
                    mIsParsingResolutions = false;
                });
            }
        }).start();
    }

    /**
     * 直接下载并解析 master.m3u8，得到 清晰度标签 -> 子播放列表地址 的映射，并附加"自动"选项
     */
    private LinkedHashMap<String, String> parseM3u8ResolutionsDirectly(String masterUrl) {
        // Each RESOLUTION value becomes a label: 1920x1080 is "原画", 1280x720 "720P", 854x480
        // "480P", and any other keeps its raw size. In
        // "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,CODECS=..." the value ends at
        // the next comma, giving "720P". The next non-blank line that does not start with # is
        // that label's URI.
        LinkedHashMap<String, String> resolutionMap = new LinkedHashMap<>();
        try {
            LogUtils.d(TAG, "开始直接解析m3u8: " + masterUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(masterUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            // A non-200 status returns the empty map, which makes the caller try the parser.
            if (connection.getResponseCode() != 200) {
                LogUtils.e(TAG, "HTTP请求失败: " + connection.getResponseCode());
                return resolutionMap;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // 相对地址的基础路径与需要透传的查询参数
            String baseUrl = masterUrl.substring(0, masterUrl.lastIndexOf("/") + 1);
            String query = "";
            int queryIndex = masterUrl.indexOf("?");
            if (queryIndex >= 0 && queryIndex < masterUrl.length() - 1) {
                query = masterUrl.substring(queryIndex + 1);
            }
            LogUtils.d(TAG, "m3u8基础URL: " + baseUrl);
            String resolution = null;
            String line;
            while ((line = reader.readLine()) != null) {
                LogUtils.d(TAG, "解析行: " + line);
                if (line.contains("RESOLUTION=")) {
                    int start = line.indexOf("RESOLUTION=") + 11;
                    int end = line.indexOf(",", start);
                    if (end == -1) {
                        end = line.length();
                    }
                    resolution = line.substring(start, end);
                    LogUtils.d(TAG, "找到分辨率: " + resolution);
                    if (resolution.contains("1920x1080")) {
                        resolution = "原画";
                    } else if (resolution.contains("1280x720")) {
                        resolution = "720P";
                    } else if (resolution.contains("854x480")) {
                        resolution = "480P";
                    }
                    LogUtils.d(TAG, "映射到清晰度标签: " + resolution);
                    continue;
                }
                if (resolution != null) {
                    String streamUrl = line.trim();
                    if (!streamUrl.isEmpty() && !streamUrl.startsWith("#")) {
                        if (!streamUrl.startsWith("http")) {
                            // Relative URIs resolve against the master's directory. For example,
                            // ".../v/master.m3u8?t=1" with "720/i.m3u8" gives
                            // ".../v/720/i.m3u8?t=1". A URI starting with '/' resolves against the host.
                            streamUrl = streamUrl.startsWith("/") ? new URL(new URL(masterUrl), streamUrl).toString() : baseUrl + streamUrl;
                        }
                        if (streamUrl.indexOf('?') < 0 && query != null && !query.isEmpty()) {
                            streamUrl = streamUrl + "?" + query;
                        }
                        LogUtils.d(TAG, "找到清晰度URL: " + resolution + " -> " + streamUrl);
                        // A repeated label overwrites the earlier URL but keeps its first
                        // position, as LinkedHashMap keeps insertion order on re-put.
                        resolutionMap.put(resolution, streamUrl);
                        LogUtils.d(TAG, "添加清晰度: " + resolution + " -> " + streamUrl);
                        resolution = null;
                    }
                }
            }
            reader.close();
            // "自动" is added last and maps to the master URL itself.
            resolutionMap.put(DEFAULT_PREFERRED_RESOLUTION, masterUrl);
            LogUtils.d(TAG, "添加自动清晰度选项: 自动 -> " + masterUrl);
            LogUtils.d(TAG, "直接解析完成，找到 " + resolutionMap.size() + " 个清晰度选项: " + resolutionMap.keySet());
            return resolutionMap;
        } catch (Exception e) {
            LogUtils.e(TAG, "直接解析m3u8出错: " + e.getMessage(), e);
        }
        return resolutionMap;
    }

    public void setDisableProgressRestoreOnce(boolean disable) {
        // Read and cleared by the next startPrepare.
        this.mDisableProgressRestoreOnce = disable;
    }

    /**
     * 试看场景：下一次准备播放时从片头播放（不读 SP、不恢复上次进度）。
     */
    public void prepareTrySeePlaybackFromStart() {
                        // Clears every source of a restored position: the stored one via the flag,
                        // the queued seek and the setUrl snapshot.
                        mDisableProgressRestoreOnce = true;
        mPendingSeekPosition = -1;
        mCurrentPosition = 0;
    }

    /**
     * Reads the base class's private auto-play field by reflection; any failure returns true.
     */
    private boolean isAutoPlayEnabled() {
        try {
            // 通过反射读取 VideoView 的 mAutoPlay 字段
            java.lang.reflect.Field autoPlayField = VideoView.class.getDeclaredField("mAutoPlay");
            autoPlayField.setAccessible(true);
            boolean mAutoPlay = autoPlayField.getBoolean(this);
            debugLog("当前自动播放状态: " + mAutoPlay);
            return mAutoPlay;
        } catch (Exception e) {
            LogUtils.e(TAG, "获取自动播放状态失败: " + e.getMessage());
            return true; // 默认为自动播放
        }
    }
    
    /**
     * HEVC错误监听器接口
     */
    public interface HEVCErrorListener {
        /**
         * HEVC解码失败时的回调
         * @param currentResolution 当前清晰度
         * @param recommendedResolution 系统推荐清晰度
         */
        void onHEVCDecodeFailed(String currentResolution, String recommendedResolution);
    }

    /**
     * 付费观看弹窗回调
     */
    public interface PpvPrompt {
        /**
         * coins is the value from getResolutionPpvCoins, which is 0 by default or when that call
         * throws.
         */
        void onPayPerViewRequired(Context context, String resolution, int coins);
    }

    /**
     * 登录弹窗回调
     */
    public interface LoginPrompt {
        /**
         * Receives the context and the blocked resolution label.
         */
        void onLoginRequired(Context context, String resolution);
    }

    /**
     * 会员购买弹窗回调
     */
    public interface PremiumPrompt {
        /**
         * Also used when a label maps to an empty URL.
         */
        void onPremiumRequired(Context context, String resolution);
    }

    /**
     * 清晰度过滤器
     */
    public interface ResolutionFilter {
        /**
         * Reason codes returned by getResolutionBlockReason; switchHd treats any non-zero code
         * other than pay-per-view or login as a member block.
         */
        int BLOCK_LOGIN = 3;
        int BLOCK_NONE = 0;
        int BLOCK_PPV = 2;
        int BLOCK_VIP = 1;

        LinkedHashMap<String, String> filter(LinkedHashMap<String, String> resolutions);

        /**
         * A filter that only implements isResolutionAllowed reports disallowed labels as member
         * blocks.
         */
        default int getResolutionBlockReason(String resolution) {
            return !isResolutionAllowed(resolution) ? BLOCK_VIP : BLOCK_NONE;
        }

        /**
         * Default coin count shown in the pay-per-view prompt.
         */
        default int getResolutionPpvCoins(String resolution) {
            return 0;
        }

        /**
         * Used directly by the playlist parser to decide whether the preferred label may be
         * auto-selected.
         */
        boolean isResolutionAllowed(String resolution);
    }
    
    /**
     * 设置HEVC错误监听器
     * @param listener HEVC错误监听器
     */
    public void setHEVCErrorListener(HEVCErrorListener listener) {
        // The listener is invoked through a post to the main thread from handlePossibleHEVCError.
        this.mHEVCErrorListener = listener;
    }
    
    /**
     * 检查是否HEVC解码失败
     * @return 是否HEVC解码失败
     */
    public boolean hasHEVCDecodeFailed() {
        // Set by handlePossibleHEVCError and cleared only by resetHEVCErrorState.
        return mHEVCDecodeFailed;
    }
    
    /**
     * 重置HEVC错误状态
     */
    public void resetHEVCErrorState() {
        // Zeroing the last error time makes the next error count as the first again.
        mHEVCDecodeFailed = false;
        mConsecutiveErrorCount = 0;
        mLastErrorTime = 0;
    }

    /**
     * 初始化遮罩视图
     */
    private void initMaskView() {
        // If the layout lookup fails, the view is left null, so showMask and hideMask do nothing.
        try {
            // 尝试加载遮罩布局文件
            int layoutId = getResources().getIdentifier("view_last_frame", "layout", getContext().getPackageName());
            mMaskView = LayoutInflater.from(getContext()).inflate(layoutId, null);
            
            // 初始隐藏遮罩
            mMaskView.setVisibility(View.GONE);
            
            // 添加到播放器容器中
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPlayerContainer.addView(mMaskView, layoutParams);
        } catch (Exception e) {
            LogUtils.e(TAG, "初始化遮罩视图失败: " + e.getMessage());
            mMaskView = null;
        }

    }
    /**
     * 显示遮罩视图
     */
    private void showMask() {
        if (mMaskView != null) {
            mMaskView.setVisibility(View.VISIBLE);
            LogUtils.d(TAG, "显示遮罩层");
        }
    }

    /**
     * 隐藏遮罩视图
     */
    private void hideMask() {
        if (mMaskView != null) {
            mMaskView.setVisibility(View.GONE);
            LogUtils.d(TAG, "隐藏遮罩层");
        }
    }

    private HdClickListener mHdClickListener;
    
    /**
     * 设置清晰度点击监听器
     * @param listener 点击监听器
     */
    public void setHdClickListener(HdClickListener listener) {
        this.mHdClickListener = listener;
    }
    
    /**
     * 设置弹幕大小
     * @param size 弹幕大小：small, medium, large
     */
    @Override
    public void setDanmakuSize(String size) {
        // Text scale relative to medium: small 18 / 22 is about 0.82 and large 26 / 22 is about
        // 1.18; it also affects items already on screen.
        if (size != null) {
            mDanmakuSize = size;
            // 已显示的弹幕同样生效：按中号（22dp）的比例缩放字号
            if (mDanmakuContext != null) {
                mDanmakuContext.setScaleTextSize(getDanmakuSizeInDp(size) / 22f);
            }
        }
    }
    
    /**
     * 设置弹幕显示区域
     * @param area 显示区域：roll（滚动），top（顶部），bottom（底部）
     */
    @Override
    public void setDanmakuArea(String area) {
        // Null is ignored; the clip rectangle is recomputed at once, or after layout if the view
        // has no height yet.
        if (area != null) {
            mDanmakuArea = area;
            // 更新弹幕显示区域
            updateDanmakuDisplayArea();
        }
    }
    
    /**
     * 设置弹幕透明度
     * @param opacity 透明度：0-100
     */
    @Override
    public void setDanmakuOpacity(int opacity) {
        // 将0-100的范围转换为0.0-1.0的范围
        mDanmakuOpacity = opacity / 100.0f;
        // 50 becomes an alpha of 0.5; the value is not clamped here.
        updateDanmakuOpacity();
    }
    
    /**
     * 设置弹幕大小缩放
     * @param scale 缩放比例：small, medium, large
     */
    @Override
    public void setDanmakuSizeScale(String scale) {
        // small, medium and large give 0.8, 1.0 and 1.2, any other value 1.0, and null leaves the
        // scale unchanged.
        if (scale != null) {
            switch (scale) {
                case "small":
                    mDanmakuSizeScale = 0.8f;
                    break;
                case "medium":
                    mDanmakuSizeScale = 1.0f;
                    break;
                case "large":
                    mDanmakuSizeScale = 1.2f;
                    break;
                default:
                    mDanmakuSizeScale = 1.0f;
                    break;
            }
            // 更新弹幕上下文设置
            updateDanmakuContext();
        }
    }
    
    /**
     * 更新弹幕上下文设置
     */
    private void updateDanmakuContext() {
        // Scaling is applied before the clip area is refreshed.
        if (mDanmakuView == null) {
            return;
        }
        // 采用视图级缩放
        applySafeViewScaling();
        // 更新显示区域
        updateDanmakuDisplayArea();
    }
    
    /**
     * 更新弹幕显示区域
     */
    private void updateDanmakuDisplayArea() {
        // Re-posts itself until the view has a height. In fullscreen "roll" clips to the top half
        // and "top" to three quarters; otherwise "roll" shows the top quarter and "top" the top
        // half, so on a 600 px portrait view "roll" keeps rows 0 to 150. Anything else passes
        // null, which removes clipping.
        if (mDanmakuView == null) {
            return;
        }
        
        // 获取DanmakuView的总高度
        int viewHeight = mDanmakuView.getHeight();
        if (viewHeight <= 0) {
            // 如果还没有测量尺寸，延迟执行
            mDanmakuView.post(() -> updateDanmakuDisplayArea());
            return;
        }
        
        // 检查是否横屏模式
        boolean isLandscape = false;
        // Fullscreen is treated as landscape; if the controller throws, portrait rules apply.
        if (mAvVideoController != null) {
            try {
                isLandscape = mAvVideoController.isFullScreen();
            } catch (Exception e) {
                Log.e("AvVideoView", "检测屏幕方向失败", e);
            }
        }
        
        // 使用剪裁区域来控制弹幕显示范围，但保持弹幕原始大小
        android.graphics.Rect clipRect = null;
        
        if (isLandscape) {
            // 横屏模式：1/4屏调整为1/2全屏，半屏显示为3/4全屏
            switch (mDanmakuArea) {
                case "roll":
                    // 1/4屏调整为1/2全屏显示
                    clipRect = new android.graphics.Rect(0, 0, mDanmakuView.getWidth(), viewHeight / 2);
                    Log.d("AvVideoView", "横屏模式，1/4屏调整为1/2屏显示");
                    break;
                case "top":
                    // 半屏显示为3/4全屏
                    clipRect = new android.graphics.Rect(0, 0, mDanmakuView.getWidth(), (viewHeight * 3) / 4);
                    Log.d("AvVideoView", "横屏模式，半屏调整为3/4屏显示");
                    break;
                case "bottom":
                default:
                    // 横屏模式下全屏显示
                    Log.d("AvVideoView", "横屏模式，保持全屏显示");
                    break;
            }
        } else {
            // 竖屏模式
            switch (mDanmakuArea) {
                case "roll":
                    // 1/4屏显示（顶部）
                    clipRect = new android.graphics.Rect(0, 0, mDanmakuView.getWidth(), viewHeight / 4);
                    Log.d("AvVideoView", "竖屏模式，1/4屏显示");
                    break;
                case "top":
                    // 半屏显示 (上半部分)
                    clipRect = new android.graphics.Rect(0, 0, mDanmakuView.getWidth(), viewHeight / 2);
                    Log.d("AvVideoView", "竖屏模式，半屏显示");
                    break;
                case "bottom":
                default:
                    // 全屏显示
                    Log.d("AvVideoView", "竖屏模式，全屏显示");
                    break;
            }
        }
        
        mDanmakuView.setClipBounds(clipRect);
        Log.d("AvVideoView", "弹幕显示区域已更新: " + mDanmakuArea + " (横屏:" + isLandscape + ") -> clipBounds=" + clipRect);
    }

    /**
     * 更新弹幕透明度
     */
    private void updateDanmakuOpacity() {
        // Only the view alpha changes, so every danmaku fades together.
        if (mDanmakuView == null) {
            return;
        }
        
        // 设置弹幕视图透明度
        mDanmakuView.setAlpha(mDanmakuOpacity);
    }

    /**
     * 对 DanmakuView 做视图级缩放；尺寸未测量时延迟执行。
     */
    private void applySafeViewScaling() {
        // Resets margins and translation, then scales the whole view around its centre, so at 1.2
        // the drawn content extends past the view's edges equally on both sides; with no size yet,
        // it retries after layout.
        int w = mDanmakuView.getWidth();
        int h = mDanmakuView.getHeight();
        if (w <= 0 || h <= 0) {
            mDanmakuView.post(this::updateDanmakuContext);
            return;
        }
        // 恢复 margins 与平移至默认
        android.view.ViewGroup.MarginLayoutParams lp = (FrameLayout.LayoutParams) mDanmakuView.getLayoutParams();
        if (lp != null) {
            lp.setMargins(0, 0, 0, 0);
            mDanmakuView.setLayoutParams(lp);
            mDanmakuView.setTranslationX(0f);
            mDanmakuView.setTranslationY(0f);
        }
        // 以中心为锚点进行缩放
        mDanmakuView.setPivotX(w / 2f);
        mDanmakuView.setPivotY(h / 2f);
        mDanmakuView.setScaleX(mDanmakuSizeScale);
        mDanmakuView.setScaleY(mDanmakuSizeScale);
    }

    private void applyUnifiedDuration(BaseDanmaku danmaku) {
        if (danmaku == null) return;
        switch (danmaku.getType()) {
            case BaseDanmaku.TYPE_SCROLL_RL:
                break;
            case BaseDanmaku.TYPE_FIX_BOTTOM:
            case BaseDanmaku.TYPE_FIX_TOP:
                break;
        }
    }

    // 初始化HEVC错误提示视图
    private void initHEVCErrorTipView() {
        // Looks up layout, ids and the colorPrimary color by name; an absent layout returns early,
        // and any exception from the later lookups is logged.
        try {
            int layoutId = getResources().getIdentifier("hevc_error_tip", "layout", getContext().getPackageName());
            
            if (layoutId == 0) {
                LogUtils.e(TAG, "未找到HEVC错误提示布局资源");
                return;
            }
            
            mHEVCErrorTipView = LayoutInflater.from(getContext()).inflate(layoutId, null);
            
            // 获取视图引用
            int messageViewId = getResources().getIdentifier("tv_hevc_error_message", "id", getContext().getPackageName());
            int switchButtonId = getResources().getIdentifier("btn_switch_quality", "id", getContext().getPackageName());
            
            mHEVCErrorMessageView = mHEVCErrorTipView.findViewById(messageViewId);
            mHEVCSwitchQualityButton = mHEVCErrorTipView.findViewById(switchButtonId);
            
            // 设置按钮样式
            if (mHEVCSwitchQualityButton != null) {
                // 创建主题主色背景的圆角按钮
                GradientDrawable buttonBackground = new GradientDrawable();
                buttonBackground.setShape(GradientDrawable.RECTANGLE);
                int colorPrimaryId = getResources().getIdentifier("colorPrimary", "color", getContext().getPackageName());
                buttonBackground.setColor(getContext().getColor(colorPrimaryId)); // 使用主题主色
                buttonBackground.setCornerRadius(ConvertUtils.dp2px(20)); // 添加圆角参数
                
                mHEVCSwitchQualityButton.setBackground(buttonBackground);
                LogUtils.d(TAG, "已设置按钮样式：红色背景+20dp圆角");
            }
            
            // 初始隐藏
            mHEVCErrorTipView.setVisibility(View.GONE);
            
            // 添加到播放器容器
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPlayerContainer.addView(mHEVCErrorTipView, layoutParams);
            // Raised above the danmaku and controller layers added earlier.
            mHEVCErrorTipView.bringToFront();
            
            LogUtils.d(TAG, "HEVC错误提示视图初始化成功");
        } catch (Exception e) {
            LogUtils.e(TAG, "初始化HEVC错误提示视图失败: " + e.getMessage());
        }
    }
    
    // HEVC解码失败标记
    private boolean mHEVCDecodeFailed = false;
    private HEVCErrorListener mHEVCErrorListener;
    
    /**
     * 显示HEVC错误提示
     * @param currentResolution 当前清晰度
     * @param recommendedResolution 系统推荐清晰度
     */
    private void showHEVCErrorTip(String currentResolution, String recommendedResolution) {
        // The click listener is replaced on every call, so the button switches to the latest
        // recommended label.
        if (mHEVCErrorTipView == null) {
            LogUtils.e(TAG, "HEVC错误提示视图未初始化");
            return;
        }
        
        try {
            // 设置错误消息
            if (mHEVCErrorMessageView != null) {
                String message = "您的设备不支持在线播放当前4K画质视频\n建议切换到较低画质以获得流畅播放体验";
                mHEVCErrorMessageView.setText(message);
            }
            
            // 设置切换画质按钮点击事件
            if (mHEVCSwitchQualityButton != null) {
                mHEVCSwitchQualityButton.setOnClickListener(v -> {
                    hideHEVCErrorTip();
                    // 直接切换到推荐清晰度，不通知外部
                    switchToRecommendedResolution(recommendedResolution);
                });
            }
            
            // 显示提示
            mHEVCErrorTipView.setVisibility(View.VISIBLE);
            mHEVCErrorTipView.bringToFront();
            
            LogUtils.d(TAG, "显示HEVC错误提示");
        } catch (Exception e) {
            LogUtils.e(TAG, "显示HEVC错误提示失败: " + e.getMessage());
        }
    }
    
    /**
     * 隐藏HEVC错误提示
     */
    private void hideHEVCErrorTip() {
        if (mHEVCErrorTipView != null) {
            mHEVCErrorTipView.setVisibility(View.GONE);
            LogUtils.d(TAG, "隐藏HEVC错误提示");
        }
    }

    /**
     * 切换到系统推荐清晰度
     * 
     * @param recommendedResolution 系统推荐清晰度，不存在时按备用顺序选择
     */
    private void switchToRecommendedResolution(String recommendedResolution) {
        // Resets the error state, then uses the recommended label if present, otherwise 480P,
        // 720P, "自动" or the first key in that order; for {"原画", "自动"} it picks "自动". The chosen
        // label still goes through switchHd's filter and throttle.
        try {
            LogUtils.d(TAG, "开始切换到推荐画质: " + recommendedResolution);
            
            // 重置HEVC错误状态，允许重新尝试
            resetHEVCErrorState();
            
            if (mHdMap == null || mHdMap.isEmpty()) {
                LogUtils.w(TAG, "清晰度列表为空，无法切换");
                ToastUtils.showShort("清晰度列表为空，无法切换画质");
                return;
            }
            
            // 打印当前可用的清晰度列表
            LogUtils.d(TAG, "当前可用清晰度: " + mHdMap.keySet());
            
            // 如果有指定的推荐清晰度且存在，优先使用
            if (recommendedResolution != null && mHdMap.containsKey(recommendedResolution)) {
                LogUtils.d(TAG, "推荐画质存在，开始切换到: " + recommendedResolution);
                ToastUtils.showShort("正在切换为" + recommendedResolution + "画质...");
                switchHd(recommendedResolution);
                return;
            }
            
            // 如果找不到推荐画质，尝试备用画质
            LogUtils.w(TAG, "推荐画质[" + recommendedResolution + "]不存在，尝试备用画质");
            String fallbackResolution = null;
            
            // 优先级：480P → 720P → 自动 → 第一个可用的
            if (mHdMap.containsKey("480P")) {
                fallbackResolution = "480P";
            } else if (mHdMap.containsKey("720P")) {
                fallbackResolution = "720P";
            } else if (mHdMap.containsKey(DEFAULT_PREFERRED_RESOLUTION)) {
                fallbackResolution = DEFAULT_PREFERRED_RESOLUTION;
            } else if (!mHdMap.isEmpty()) {
                fallbackResolution = mHdMap.keySet().iterator().next();
            }
            
            if (fallbackResolution != null) {
                LogUtils.d(TAG, "使用备用画质: " + fallbackResolution);
                ToastUtils.showShort("正在切换为" + fallbackResolution + "画质...");
                switchHd(fallbackResolution);
            } else {
                LogUtils.e(TAG, "没有可用的备用画质");
                ToastUtils.showShort("没有可用的其他画质");
            }
            
        } catch (Exception e) {
            LogUtils.e(TAG, "切换到推荐画质异常: " + e.getMessage(), e);
            ToastUtils.showShort("画质切换失败");
        }
    }

    // 释放弹幕相关资源
    @Override
    public void onDetachedFromWindow() {
        // Disables and clears touch detection, drops pending touch updates and the listener, and
        // clears the shared icon cache; detection stays off until setDanmakuTouchEnabled(true) is
        // called.
        super.onDetachedFromWindow();
        
        // 释放弹幕触摸检测资源
        mIsDanmakuTouchEnabled = false;
        mIsTouchCheckRunning = false;
        
        // 清理触摸检测任务与列表
        if (mTouchHandler != null) {
            mTouchHandler.removeCallbacksAndMessages(null);
        }
        mDanmakuTouchInfoList.clear();
        
        // 清理弹幕触摸监听器
        mDanmakuTouchListener = null;
        
        // 清理弹幕图标缓存
        try {
            DanmuBitmapCache bitmapCache = DanmuBitmapCache.getInstance(getContext());
            bitmapCache.clearCache();
            Log.d("AvVideoView", "已清理弹幕图标缓存");
        } catch (Exception e) {
            Log.e("AvVideoView", "清理弹幕缓存失败", e);
        }
        
        Log.d("AvVideoView", "弹幕触摸检测资源已清理");
    }
}
