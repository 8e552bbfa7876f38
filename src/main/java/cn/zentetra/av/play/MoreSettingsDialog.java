/*
 * Builds a right-hand drawer dialog with two groups of player settings: a single-choice
 * sleep-timer row and an intro/outro skip section. Timer clicks are mapped to a minute value and
 * passed to an external listener. The skip section is driven by an enable switch, a manual/shared
 * mode radio group and two seconds sliders. Those values are saved per vod through SkipConfig and
 * SkipLocal, and manual values can be uploaded to SkipBackend as a pending submission that can
 * later be withdrawn. The vod id, episode index, source and duration come from the builder-style
 * setters, or else by reflection on the host Activity. The isApplyingInitial flag is raised while
 * saved state is pushed into the widgets so that listeners update visibility without writing
 * anything back.
 */
package cn.zentetra.av.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zentetra.av.R;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * 更多设置对话框（播放器右侧抽屉）。
 *
 * 说明：
 * 1. 目前实现了定时关闭与跳过控制两大块。
 * 2. 跳过配置由 SkipConfig 与 SkipLocal 保存，共享规则通过 SkipBackend 查询与上传。
 */
public class MoreSettingsDialog extends Dialog {

    /** 图层/弹窗面板宽度（dp） */
    private int panelWidthDp = 320;

    /** 定时关闭监听回调（单选逻辑，-1=播完关闭，0=关闭，30/60/90等） */
    public interface OnTimerSelectedListener {
        /**
         * Receives 0 for the off option, -1 for the play-to-end option, or 30, 60 or 90 for the
         * minute options; it is called only for real clicks, not when the initial selection is
         * applied.
         */
        void onTimerSelected(int minutes);
    }
    /**
     * When null, a timer click still restyles the chips but reports nothing.
     */
    private OnTimerSelectedListener timerListener;

    /** 初始选中的定时项：-1=播完关闭；0=关闭；30/60/90等 */
    private int initialTimerMinutes = 0;
    // 是否正在应用初始选中状态（避免触发点击回调）
    private boolean isApplyingInitial = false;
    // 上下文（由外部注入）
    private int contextVodId = -1;
    /**
     * Zero-based episode index; a negative value makes each method fall back to the host's
     * urlIndex field, and every storage and backend key uses this index plus one.
     */
    private int contextEpisodeIndex = -1;
    /**
     * Key shared by backend queries and the local pending-submission marker; setSource never
     * replaces it with null or an empty string, so it starts and stays non-empty unless reassigned
     * elsewhere in this class.
     */
    private String contextSource = "default";
    // duration seconds of current item (if known) to bind shared rules to duration
    private int contextDurationSec = -1;
    // whether remote backend has a shared/default rule for this vod
    private Boolean hasSharedRuleRemote = null;
    // whether there is no remote/shared rule (used to hide toggles and show manual-only mode)
    private boolean manualOnlyNoShared = false;
    // pending submission (server audit) state
    private int pendingSubmissionId = 0; // 0 means none
    /**
     * Backend callbacks and toasts are posted through this handler so that view changes run on the
     * main looper whatever thread invokes them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 当前显示的 Toast（便于主动取消以避免连续弹出）
    private Toast activeToast = null;

    /**
     * The window is sized, placed and animated later in onCreate, not here.
     */
    public MoreSettingsDialog(@NonNull Context context) {
        super(context, R.style.ResolutionDialogTheme);
    }

    /**
     * Reads panelWidthDp, initialTimerMinutes and the vod context once, so the setters only take
     * effect if called before the dialog is first created; the order of the skip steps below
     * matters because each one reads the widget state left by the previous one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载布局
        setContentView(R.layout.dialog_more_settings);

        // getWindow can return null, in which case the dialog keeps the theme's default size and
        // position.
        Window w = getWindow();
        if (w != null) {
            // 去掉窗口背景
            w.setBackgroundDrawable(null);
            // 清除 DecorView 内边距
            w.getDecorView().setPadding(0, 0, 0, 0);
            // 沉浸式布局：排版贴满系统栏附近
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            // Example: with panelWidthDp 320 on a density-2.0 screen, the panel is 640 px wide,
            // full height and pinned to the end edge.
            WindowManager.LayoutParams lp = w.getAttributes();
            // 宽度支持外部配置（dp->px）
            lp.width = dp2px(getContext(), panelWidthDp);
            // 高度：铺满屏幕
            lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            // 靠右
            lp.gravity = Gravity.END;
            // Zero offsets keep the panel flush against the end edge and top of the screen.
            lp.x = 0;
            lp.y = 0;
            // 全屏布局：不受屏幕边界限制，并绘制系统栏背景
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            // 注意：普通 Dialog 由 Activity 承载，TYPE_APPLICATION 即可。
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            // The attributes must be written back with setAttributes; changing the returned object
            // alone does not resize the window.
            w.setAttributes(lp);
            // 抽屉过渡：从右侧滑入滑出
            w.setWindowAnimations(R.style.SlideDialogAnimation);
        }

        // 行为：返回/点击外部关闭
        setCancelable(true);
        // Both the back key and a tap outside the panel cancel the dialog, which dismisses it
        // without notifying the timer listener.
        setCanceledOnTouchOutside(true);

        // 顶部关闭按钮
        ImageView ivClose = findViewById(R.id.iv_close);
        if (ivClose != null) {
            // Closing only dismisses; nothing is saved here because the sliders and switches
            // persist as they change.
            ivClose.setOnClickListener(v -> dismiss());
        }

        // 定时关闭选项交互（单选）
        TextView tvOff = findViewById(R.id.opt_timer_off);
        TextView tvOne = findViewById(R.id.opt_timer_one);
        TextView tv30 = findViewById(R.id.opt_timer_30);
        TextView tv60 = findViewById(R.id.opt_timer_60);
        TextView tv90 = findViewById(R.id.opt_timer_90);
        // Any element may be null if the layout lacks that id, so every loop over this list checks
        // for null.
        java.util.List<TextView> opts = Arrays.asList(tvOff, tvOne, tv30, tv60, tv90);
        findViewById(R.id.layout_timer_group);

        // The whole timer group, including the initial selection, is wired only when the off
        // option exists in the layout.
        if (tvOff != null) {
            for (TextView tv : opts) {
                if (tv != null) {
                    // Each chip shares one handler that clears all chips to the unselected style
                    // and then highlights the clicked one, giving single-choice behavior.
                    tv.setOnClickListener(v -> {
                        // 切换样式：取消所有选中，再选中当前
                        for (TextView ti : opts) {
                            if (ti != null) {
                                ti.setBackgroundResource(R.drawable.bg_chip_unselected_5dp);
                                ti.setTextColor(0xFFFFFFFF);
                            }
                        }
                        tv.setBackgroundResource(R.drawable.bg_chip_selected_5dp);
                        tv.setTextColor(0xFF000000);

                        // The isApplyingInitial check keeps the simulated click from
                        // applyInitialTimerSelection from reaching the listener as if the user had
                        // chosen it.
                        if (timerListener != null && !isApplyingInitial) {
                            int minutes = 0;
                            int id = tv.getId();
                            // Ids are compared with if/else rather than a switch; an id matching
                            // none of the branches reports 0, the off value.
                            if (id == R.id.opt_timer_off) minutes = 0;
                            else if (id == R.id.opt_timer_one) minutes = -1;
                            else if (id == R.id.opt_timer_30) minutes = 30;
                            else if (id == R.id.opt_timer_60) minutes = 60;
                            else if (id == R.id.opt_timer_90) minutes = 90;
                            timerListener.onTimerSelected(minutes);
                        }
                    });
                }
            }

            // 根据外部传入的initialTimerMinutes设置初始选中（不触发回调）
            isApplyingInitial = true;
            // The flag is set only around this call so that the simulated click restyles the chip
            // without reporting; example: an initial value of 45 matches no option and selects the
            // off chip.
            applyInitialTimerSelection(opts.toArray(new TextView[]{}));
            isApplyingInitial = false;
        }

        // 自定义导航（Head自定义）显隐控制：开关 + 模式
        View headLabels = findViewById(R.id.layout_head_custom_labels);
        View headBar = findViewById(R.id.seekbar_head);
        TextView headValue = findViewById(R.id.tv_head_value);
        View tailLabels = findViewById(R.id.layout_tail_custom_labels);
        View tailBar = findViewById(R.id.seekbar_tail);
        TextView tailValue = findViewById(R.id.tv_tail_value);
        android.widget.RadioGroup rgMode = findViewById(R.id.rg_skip_mode);
        TextView headLabel = findViewById(R.id.tv_head_label);
        TextView tailLabel = findViewById(R.id.tv_tail_label);
        // The four skip views fetched above are not used here; updateSkipUiVisibility looks them
        // up again each time it runs.
        androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);

        if (swEnabled != null) {
            // Saving is skipped only while restoring; visibility is recomputed on every change,
            // including the programmatic setChecked in restoreSkipUiState.
            swEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // 持久化开关状态 & 可能切换模式（恢复界面时不保存）
                if (!isApplyingInitial) persistToggleEnabled(isChecked);
                updateSkipUiVisibility();
            });
        }
        if (rgMode != null) {
            rgMode.setOnCheckedChangeListener((group, checkedId) -> {
                if (isApplyingInitial) { updateSkipUiVisibility(); return; } // restoring the panel saves nothing
                persistMode();
                updateSkipUiVisibility();
                // when switching modes, also write the mode marker used by SkipLocal
                try {
                    // The injected vod id wins when positive; otherwise the host Activity is read
                    // by reflection, and a non-positive result skips the marker write.
                    int vod = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
                    if (vod > 0) {
                        boolean isManual = checkedId == R.id.rb_mode_manual;
                        // This per-vod marker is read back by restoreSkipUiState,
                        // updateSkipUiVisibility, tryRestorePreferredMode and
                        // checkHasSharedRuleAndAdjustUi, and once written it takes priority over
                        // the SkipConfig mode.
                        SkipLocal.saveMode(getContext(), vod, isManual);
                    }
                } catch (Throwable ignored) {}
            });
        }

        // restore persisted state into UI (the listeners save nothing meanwhile)
        isApplyingInitial = true;
        // The switch and radio listeners fire during this restore but save nothing; the slider
        // listeners are not attached until the end of onCreate, so the setProgress calls here
        // cannot write back to SkipConfig either.
        restoreSkipUiState();
        isApplyingInitial = false;
        // load any pending submission id from local storage (fast path)
        loadPendingSubmissionLocal();
        // initialize visibility based on current toggle / mode
        updateSkipUiVisibility();
        // then try to fetch from server (authoritative)
        fetchPendingSubmissionFromServer();
        // This returns at once unless the switch is on and shared mode is checked, so after a
        // restore into manual mode it makes no request.
        fetchAndShowSharedRuleIfNeeded();
        // try to restore mode/selection from local storage so UI matches user preference
        isApplyingInitial = true;
        // Applied after the backend requests above are started, so the locally saved mode is what
        // the radio group shows while those replies are pending.
        tryRestorePreferredMode();
        isApplyingInitial = false;
        // check whether backend has a shared rule for this vod
        checkHasSharedRuleAndAdjustUi();

        // Head 进度变化：更新气泡文本与位置，并持久化
        if (headBar instanceof SeekBar && headValue != null) {
            ((SeekBar) headBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Runs for both user drags and programmatic setProgress calls; persistSeekSeconds
                // saves only when the switch is on and manual mode is checked.
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    headValue.setText(progress + "s");
                    // 让气泡跟随进度滑动，粗略对齐拇指位置
                    int trackWidth = ((View) headValue.getParent()).getWidth();
                    // The bubble's left margin is scaled over the track width minus the bubble
                    // width; example: track 600 px, bubble 60 px, progress 30 of max 120 gives 540
                    // × 0.25 = 135 px, and a max of 0 is treated as 1 to avoid dividing by zero.
                    int thumbPos = (int) ((trackWidth - headValue.getWidth()) * (progress * 1f / (seekBar.getMax() <= 0 ? 1 : seekBar.getMax())));
                    android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) headValue.getLayoutParams();
                    mlp.leftMargin = Math.max(0, thumbPos);
                    headValue.setLayoutParams(mlp);
                    // sync seconds to local config
                    persistSeekSeconds(true, progress);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // Tail 进度变化：更新气泡文本与位置，并持久化
        if (tailBar instanceof SeekBar && tailValue != null) {
            ((SeekBar) tailBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tailValue.setText(progress + "s");
                    int trackWidth = ((View) tailValue.getParent()).getWidth();
                    // Same bubble placement as the head slider; example: track 500 px, bubble 50
                    // px, progress 60 of max 60 gives 450 px.
                    int thumbPos = (int) ((trackWidth - tailValue.getWidth()) * (progress * 1f / (seekBar.getMax() <= 0 ? 1 : seekBar.getMax())));
                    android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) tailValue.getLayoutParams();
                    mlp.leftMargin = Math.max(0, thumbPos);
                    tailValue.setLayoutParams(mlp);
                    // sync seconds to local config
                    persistSeekSeconds(false, progress);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
    }

    /**
     * 根据 initialTimerMinutes 通过模拟点击选中相应的定时项（内部使用）。
     */
    private void applyInitialTimerSelection(TextView[] opts) {
        // The off option is the fallback, so any value other than -1, 30, 60 or 90 selects it.
        int targetId = R.id.opt_timer_off;
        if (initialTimerMinutes == -1) targetId = R.id.opt_timer_one;
        else if (initialTimerMinutes == 30) targetId = R.id.opt_timer_30;
        else if (initialTimerMinutes == 60) targetId = R.id.opt_timer_60;
        else if (initialTimerMinutes == 90) targetId = R.id.opt_timer_90;

        for (TextView tv : opts) {
            if (tv != null && tv.getId() == targetId) {
                // 触发一次点击使其选中（回调由 isApplyingInitial 屏蔽）
                tv.performClick();
            }
        }
    }

    /**
     * Converts dp to pixels using the display density, rounding to the nearest pixel.
     */
    private static int dp2px(Context ctx, int dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest; example: 320 dp at density 2.75 gives
        // 880.0 + 0.5, which truncates to 880 px.
        return (int) (dp * d + 0.5f);
    }

    /**
     * 将跳过总开关与模式开关的持久化逻辑集中在此处。
     * 说明：仅在存在有效 vodId 时才持久化；否则静默忽略。
     */
    private void persistToggleEnabled(boolean enabled) {
        // Any exception from reflection or storage is swallowed, so a failed save leaves the
        // switch showing its new state with nothing stored.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            SkipConfig.setEnabled(vodId, enabled);
            // 开关变化时，若开启，则根据当前模式同步到 SkipConfig
            if (enabled) {
                // 同步本集手动配置 - use real current episode index
                int ep = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
                if (ep >= 0) {
                    int head = SkipConfig.getHeadSeconds(vodId);
                    int tail = SkipConfig.getTailSeconds(vodId);
                    // The episode number passed is the index plus one, and the current per-vod
                    // head and tail seconds are copied into this episode's manual record.
                    SkipConfig.saveManualConfig(vodId, ep + 1, head, tail);
                }
                // The mode the radio shows is saved after the manual config, which sets manual mode.
                android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
                // The mode is written after saveManualConfig so that the radio group's choice is
                // the mode left in SkipConfig when shared mode is checked.
                if (rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual) {
                    SkipConfig.setModeManual(vodId);
                } else {
                    SkipConfig.setModeShare(vodId);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes the radio group's current mode to SkipConfig and then copies the per-vod head and
     * tail seconds into the current episode's manual record, numbered as index plus one.
     */
    private void persistMode() {
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
            // 只记录模式切换，随后由 updateSkipUiVisibility 驱动 UI 切换显隐
            if (rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual) {
                // Manual mode is chosen only when the manual radio is checked; no selection or any
                // other button saves shared mode.
                SkipConfig.setModeManual(vodId);
            } else {
                SkipConfig.setModeShare(vodId);
            }
            // 切换模式后立即同步一次本集手动配置 - use real current episode index
            int ep = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (ep >= 0) {
                int head = SkipConfig.getHeadSeconds(vodId);
                int tail = SkipConfig.getTailSeconds(vodId);
                SkipConfig.saveManualConfig(vodId, ep + 1, head, tail);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes a slider value to the per-vod head or tail seconds; no vod id, the switch off, or
     * shared mode all skip the write.
     */
    private void persistSeekSeconds(boolean isHead, int seconds) {
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);
            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
            boolean enabled = swEnabled != null && swEnabled.isChecked();
            boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;

            // 仅在“自定义导航已开启”且“手动模式”下持久化
            if (!enabled || !isManual) return;

            // The bubble text is set again here although the slider listener has already set it to
            // the same value.
            if (isHead) {
                SkipConfig.setHeadSeconds(vodId, seconds);
                TextView headValue = findViewById(R.id.tv_head_value);
                if (headValue != null) headValue.setText(seconds + "s");
            } else {
                SkipConfig.setTailSeconds(vodId, seconds);
                TextView tailValue = findViewById(R.id.tv_tail_value);
                if (tailValue != null) tailValue.setText(seconds + "s");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 恢复跳过控件的UI状态（开关、模式、以及进度值）。
     */
    private void restoreSkipUiState() {
        // The saved switch state, mode and slider values are read back for the resolved vod; with
        // no valid vod id, the widgets keep their layout defaults.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);
            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
            if (swEnabled != null) {
                swEnabled.setChecked(SkipConfig.isEnabled(vodId));
            }
            if (rg != null) {
                // Prefer locally saved mode marker if present
                String saved = SkipLocal.getMode(getContext(), vodId);
                // Any saved value other than "manual" selects shared mode; only a null marker
                // falls through to the SkipConfig mode.
                if (saved != null) {
                    if ("manual".equals(saved)) rg.check(R.id.rb_mode_manual);
                    else rg.check(R.id.rb_mode_share);
                } else {
                    // fallback to SkipConfig
                    boolean isManual = SkipConfig.isManualMode(vodId);
                    if (isManual) rg.check(R.id.rb_mode_manual);
                    else rg.check(R.id.rb_mode_share);
                }
            }

            SeekBar head = findViewById(R.id.seekbar_head);
            SeekBar tail = findViewById(R.id.seekbar_tail);
            // SeekBar clamps the progress to its range, while the bubble text below shows the
            // stored seconds unclamped.
            if (head != null) head.setProgress(SkipConfig.getHeadSeconds(vodId));
            if (tail != null) tail.setProgress(SkipConfig.getTailSeconds(vodId));
            TextView headValue = findViewById(R.id.tv_head_value);
            TextView tailValue = findViewById(R.id.tv_tail_value);
            if (headValue != null) headValue.setText(SkipConfig.getHeadSeconds(vodId) + "s");
            if (tailValue != null) tailValue.setText(SkipConfig.getTailSeconds(vodId) + "s");
        } catch (Throwable ignored) {}
    }

    /**
     * 根据当前总开关/模式刷新四段控件显隐。
     * - 总开关关闭：全部隐藏
     * - 总开关开启
     *   -> 手动模式：显示说明 + 滑杆（显示数值）
     *   -> 共享模式：仅显示说明，不显示滑杆（也不显示数值）
     * 默认态：如有共享配置，优先显示共享说明；否则显示说明+滑杆准备手动。
     */
    private void updateSkipUiVisibility() {
        // All views are looked up on every call, so this method works whether it is called from
        // onCreate, a listener or a posted callback.
        androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);
        android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);

        TextView headLabel = findViewById(R.id.tv_head_label);
        TextView tailLabel = findViewById(R.id.tv_tail_label);
        View headLabels = findViewById(R.id.layout_head_custom_labels);
        View tailLabels = findViewById(R.id.layout_tail_custom_labels);
        View headBar = findViewById(R.id.seekbar_head);
        View tailBar = findViewById(R.id.seekbar_tail);
        TextView shareHint = findViewById(R.id.tv_shared_hint);
        TextView manualHint = findViewById(R.id.tv_manual_hint);

        boolean enabled = swEnabled != null && swEnabled.isChecked();
        boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;

        // If we previously determined there is no shared rule and no mode is saved locally, hide mode radio group
        int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
        // The mode marker is looked up even when vodId is -1.
        String saved = SkipLocal.getMode(getContext(), vodId);
        // The radio group is hidden only after checkHasSharedRuleAndAdjustUi has found no shared
        // rule and the user has never saved a mode for this vod.
        boolean hideModeGroup = manualOnlyNoShared && (saved == null);
        if (rg != null) {
            if (hideModeGroup) rg.setVisibility(View.GONE);
            else rg.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        // Example: switch on, shared radio checked, hideModeGroup true gives manual controls
        // VISIBLE and the shared hint GONE, because hiding the mode group forces the manual
        // layout.
        int visManual = enabled && (hideModeGroup || isManual) ? View.VISIBLE : View.GONE;
        int visShare = enabled && !isManual && !hideModeGroup ? View.VISIBLE : View.GONE;

        if (headLabel != null) headLabel.setVisibility(visManual);
        if (tailLabel != null) tailLabel.setVisibility(visManual);
        if (headLabels != null) headLabels.setVisibility(visManual);
        if (headBar != null) headBar.setVisibility(visManual);
        if (tailLabels != null) tailLabels.setVisibility(visManual);
        if (tailBar != null) tailBar.setVisibility(visManual);
        if (manualHint != null) manualHint.setVisibility(visManual);
        if (shareHint != null) shareHint.setVisibility(visShare);
        // update upload button visibility alongside manual/share visibility
        updateUploadVisibility();
        // If shared hint visible, refresh shared durations from backend (if available)
        if (visShare == View.VISIBLE) {
            // Refreshes the shared-rule text whenever the shared hint becomes or stays visible;
            // that method does not call back into this one.
            fetchAndShowSharedRuleIfNeeded();
        }
    }

    private void updateUploadVisibility() {
        TextView tvUpload = findViewById(R.id.btn_upload_all);
        if (tvUpload != null) {
            // attach click listener once by using tag to avoid duplicate
            if (tvUpload.getTag() == null) {
                tvUpload.setTag(Boolean.TRUE);
                tvUpload.setOnClickListener(v -> onUploadButtonClick());
            }
            androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);
            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
            boolean enabled = swEnabled != null && swEnabled.isChecked();
            boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;
            boolean visible = enabled && isManual;
            // If remote has shared rule for this vod, hide upload button unless there is a pending submission
            if (hasSharedRuleRemote != null && hasSharedRuleRemote && pendingSubmissionId <= 0) visible = false;
            tvUpload.setVisibility(visible ? View.VISIBLE : View.GONE);
            // if pending exists, show pending state; otherwise restore upload button appearance
            applyUploadButtonStyle(pendingSubmissionId > 0, pendingSubmissionId > 0 ? "已上传，审核中..." : "上传配置");
        }
    }

    /**
     * The same button both uploads and, while a submission is pending, opens the withdraw
     * confirmation instead.
     */
    private void onUploadButtonClick() {
        // 若存在待审核提交，则引导用户取消审核
        if (pendingSubmissionId > 0) {
            showCancelPendingConfirmDialog();
            return;
        }
        // 先保存本地手动配置，再触发后端上传
        persistManualSkipConfig(false);
        applyUploadButtonStyle(true, "提交中…");
        // The in-progress style is shown first; the backend callbacks restore it later through
        // updateSkipUiVisibility.
        tryUploadSharedRule();
    }

    /**
     * 将当前UI的配置保存到 SkipConfig 的持久化层（按vod）。
     * @param showToast 是否弹出提示
     */
    private void persistManualSkipConfig(boolean showToast) {
        // Saves the slider positions as the current episode's manual seconds, with the episode
        // numbered as index plus one.
        try {
            Activity activity = resolveHostActivity();
            if (activity == null) return;
            
            java.lang.Object bean = null;
            try {
                // Reads the host's fields directly instead of contextVodId and
                // contextEpisodeIndex. It returns silently when no host Activity is found or
                // either value cannot be read.
                java.lang.reflect.Field f = activity.getClass().getDeclaredField("mVodBean");
                f.setAccessible(true);
                bean = f.get(activity);
            } catch (Throwable ignored) {}

            int vodId = -1;
            if (bean != null) {
                try {
                    java.lang.reflect.Method getVodId = bean.getClass().getMethod("getVod_id");
                    Object val = getVodId.invoke(bean);
                    if (val instanceof Integer) vodId = (Integer) val;
                } catch (Throwable ignored) {}
            }
            int episodeIndex = -1;
            try {
                java.lang.reflect.Field f = activity.getClass().getDeclaredField("urlIndex");
                f.setAccessible(true);
                Object idx = f.get(activity);
                if (idx instanceof Integer) episodeIndex = (Integer) idx;
            } catch (Throwable ignored) {}
            
            // Both values must be read from the host; a missing vod id or a negative index skips
            // the save and the toast.
            if (vodId > 0 && episodeIndex >= 0) {
                // Get current values directly from UI components
                int headSec = 0;
                int tailSec = 0;
                
                View headBar = findViewById(R.id.seekbar_head);
                if (headBar instanceof SeekBar) {
                    headSec = ((SeekBar) headBar).getProgress();
                }
                
                View tailBar = findViewById(R.id.seekbar_tail);
                if (tailBar instanceof SeekBar) {
                    tailSec = ((SeekBar) tailBar).getProgress();
                }

                // The slider progress is saved directly, so values already clamped to the slider
                // range are what get stored.
                SkipConfig.saveManualConfig(vodId, episodeIndex + 1, headSec, tailSec);
                
                if (showToast) {
                    showToastOnMain("已保存为本片手动时长，下集起生效");
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Turns the slider values into intro and outro ranges and submits them; every failure path
     * refreshes visibility, which restores the button style, and shows a toast.
     */
    private void tryUploadSharedRule() {
        try {
            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) { updateSkipUiVisibility(); showToastOnMain("上传服务未就绪"); return; }
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) { updateSkipUiVisibility(); showToastOnMain("无法获取当前影片信息"); return; }
            
            View headBar = findViewById(R.id.seekbar_head);
            View tailBar = findViewById(R.id.seekbar_tail);
            int headSec = 0;
            int tailSec = 0;
            
            if (headBar instanceof SeekBar) {
                headSec = ((SeekBar) headBar).getProgress();
            }
            if (tailBar instanceof SeekBar) {
                tailSec = ((SeekBar) tailBar).getProgress();
            }

            // A non-positive duration is normalised to -1 so that one check below chooses between
            // the absolute and the duration-relative outro form.
            int duration = contextDurationSec > 0 ? contextDurationSec : -1;
            int introStart = 0;
            int introEnd = Math.max(0, headSec);
            int outroStart;
            int outroEnd;
            // With a known duration, the tail slider counts back from the end; example: duration
            // 1500 s and tail 90 s give an outro of 1410–1500.
            if (duration > 0 && tailSec > 0) {
                outroStart = Math.max(0, duration - tailSec);
                outroEnd = duration;
            } else {
                // Without a duration, the tail seconds are sent as they are; example: tail 90 s
                // gives an outro of 90–91, and tail 0 gives 0–0.
                outroStart = Math.max(0, tailSec > 0 ? tailSec : 0);
                outroEnd = Math.max(outroStart, tailSec > 0 ? tailSec + 1 : 0);
            }

            final String ep = String.valueOf(episodeIndex + 1);
            final String src = contextSource != null && !contextSource.isEmpty() ? contextSource : "default";
            // The duration is sent as null rather than -1 when it is unknown.
            final Integer dur = duration > 0 ? duration : null;
            final int vodIdFinal = vodId;
            final int epIndexFinal = episodeIndex;

            // The intro always starts at 0 and ends at the head slider value, and the episode is
            // sent as a one-based string.
            backend.uploadShared(vodId, ep, src, introStart, introEnd, outroStart, outroEnd, dur,
                    new SkipBackend.Callback<Integer>() {
                        @Override
                        public void onSuccess(Integer submissionId) {
                            // A positive id is kept in the field and saved locally under vod,
                            // episode number and source; otherwise the id is looked up from the
                            // server.
                            if (submissionId != null && submissionId > 0) {
                                // Server returned a submission id — remember and persist locally
                                pendingSubmissionId = submissionId;
                                String mSrc = contextSource != null && !contextSource.isEmpty() ? contextSource : "default";
                                // Uses the same vod, episode and source key that
                                // loadPendingSubmissionLocal and fetchPendingSubmissionFromServer
                                // read.
                                SkipLocal.savePendingId(getContext(), vodIdFinal, epIndexFinal + 1, mSrc, submissionId);
                            } else {
                                // No immediate id — query server for pending submission
                                fetchPendingSubmissionFromServer();
                            }
                            // The field is updated before this post, so the refreshed button shows
                            // the pending label and gray style.
                            mainHandler.post(() -> {
                                updateSkipUiVisibility();
                                showToastOnMain("已提交跳过配置，等待审核");
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            // The failure handler reuses updateSkipUiVisibility to put the button
                            // back into its normal or pending style.
                            mainHandler.post(() -> {
                                updateSkipUiVisibility();
                                showToastOnMain(message != null ? message : "提交失败");
                            });
                        }
                    });
        } catch (Throwable t) {
            // Covers exceptions thrown while building or sending the request, not backend errors,
            // which arrive through onError.
            updateSkipUiVisibility();
            showToastOnMain("提交失败");
        }
    }

    /**
     * Show a confirm dialog to cancel pending submission and clear local marker.
     */
    private void showCancelPendingConfirmDialog() {
        // The confirmation is built on the host Activity; without one, clicking the pending button
        // does nothing.
        Activity act = resolveHostActivity();
        if (act == null) return;
        new androidx.appcompat.app.AlertDialog.Builder(act)
                .setTitle("取消审核")
                .setMessage("确定要撤回已提交的跳过配置吗？撤回后可重新上传。")
                .setPositiveButton("确定取消", (dialog, which) -> cancelPendingSubmission())
                .setNegativeButton("保留", null)
                .show();
    }

    /**
     * Cancel pending submission on backend and clear local marker.
     */
    private void cancelPendingSubmission() {
        // Nothing is sent when no submission is held.
        if (pendingSubmissionId <= 0) return;
        SkipBackend backend = AvServiceLocator.getSkipBackend();
        if (backend == null) { showToastOnMain("上传服务未就绪"); return; }
        // The id is captured so that the request targets the submission that was pending when the
        // user confirmed.
        final int previousId = pendingSubmissionId;
        applyUploadButtonStyle(true, "取消中…");
        backend.cancelPending(previousId, new SkipBackend.Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // after cancellation, clear the local pending marker
                int mVodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
                int mEpIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
                // The local marker is cleared under the same source key used when it was saved.
                String mSrc = contextSource != null ? contextSource : "default";
                pendingSubmissionId = 0;
                if (mVodId > 0 && mEpIndex >= 0) SkipLocal.clearPendingId(getContext(), mVodId, mEpIndex + 1, mSrc);
                mainHandler.post(() -> {
                    updateSkipUiVisibility();
                    showToastOnMain("已取消审核");
                });
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> {
                    // On failure the pending label and style are restored, and pendingSubmissionId
                    // stays unchanged.
                    applyUploadButtonStyle(true, "已上传，审核中...");
                    showToastOnMain(message != null ? message : "取消失败");
                });
            }
        });
    }

    /**
     * Load the pending submission id saved locally for the current episode.
     */
    private void loadPendingSubmissionLocal() {
        // This is the fast local read of the pending id; the server query started right after it
        // in onCreate overwrites the field.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId > 0 && episodeIndex >= 0) {
                String src = contextSource == null ? "default" : contextSource;
                pendingSubmissionId = SkipLocal.getPendingId(getContext(), vodId, episodeIndex + 1, src);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Query backend for the current pending submission and reconcile local marker.
     */
    private void fetchPendingSubmissionFromServer() {
        // Syncs the pending id with the server: the local marker is saved when the server reports
        // one, and cleared otherwise.
        try {
            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) return;
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) return;
            final int vodIdFinal = vodId;
            final int epIndexFinal = episodeIndex;
            final String ep = String.valueOf(epIndexFinal + 1);
            final String src = contextSource != null && !contextSource.isEmpty() ? contextSource : "default";
            backend.getPendingSubmission(vodIdFinal, ep, src, new SkipBackend.Callback<java.util.Map<String, Object>>() {
                @Override
                public void onSuccess(java.util.Map<String, Object> data) {
                    // Only a Boolean true counts as pending; the id may arrive as an Integer or a
                    // Long, and any other type leaves it 0.
                    boolean has = data != null && Boolean.TRUE.equals(data.get("has_pending"));
                    int id = 0;
                    if (data != null) {
                        Object o = data.get("id");
                        if (o instanceof Integer) id = (Integer) o;
                        else if (o instanceof Long) id = ((Long)o).intValue();
                    }
                    // Example: has_pending true with id 0 still yields no pending submission,
                    // which clears the local marker.
                    pendingSubmissionId = has && id > 0 ? id : 0;
                    if (pendingSubmissionId > 0) {
                        SkipLocal.savePendingId(getContext(), vodIdFinal, epIndexFinal + 1, src, pendingSubmissionId);
                    } else {
                        SkipLocal.clearPendingId(getContext(), vodIdFinal, epIndexFinal + 1, src);
                    }
                    // reflect on UI: make sure upload button/state are correct after reconciliation
                    mainHandler.post(() -> updateSkipUiVisibility());
                }

                @Override
                public void onError(int code, String message) {
                    // ignore - cannot reconcile now
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Apply visual style for the upload button: pending (gray) or normal.
     */
    private void applyUploadButtonStyle(boolean pending, String newText) {
        // The text and style change is posted, so this method can be called from any thread; a
        // null or empty text keeps the current label.
        mainHandler.post(() -> {
            TextView tv = findViewById(R.id.btn_upload_all);
            if (tv == null) return;
            if (newText != null && !newText.isEmpty()) tv.setText(newText);
            // The gray style is used when the caller asks for it or when an id is held, so a held
            // submission always looks pending.
            if (pending || pendingSubmissionId > 0) {
                tv.setBackgroundResource(R.drawable.bg_upload_pending);
                tv.setTextColor(0xFFCCCCCC); // light gray text
            } else {
                // restore to speed button look (black text)
                tv.setBackgroundResource(R.drawable.bg_speed_apply_button);
                tv.setTextColor(0xFF000000);
            }
            // Keep button enabled so a click can cancel the pending submission.
            tv.setEnabled(true);
        });
    }


    /**
     * 在主线程显示 Toast，确保视觉提示不会被后台线程调用丢失。
     * @param msg 提示消息
     */
    private void showToastOnMain(final String msg) {
        // Null or empty messages are dropped before anything is posted.
        if (msg == null || msg.isEmpty()) return;
        mainHandler.post(() -> {
            try {
                Activity a = resolveHostActivity();
                // Toasts are shown with the host Activity as context, and skipped once it is
                // finishing.
                if (a == null || a.isFinishing()) return;
                // cancel previous toast to avoid stacking
                if (activeToast != null) {
                    // Cancelling the previous toast lets a newer message replace an older
                    // long-duration one instead of queueing after it.
                    activeToast.cancel();
                    activeToast = null;
                }
                activeToast = Toast.makeText(a, msg, Toast.LENGTH_LONG);
                activeToast.show();
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Walks the ContextWrapper chain from the dialog's context down through base contexts until it
     * reaches an Activity.
     */
    private Activity resolveHostActivity() {
        Context ctx = getContext();
        // The loop ends with null as soon as a context is not a wrapper, such as an application
        // context.
        while (ctx instanceof android.content.ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * 从本地存储恢复用户偏好（若存在）并尝试将RadioGroup选中到已保存的模式。
     * 不改变 SkipConfig。
     */
    private void tryRestorePreferredMode() {
        // Only the radio selection changes here; the radio listener sees isApplyingInitial set by
        // onCreate and does nothing more than recompute visibility.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
            if (vodId <= 0 || rg == null) return;
            String saved = SkipLocal.getMode(getContext(), vodId);
            if (saved == null) return;
                if ("manual".equals(saved)) {
                    rg.check(R.id.rb_mode_manual);
                } else {
                    rg.check(R.id.rb_mode_share);
                }
        } catch (Throwable ignored) {}
    }

    /**
     * 若共享模式且后端Rule存在，可在提示位展示（仅UI展示）。
     */
    private void fetchAndShowSharedRuleIfNeeded() {
        // Shows the shared rule's intro and outro times in the hint: first checks that a rule
        // exists, then fetches it.
        try {
            androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);
            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
            TextView shareHint = findViewById(R.id.tv_shared_hint);
            boolean enabled = swEnabled != null && swEnabled.isChecked();
            boolean isShared = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_share;
            // Only acts when the switch is on, shared mode is checked and the hint view exists.
            if (!enabled || !isShared || shareHint == null) return;

            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) return;
            final String ep = String.valueOf(episodeIndex + 1);
            final String src = contextSource != null && !contextSource.isEmpty() ? contextSource : "default";
            final Integer duration = contextDurationSec > 0 ? contextDurationSec : null;

            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) return;

            // The loading text is set at once and replaced by one of the callbacks below.
            shareHint.setText("正在获取共享时长…");

                // cache presence for UI decisions
                backend.hasRule(vodId, ep, src, duration, new SkipBackend.Callback<java.util.Map<String, Object>>() {
                    @Override
                    public void onSuccess(java.util.Map<String, Object> data) {
                        boolean has = data != null && Boolean.TRUE.equals(data.get("has_rule"));
                        String ruleType = data != null && data.get("rule_type") != null ? String.valueOf(data.get("rule_type")) : "none";
                        // only treat rules that are shared/default as "shared availability"
                        hasSharedRuleRemote = has && ("shared".equals(ruleType) || "default".equals(ruleType));
                        // A missing flag, a rule type of none, or a missing type all show the
                        // no-rule text without a second request.
                        if (!has || "none".equals(ruleType)) {
                            // no rule: show placeholder text
                            if (shareHint != null) shareHint.post(() -> shareHint.setText("共享时长：暂无可用规则"));
                            return;
                        }
                        // The rule is fetched with the same vod, episode, source and duration used
                        // for the presence check.
                        backend.getRule(vodId, ep, src, duration, new SkipBackend.Callback<java.util.Map<String, Object>>() {
                            @Override
                            public void onSuccess(java.util.Map<String, Object> r) {
                                // Each field goes through safeInt, so a missing or malformed value
                                // shows as 0 rather than failing.
                                int is = safeInt(r.get("intro_start"));
                                int ie = safeInt(r.get("intro_end"));
                                int os = safeInt(r.get("outro_start"));
                                int oe = safeInt(r.get("outro_end"));
                                int conf = safeInt(r.get("confidence"));
                                final String txt = buildSharedHint(is, ie, os, oe, conf);
                                shareHint.post(() -> shareHint.setText(txt));
                            }

                            @Override
                            public void onError(int code, String message) {
                                if (shareHint != null) shareHint.post(() -> shareHint.setText("共享时长：获取失败(" + code + ")"));
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        shareHint.post(() -> shareHint.setText("共享时长：获取失败(" + code + ")"));
                    }
                });
        } catch (Throwable ignored) {}
    }

    /**
     * Example: 0, 85, 1400, 1480, 90 gives "共享时长：片头 0~85s  片尾 1400~1480s  (置信度90%)"; a zero intro
     * end or a zero confidence drops that part.
     */
    private String buildSharedHint(int is, int ie, int os, int oe, int conf) {
        StringBuilder sb = new StringBuilder();
        sb.append("共享时长：");
        if (ie > 0) sb.append("片头 ").append(is).append("~").append(ie).append("s  ");
        if (os > 0 || oe > 0) sb.append("片尾 ").append(os).append("~").append(oe).append("s  ");
        if (conf > 0) sb.append("(置信度").append(conf).append("%)");
        return sb.toString();
    }

    /**
     * Accepts Integer, Long or a numeric String; example: "42" gives 42, while "4.2", a Double or
     * null give 0.
     */
    private int safeInt(Object o) {
        try {
            if (o instanceof Integer) return (Integer) o;
            if (o instanceof Long) return ((Long) o).intValue();
            if (o instanceof String) return Integer.parseInt((String) o);
        } catch (Exception ignored) {}
        return 0;
    }

    /** 通过反射尝试从宿主 Activity 中获取当前集数索引（urlIndex） */
    private int obtainEpisodeIndexFromActivity() {
        // Reads the host's urlIndex field by reflection; the value must be an Integer, or -1 is
        // returned.
        try {
            Activity a = resolveHostActivity();
            if (a != null) {
                java.lang.reflect.Field f = a.getClass().getDeclaredField("urlIndex");
                f.setAccessible(true);
                Object idx = f.get(a);
                if (idx instanceof Integer) return (Integer) idx;
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * 通过反射尝试读取宿主 Activity 的 mVodBean.getVod_id()。
     */
    private int obtainVodIdFromActivity() {
        // Reads the host's mVodBean field and calls its getVod_id method; any missing piece or a
        // non-Integer result gives -1.
        try {
            Activity a = resolveHostActivity();
            if (a != null) {
                java.lang.reflect.Field f = a.getClass().getDeclaredField("mVodBean");
                f.setAccessible(true);
                java.lang.Object bean = f.get(a);
                if (bean != null) {
                    java.lang.reflect.Method m = bean.getClass().getMethod("getVod_id");
                    Object id = m.invoke(bean);
                    if (id instanceof Integer) return (Integer) id;
                }
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Fetch server-side rule to decide if the current (vod, episode) already has a shared rule.
     * If no shared rule is found and no mode is saved locally, switch to manual-only.
     */
    private void checkHasSharedRuleAndAdjustUi() {
        // Does nothing unless the switch is on, so a skip section that was off when the dialog
        // opened is never switched to manual-only mode.
        try {
            androidx.appcompat.widget.SwitchCompat swEnabled = findViewById(R.id.switch_skip_all);
            if (swEnabled == null || !swEnabled.isChecked()) return; // only care when toggle on
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) return;
            final String ep = String.valueOf(episodeIndex + 1);
            final String src = contextSource != null && !contextSource.isEmpty() ? contextSource : "default";
            final Integer duration = contextDurationSec > 0 ? contextDurationSec : null;
            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) return;

            // The handler for the presence reply, kept as a Consumer so the success callback only
            // forwards to it.
            java.util.function.Consumer<java.util.Map<String,Object>> present = data -> {
                boolean has = data != null && Boolean.TRUE.equals(data.get("has_rule"));
                String ruleType = data != null && data.get("rule_type") != null ? String.valueOf(data.get("rule_type")) : "none";
                hasSharedRuleRemote = has && ("shared".equals(ruleType) || "default".equals(ruleType));
                // Any reply without a shared or default rule sets manual-only mode; an error reply
                // leaves both flags as they were.
                manualOnlyNoShared = !(hasSharedRuleRemote != null && hasSharedRuleRemote);
                // If no shared rule and user hasn't saved a mode locally, switch to manual-only and hide modes
                new android.os.Handler(getContext().getMainLooper()).post(() -> {
                    // Manual mode is forced only when no mode marker is saved, so an explicit
                    // earlier choice of shared mode is kept.
                    if (manualOnlyNoShared) {
                        int vodIdLocal = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
                        String saved = SkipLocal.getMode(getContext(), vodIdLocal);
                        if (saved == null) {
                            // force manual mode; mode group visibility is handled in visibility update
                            android.widget.RadioGroup rg = findViewById(R.id.rg_skip_mode);
                            if (rg != null) rg.check(R.id.rb_mode_manual);
                        }
                    }
                    updateSkipUiVisibility();
                });
            };

            // Query server rule presence for the current vod/episode/duration
            backend.hasRule(vodId, ep, src, duration, new SkipBackend.Callback<java.util.Map<String, Object>>() {
                @Override
                public void onSuccess(java.util.Map<String, Object> data) {
                    present.accept(data);
                }

                @Override
                public void onError(int code, String message) {
                    // best-effort: ignore error and keep defaults
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Seconds of the current item; a non-positive value makes uploads and rule queries treat the
     * duration as unknown.
     */
    public MoreSettingsDialog setDurationSeconds(int contextDurationSec) {
        this.contextDurationSec = contextDurationSec;
        return this;
    }

    /**
     * Uses the same values as the listener: -1, 0, 30, 60 or 90.
     */
    public MoreSettingsDialog setInitialTimerMinutes(int initialTimerMinutes) {
        this.initialTimerMinutes = initialTimerMinutes;
        return this;
    }

    /**
     * Setting the listener after onCreate still works, because the click handler reads the field
     * on each click.
     */
    public MoreSettingsDialog setOnTimerSelectedListener(OnTimerSelectedListener timerListener) {
        this.timerListener = timerListener;
        return this;
    }

    /**
     * Read only in onCreate, so a later change does not resize a dialog that is already created.
     */
    public MoreSettingsDialog setPanelWidthDp(int panelWidthDp) {
        this.panelWidthDp = panelWidthDp;
        return this;
    }

    /** 仅接受非空来源，否则保留当前值 */
    public MoreSettingsDialog setSource(String contextSource) {
        // A null or empty source is ignored and the previous value, "default" at first, is kept.
        if (contextSource != null && !contextSource.isEmpty()) {
            this.contextSource = contextSource;
        }
        return this;
    }

    /**
     * Pass a non-positive vod id or a negative index to make the dialog read that value from the
     * host Activity instead.
     */
    public MoreSettingsDialog setVodContext(int contextVodId, int contextEpisodeIndex) {
        this.contextVodId = contextVodId;
        this.contextEpisodeIndex = contextEpisodeIndex;
        return this;
    }
}
