package cn.zentetra.av.play;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.zentetra.av.R;
import cn.zentetra.av.play.preview.SeekPreviewFrameExtractor;
import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.PrepareView;
import xyz.doikki.videocontroller.component.TitleView;
import xyz.doikki.videocontroller.component.VodControlView;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The player controller laid over an {@link AvVideoView}: the library's standard components (prepare,
 * title, seek bar, complete, error) with {@link ModernGestureView} as the only gesture overlay, a
 * side bar of player actions (danmaku on/off, send, danmaku settings, resolution, subtitles, more,
 * report), the try-see limit, taps routed to the danmaku layer first, seek previews and the sleep
 * timer.
 */
public class AvVideoController extends StandardVideoController implements View.OnClickListener {

    /** One subtitle track the viewer can pick; key is unique, url points at an SRT/WebVTT file. */
    public static class SubtitleItem {
        private final String key;
        private final String displayName;
        private final String url;

        public SubtitleItem(String key, String displayName, String url) {
            this.key = key == null ? "" : key;
            this.displayName = displayName;
            this.url = url;
        }

        public String key() {
            return key;
        }

        public String displayName() {
            return displayName;
        }

        public String url() {
            return url;
        }
    }

    /** Read by reflection (FloatingVideoWindow) to reach the view this controller drives. */
    private final VideoViewImpt videoViewImpt;
    private final Activity mHostActivity;

    private TitleView mTitleView;
    private View mActionBar;
    private TextView mDanmakuToggle;
    private TextView mSubtitleText;
    private ImageView mSeekPreview;
    private SeekPreviewFrameExtractor mFrameExtractor;

    private ControllerClickListener mControllerClickListener;
    private OnStateChangeListener mOnStateChangeListener;
    private UserPermissionChecker mUserPermissionChecker;
    private ReportTypeProvider mReportTypeProvider;
    private ReportSubmitter mReportSubmitter;
    private long mVideoId;
    private int mEpisodeIndex = -1;
    private boolean mHeadSkipped;
    private boolean mTailSkipped;
    /** 共享模式：跳过服务给本集的规则 {片头, 片尾} 秒；取到之前为 null，每集取一次。 */
    private int[] mSharedSkip;
    private boolean mSharedSkipAsked;

    /** Play position where the try-see preview ends; Long.MAX_VALUE means no limit. */
    private long mTrySeeMaxPositionMs = Long.MAX_VALUE;
    private boolean mTrySeePromptShown;

    private boolean mDanmakuShown = true;
    private int mSlidePosition = -1;

    private final List<SubtitleItem> mSubtitles = new ArrayList<>();
    private final SubtitleTrack mSubtitleTrack = new SubtitleTrack();
    private String mSelectedSubtitleKey = "hide";
    private int mSubtitleFontSize = 20;
    private int mSubtitleBottomMarginDp = 10;

    /** Sleep timer: minutes as MoreSettingsDialog reports them (-1 = at the end, 0 = off). */
    private int mSleepTimerMinutes = 0;
    private final Runnable mSleepAction = () -> {
        mSleepTimerMinutes = 0;
        if (mControlWrapper != null) {
            mControlWrapper.pause();
        }
    };

    public AvVideoController(VideoViewImpt videoViewImpt, Activity activity) {
        super(activity);
        this.videoViewImpt = videoViewImpt;
        this.mHostActivity = activity;
        addComponents();
        initActionBar();
        applySavedDanmakuSettings();
    }

    /** Applies what DanmakuSettingsDialog saved (same keys and defaults) to the view. */
    private void applySavedDanmakuSettings() {
        SPUtils sp = SPUtils.getInstance();
        videoViewImpt.setDanmakuArea(sp.getString("KEY_DANMAKU_AREA", "bottom"));
        videoViewImpt.setDanmakuOpacity(sp.getInt("KEY_DANMAKU_OPACITY", 100));
        videoViewImpt.setDanmakuSpeed(sp.getInt("KEY_DANMAKU_SPEED", 100));
        videoViewImpt.setDanmakuSize(sp.getString("KEY_DANMAKU_SIZE", "medium"));
    }

    private void addComponents() {
        CompleteView completeView = new CompleteView(getContext());
        ErrorView errorView = new ErrorView(getContext());
        PrepareView prepareView = new PrepareView(getContext());
        prepareView.setClickStart();
        mTitleView = new TitleView(getContext());
        addControlComponent(completeView, errorView, prepareView, mTitleView,
                new VodControlView(getContext()), new GestureView(getContext()));
        ModernGestureView.replaceGestureComponent(this, getContext());
    }

    private void initActionBar() {
        mActionBar = LayoutInflater.from(getContext()).inflate(R.layout.av_controller_actions, this, false);
        addView(mActionBar);
        mActionBar.setVisibility(GONE);
        mDanmakuToggle = mActionBar.findViewById(R.id.tv_av_danmaku_toggle);
        mDanmakuToggle.setOnClickListener(this);
        mActionBar.findViewById(R.id.tv_av_danmaku_send).setOnClickListener(this);
        mActionBar.findViewById(R.id.tv_av_danmaku_settings).setOnClickListener(this);
        mActionBar.findViewById(R.id.tv_av_resolution).setOnClickListener(this);
        mActionBar.findViewById(R.id.tv_av_subtitle).setOnClickListener(this);
        mActionBar.findViewById(R.id.tv_av_more).setOnClickListener(this);
        mActionBar.findViewById(R.id.tv_av_report).setOnClickListener(this);

        mSeekPreview = new ImageView(getContext());
        mSeekPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mSeekPreview.setVisibility(GONE);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams previewLp = new FrameLayout.LayoutParams(
                (int) (160 * density), (int) (90 * density), android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP);
        previewLp.topMargin = (int) (48 * density);
        addView(mSeekPreview, previewLp);

        mSubtitleText = new TextView(getContext());
        mSubtitleText.setTextColor(0xFFFFFFFF);
        mSubtitleText.setShadowLayer(3f, 0f, 0f, 0xFF000000);
        mSubtitleText.setGravity(android.view.Gravity.CENTER);
        mSubtitleText.setVisibility(GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM);
        addView(mSubtitleText, lp);
        applySubtitleStyle();
    }

    // ==================== hooks set by the host ====================

    public void setControllerClickListener(ControllerClickListener listener) {
        mControllerClickListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    public void setUserPermissionChecker(UserPermissionChecker checker) {
        mUserPermissionChecker = checker;
    }

    /** The report entry lists these types (code to name). */
    public void setReportTypeProvider(ReportTypeProvider provider) {
        mReportTypeProvider = provider;
    }

    /** The picked report type goes here, with the current video id. */
    public void setReportSubmitter(ReportSubmitter submitter) {
        mReportSubmitter = submitter;
    }

    public void setVideoId(long videoId) {
        mVideoId = videoId;
    }

    /** 0-based index of the playing episode; skip rules apply from their saved episode on. */
    public void setEpisodeIndex(int episodeIndex) {
        mEpisodeIndex = episodeIndex;
    }

    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setTitle(title);
        }
    }

    /** Sets the try-see end (ms); 0 or less, or Long.MAX_VALUE, lifts the limit. */
    public void setTrySeeMaxPositionMs(long maxPositionMs) {
        mTrySeeMaxPositionMs = maxPositionMs <= 0 ? Long.MAX_VALUE : maxPositionMs;
        mTrySeePromptShown = false;
    }

    public long getTrySeeMaxPositionMs() {
        return mTrySeeMaxPositionMs;
    }

    public void setSubtitles(List<SubtitleItem> items) {
        mSubtitles.clear();
        if (items != null) {
            mSubtitles.addAll(items);
        }
    }

    public boolean isFullScreen() {
        return mControlWrapper != null && mControlWrapper.isFullScreen();
    }

    /** The control components in the order they were added. */
    public List<IControlComponent> getControlComponents() {
        return new ArrayList<>(mControlComponents.keySet());
    }

    /**
     * Leaves one ModernGestureView as the only gesture overlay: every plain GestureView, registered
     * or only attached as a child, is taken out.
     */
    private void removeAllExistingGestureViews() {
        boolean hasModern = false;
        for (IControlComponent component : getControlComponents()) {
            if (component instanceof ModernGestureView) {
                hasModern = true;
            } else if (component instanceof GestureView) {
                removeControlComponent(component);
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof GestureView && !(child instanceof ModernGestureView)) {
                removeViewAt(i);
            }
        }
        if (!hasModern) {
            addControlComponent(new ModernGestureView(getContext()));
        }
    }

    // ==================== gestures ====================

    /** Called by ModernGestureView when a slide starts. */
    public void onSlideGestureStarted() {
        mSlidePosition = -1;
        stopFadeOut();
    }

    /** Called by ModernGestureView while a slide seeks. */
    public void onSlidePositionChanged(int newPosition, int oldPosition, int duration) {
        mSlidePosition = newPosition;
        showSeekPreview(newPosition);
    }

    private void showSeekPreview(long positionMs) {
        String url = videoViewImpt != null ? videoViewImpt.getCurrentPlayUrl() : null;
        if (!AvServiceLocator.isSeekPreviewEnabled() || url == null || url.isEmpty()) {
            return;
        }
        if (mFrameExtractor == null) {
            mFrameExtractor = new SeekPreviewFrameExtractor(getContext());
        }
        mFrameExtractor.requestFrame(url, videoViewImpt.getCurrentPlayHeaders(), positionMs,
                new SeekPreviewFrameExtractor.Callback() {
                    @Override
                    public void onFrameReady(long framePositionMs, @androidx.annotation.NonNull Bitmap frame) {
                        if (mSlidePosition >= 0) {
                            mSeekPreview.setImageBitmap(frame);
                            mSeekPreview.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onFrameFailed(long framePositionMs) {
                        mSeekPreview.setVisibility(GONE);
                    }
                });
    }

    /** Called by ModernGestureView when a slide ends; a seek slide is reported to the host. */
    public void onSlideGestureStopped() {
        if (mSlidePosition >= 0 && mControllerClickListener != null) {
            mControllerClickListener.onSeekByUser(mSlidePosition);
        }
        mSlidePosition = -1;
        mSeekPreview.setVisibility(GONE);
        startFadeOut();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap on a shown danmaku goes to the danmaku layer (its touch listener) first.
        if (videoViewImpt != null && videoViewImpt.checkDanmakuTouchByRaw(e.getRawX(), e.getRawY())) {
            return true;
        }
        if (mControllerClickListener != null) {
            mControllerClickListener.onSingleTapUp();
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        if (mControllerClickListener != null) {
            mControllerClickListener.onLongPress();
        }
    }

    // ==================== state and progress ====================

    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        super.onVisibilityChanged(isVisible, anim);
        if (mActionBar != null) {
            mActionBar.setVisibility(isVisible && !isLocked() ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        if (playState == VideoView.STATE_PREPARING) {
            mHeadSkipped = false;
            mTailSkipped = false;
            mSharedSkip = null;
            mSharedSkipAsked = false;
        }
        if (playState == VideoView.STATE_PLAYBACK_COMPLETED && mSleepTimerMinutes == -1) {
            mSleepTimerMinutes = 0;
        }
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onPlayStateChanged(playState);
        }
    }

    @Override
    protected void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onPlayerStateChanged(playerState);
        }
    }

    @Override
    protected void setProgress(int duration, int position) {
        super.setProgress(duration, position);
        if (position >= mTrySeeMaxPositionMs && mControlWrapper != null) {
            // The preview is over: playback stops at the limit until the viewer has the rights.
            mControlWrapper.pause();
            mControlWrapper.seekTo(mTrySeeMaxPositionMs);
            if (!mTrySeePromptShown) {
                mTrySeePromptShown = true;
                promptForRights();
            }
        }
        applySkipRules(duration, position);
        CharSequence cue = mSubtitleTrack.textAt(position);
        mSubtitleText.setText(cue);
        mSubtitleText.setVisibility(cue == null || cue.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Skips the intro and outro chosen for this video in MoreSettingsDialog: the manual seconds
     * (SkipConfig), or in 共享 mode the shared rule of the episode.
     */
    private void applySkipRules(int duration, int position) {
        int vodId = (int) mVideoId;
        if (vodId <= 0 || mControlWrapper == null || !SkipConfig.isEnabled(vodId)
                || mEpisodeIndex < SkipConfig.getApplyFromEpisodeIndex(vodId)) {
            return;
        }
        long headMs = SkipConfig.getHeadSeconds(vodId) * 1000L;
        long tailMs = SkipConfig.getTailSeconds(vodId) * 1000L;
        // The mode as MoreSettingsDialog restores it: its local marker first, then SkipConfig's.
        String mode = SkipLocal.getMode(getContext(), vodId);
        if (mode != null ? !"manual".equals(mode) : !SkipConfig.isManualMode(vodId)) {
            int[] shared = sharedSkipSeconds(vodId, duration);
            if (shared == null) {
                return;
            }
            headMs = shared[0] * 1000L;
            tailMs = shared[1] * 1000L;
        }
        if (!mHeadSkipped && headMs > 0 && position < headMs && headMs < mTrySeeMaxPositionMs) {
            mHeadSkipped = true;
            mControlWrapper.seekTo(headMs);
        } else if (!mTailSkipped && tailMs > 0 && duration > tailMs && position >= duration - tailMs) {
            mTailSkipped = true;
            mControlWrapper.seekTo(duration);
        }
    }

    /** The episode's shared rule through the skip backend, asked once it has a duration; null until it answers. */
    private int[] sharedSkipSeconds(int vodId, int durationMs) {
        SkipBackend backend = AvServiceLocator.getSkipBackend();
        if (!mSharedSkipAsked && backend != null && durationMs > 0) {
            mSharedSkipAsked = true;
            final int episode = mEpisodeIndex;
            backend.getRule(vodId, String.valueOf(episode + 1), "default", durationMs / 1000,
                    new SkipBackend.Callback<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> rule) {
                            int head = ((Number) rule.get("intro_end")).intValue();
                            int tail = ((Number) rule.get("outro_end")).intValue() - ((Number) rule.get("outro_start")).intValue();
                            post(() -> {
                                if (mEpisodeIndex == episode) {
                                    mSharedSkip = new int[]{head, tail};
                                }
                            });
                        }

                        @Override
                        public void onError(int httpCode, String message) {
                        }
                    });
        }
        return mSharedSkip;
    }

    private void promptForRights() {
        UserPermissionChecker checker = mUserPermissionChecker;
        if (checker == null) {
            return;
        }
        if (!checker.isUserLoggedIn()) {
            checker.showLoginDialog(getResources().getString(R.string.av_try_see_login));
        } else if (!checker.isVipUser()) {
            checker.showVipDialog(getResources().getString(R.string.av_try_see_vip));
        }
    }

    // ==================== side bar ====================

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_av_danmaku_toggle) {
            mDanmakuShown = !mDanmakuShown;
            if (mDanmakuShown) {
                videoViewImpt.showDanmaku();
            } else {
                videoViewImpt.hideDanmaku();
            }
            mDanmakuToggle.setSelected(!mDanmakuShown);
        } else if (id == R.id.tv_av_danmaku_send) {
            showDanmakuInput();
        } else if (id == R.id.tv_av_danmaku_settings) {
            showDanmakuSettings();
        } else if (id == R.id.tv_av_resolution) {
            showResolutionDialog();
        } else if (id == R.id.tv_av_subtitle) {
            showSubtitleDialog();
        } else if (id == R.id.tv_av_more) {
            showMoreSettings();
        } else if (id == R.id.tv_av_report) {
            showReportDialog();
        } else {
            super.onClick(v);
            return;
        }
        if (mControllerClickListener != null) {
            mControllerClickListener.onClick(v);
        }
    }

    private void showDanmakuInput() {
        if (!(mHostActivity instanceof FragmentActivity)) {
            return;
        }
        boolean vip = mUserPermissionChecker != null && mUserPermissionChecker.isVipUser();
        // The fragment broadcasts ACTION_DANMAKU_SEND; the play screen's receiver sends it.
        DanmakuInputDialogFragment.newInstance(vip)
                .show(((FragmentActivity) mHostActivity).getSupportFragmentManager(), "danmaku_input");
    }

    private void showDanmakuSettings() {
        DanmakuSettingsDialog dialog = new DanmakuSettingsDialog(mHostActivity);
        dialog.setOnDanmakuSettingsChangedListener(new DanmakuSettingsDialog.OnDanmakuSettingsChangedListener() {
            @Override
            public void onDanmakuAreaChanged(String area) {
                videoViewImpt.setDanmakuArea(area);
            }

            @Override
            public void onDanmakuOpacityChanged(int opacity) {
                videoViewImpt.setDanmakuOpacity(opacity);
            }

            @Override
            public void onDanmakuSpeedChanged(int speedPercent) {
                videoViewImpt.setDanmakuSpeed(speedPercent);
            }

            @Override
            public void onDanmakuSizeChanged(String size) {
                videoViewImpt.setDanmakuSize(size);
            }

            @Override
            public void onDanmakuSettingsReset() {
                videoViewImpt.setDanmakuArea("bottom");
                videoViewImpt.setDanmakuOpacity(100);
                videoViewImpt.setDanmakuSpeed(100);
                videoViewImpt.setDanmakuSize("medium");
            }
        });
        dialog.show();
    }

    private void showResolutionDialog() {
        LinkedHashMap<String, String> hds = videoViewImpt.getHdData();
        if (hds == null || hds.isEmpty()) {
            return;
        }
        ResolutionDialog dialog = new ResolutionDialog(mHostActivity);
        dialog.setResolutions(hds, videoViewImpt.getCurrentHd());
        dialog.setOnResolutionSelectedListener(resolution -> {
            videoViewImpt.switchHd(resolution);
            return true;
        });
        dialog.show();
    }

    private void showSubtitleDialog() {
        SubtitleSettingsDialog dialog = new SubtitleSettingsDialog(mHostActivity);
        dialog.setSubtitleData(mSubtitles, mSelectedSubtitleKey);
        dialog.setValues(mSubtitleFontSize, mSubtitleBottomMarginDp);
        dialog.setOnSubtitleSettingsChangedListener(new SubtitleSettingsDialog.OnSubtitleSettingsChangedListener() {
            @Override
            public void onSubtitleFontSizeChanged(int fontSize) {
                mSubtitleFontSize = fontSize;
                applySubtitleStyle();
            }

            @Override
            public void onSubtitleHeightChanged(int bottomMarginDp) {
                mSubtitleBottomMarginDp = bottomMarginDp;
                applySubtitleStyle();
            }

            @Override
            public void onSubtitleSelected(SubtitleItem item) {
                mSelectedSubtitleKey = item.key();
                mSubtitleTrack.load(item.url(), AvVideoController.this);
            }

            @Override
            public void onSubtitleHidden() {
                mSelectedSubtitleKey = "hide";
                mSubtitleTrack.clear();
                mSubtitleText.setVisibility(GONE);
            }
        });
        dialog.show();
    }

    private void applySubtitleStyle() {
        mSubtitleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, mSubtitleFontSize);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSubtitleText.getLayoutParams();
        lp.bottomMargin = (int) (mSubtitleBottomMarginDp * getResources().getDisplayMetrics().density + 0.5f);
        mSubtitleText.setLayoutParams(lp);
    }

    private void showReportDialog() {
        if (mReportTypeProvider == null || mReportSubmitter == null) {
            return;
        }
        Map<String, String> types = mReportTypeProvider.provideReportTypes();
        if (types == null || types.isEmpty()) {
            return;
        }
        final List<String> codes = new ArrayList<>(types.keySet());
        final List<String> names = new ArrayList<>(types.values());
        new AlertDialog.Builder(mHostActivity)
                .setTitle(R.string.av_action_report)
                .setItems(names.toArray(new CharSequence[0]),
                        (dialog, which) -> mReportSubmitter.submitReport(mVideoId, codes.get(which), names.get(which)))
                .show();
    }

    private void showMoreSettings() {
        int durationSec = mControlWrapper != null ? (int) (mControlWrapper.getDuration() / 1000) : -1;
        new MoreSettingsDialog(mHostActivity)
                .setVodContext((int) mVideoId, mEpisodeIndex)
                .setDurationSeconds(durationSec)
                .setInitialTimerMinutes(mSleepTimerMinutes)
                .setOnTimerSelectedListener(this::setSleepTimer)
                .show();
    }

    private void setSleepTimer(int minutes) {
        removeCallbacks(mSleepAction);
        mSleepTimerMinutes = minutes;
        if (minutes > 0) {
            postDelayed(mSleepAction, minutes * 60_000L);
        }
    }

    /** Stops the controller's own timers and loads; called when its screen or window goes away. */
    public void onDestroy() {
        removeCallbacks(mSleepAction);
        mSubtitleTrack.clear();
        if (mFrameExtractor != null) {
            mFrameExtractor.release();
            mFrameExtractor = null;
        }
        stopProgress();
        stopFadeOut();
    }

    /** Cues of the picked subtitle file (SRT or WebVTT), fetched off the main thread. */
    private static final class SubtitleTrack {
        private static final java.util.regex.Pattern TIME = java.util.regex.Pattern.compile(
                "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})");

        private volatile List<long[]> times = new ArrayList<>();
        private volatile List<String> texts = new ArrayList<>();
        private volatile int generation;

        void clear() {
            generation++;
            times = new ArrayList<>();
            texts = new ArrayList<>();
        }

        void load(String url, View owner) {
            clear();
            if (url == null || url.isEmpty()) {
                return;
            }
            final int gen = generation;
            new Thread(() -> {
                List<long[]> t = new ArrayList<>();
                List<String> x = new ArrayList<>();
                java.net.HttpURLConnection conn = null;
                try {
                    conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try (java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        parse(reader, t, x);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                owner.post(() -> {
                    if (gen == generation) {
                        times = t;
                        texts = x;
                    }
                });
            }, "subtitle-load").start();
        }

        private static void parse(java.io.BufferedReader reader, List<long[]> t, List<String> x) throws java.io.IOException {
            String line;
            long[] current = null;
            StringBuilder text = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                java.util.regex.Matcher m = TIME.matcher(line);
                if (m.find()) {
                    current = new long[]{ms(m, 1), ms(m, 5)};
                    text.setLength(0);
                } else if (line.trim().isEmpty()) {
                    if (current != null && text.length() > 0) {
                        t.add(current);
                        x.add(text.toString());
                    }
                    current = null;
                } else if (current != null) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(line.replaceAll("<[^>]+>", ""));
                }
            }
            if (current != null && text.length() > 0) {
                t.add(current);
                x.add(text.toString());
            }
        }

        private static long ms(java.util.regex.Matcher m, int from) {
            String h = m.group(from);
            return ((h == null ? 0 : Long.parseLong(h)) * 3600 + Long.parseLong(m.group(from + 1)) * 60
                    + Long.parseLong(m.group(from + 2))) * 1000 + Long.parseLong(m.group(from + 3));
        }

        String textAt(long positionMs) {
            List<long[]> t = times;
            List<String> x = texts;
            for (int i = 0; i < t.size() && i < x.size(); i++) {
                if (positionMs >= t.get(i)[0] && positionMs < t.get(i)[1]) {
                    return x.get(i);
                }
            }
            return null;
        }
    }
}
