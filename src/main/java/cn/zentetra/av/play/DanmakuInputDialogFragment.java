/*
 * Bottom-anchored dialog for typing one danmaku line and choosing its font size, position and
 * colour, with every non-default style gated on a VIP flag read from the fragment arguments.
 * Pressing send, or the keyboard's send action, broadcasts the trimmed text and the three style
 * strings through LocalBroadcastManager. The dialog clears and dismisses only when a send-success
 * broadcast comes back. Window-insets listeners size the settings panel to the keyboard height, so
 * hiding the keyboard with the settings button leaves the panel in the space the keyboard filled;
 * on first open, the dialog window is resized to the first real keyboard height plus 120 px. On
 * dismiss, the host activity's window is switched to a keyboard-suppressing mode and every
 * EditText under its decor view is disabled, and both are restored 2000 ms later.
 */
package cn.zentetra.av.play;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;

import app.config.ThemeUtils;

import cn.zentetra.av.R;
import cn.zentetra.av.R.id;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 弹幕输入弹窗（DialogFragment实现）
 * 使用 WindowInsets API 监听键盘高度变化
 * 出现在屏幕底部
 */
public class DanmakuInputDialogFragment extends DialogFragment {

    /**
     * Bundle key for the VIP flag; newInstance(boolean) writes it and onCreate reads it, so the
     * flag survives fragment recreation together with the arguments.
     */
    private static final String ARG_IS_VIP_USER = "arg_is_vip_user";

    /**
     * Local broadcast action sent by sendDanmakuContent; besides EXTRA_DANMAKU_CONTENT the intent
     * carries the string extras danmaku_font_size, danmaku_position and danmaku_color.
     */
    public static final String ACTION_DANMAKU_SEND = "cn.zentetra.vod.ACTION_DANMAKU_SEND";
    public static final String EXTRA_DANMAKU_CONTENT = "danmaku_content";
    /**
     * Sent at the end of every onDismiss, and ACTION_DANMAKU_DIALOG_OPENED on every onStart, so a
     * receiver sees an opened/closed pair for each showing.
     */
    public static final String ACTION_DANMAKU_DIALOG_CLOSED = "cn.zentetra.vod.ACTION_DANMAKU_DIALOG_CLOSED";
    public static final String ACTION_DANMAKU_DIALOG_OPENED = "cn.zentetra.vod.ACTION_DANMAKU_DIALOG_OPENED";
    /**
     * The only action the dialog's receiver reacts to; receiving it clears the input and dismisses
     * the dialog through onDanmakuSendSuccess.
     */
    public static final String ACTION_DANMAKU_SEND_SUCCESS = "cn.zentetra.vod.ACTION_DANMAKU_SEND_SUCCESS";

    private EditText etDanmaku;
    private Button btnSendDanmaku;
    private ImageButton btnDanmakuSettings;
    private LinearLayout danmakuSettingsContainer;
    private LinearLayout danmakuInputContainer;
    private FrameLayout rootContainer; // 用于 WindowInsets 监听
    private TextView tvTextCount; // 字数统计
    /**
     * Decor view of the dialog window, assigned in onStart; onDismiss declares a local of the same
     * name for the activity's decor view, so this field is only ever the dialog's.
     */
    private View decorView;

    // 弹幕样式选择相关
    private String currentFontSize = "default";
    /**
     * Position sent with each danmaku: "roll", "top" or "bottom"; the last two are selectable only
     * when isVipUser is true.
     */
    private String currentPosition = "roll";
    /**
     * Colour name sent with each danmaku; only "white" can be chosen without VIP, and
     * updateColorSelection turns any other value back to "white" for non-VIP users.
     */
    private String currentColor = "white";

    // 是否为 VIP 用户
    private boolean isVipUser = false;
    /**
     * Chip containers for the style choices; updateFontSizeSelection and updatePositionSelection
     * expect each one's first child to be the TextView that gets recoloured.
     */
    private FrameLayout sizeDefault, sizeSmall;
    private FrameLayout positionRoll, positionTop, positionBottom;
    private CardView colorWhite, colorPink, colorYellow, colorBlue, colorGreen;
    private CardView colorOrange, colorCyan, colorDarkBlue, colorPurple, colorRed;
    /**
     * Check-mark images paired one to one with the colour cards; updateColorSelection hides all of
     * them and then shows the one for currentColor.
     */
    private ImageView checkWhite, checkPink, checkYellow, checkBlue, checkGreen;
    private ImageView checkOrange, checkCyan, checkDarkBlue, checkPurple, checkRed;

    /**
     * Listener stored by setOnDanmakuSendListener; the interface gives it the text and the three
     * style strings.
     */
    private OnDanmakuSendListener onDanmakuSendListener;
    /**
     * Created and registered once in onStart while null, and unregistered and nulled in
     * onDestroyView, so a later onStart registers a fresh receiver.
     */
    private BroadcastReceiver danmakuSendSuccessReceiver;
    private boolean isSettingsVisible = true;
    /**
     * Starts true because onStart forces the keyboard open; toggleDanmakuSettings reads it to
     * decide between hiding and showing the keyboard.
     */
    private boolean isKeyboardVisible = true; // 键盘状态标志

    /**
     * Without arguments onCreate finds no bundle, so isVipUser stays false and every non-default
     * style stays locked.
     */
    public static DanmakuInputDialogFragment newInstance() {
        return new DanmakuInputDialogFragment();
    }

    /**
     * Passes the VIP flag through the arguments bundle instead of a field, so it is read again in
     * onCreate after recreation.
     */
    public static DanmakuInputDialogFragment newInstance(boolean isVipUser) {
        final DanmakuInputDialogFragment f = new DanmakuInputDialogFragment();
        final Bundle b = new Bundle();
        b.putBoolean(ARG_IS_VIP_USER, isVipUser);
        f.setArguments(b);
        return f;
    }

    /**
     * Callback shape for a send: the trimmed text plus the same font size, position and colour
     * strings that go into the send broadcast.
     */
    public interface OnDanmakuSendListener {
        void onDanmakuSend(String text, String fontSize, String position, String color);
    }

    /**
     * Sets the dialog style before the dialog is built and loads isVipUser, which
     * initDanmakuStyleControls later needs when it greys out controls.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置对话框样式
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DanmakuInputDialog);
        // 读取 VIP 参数
        final Bundle args = getArguments();
        if (args != null) {
            isVipUser = args.getBoolean(ARG_IS_VIP_USER, false);
        }
    }

    /**
     * Finds the views, wires input, send, insets and settings handling, and themes the view last
     * so the theme sees the chips and labels already in place.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the DialogFragment puts the returned view into
        // its dialog itself.
        final View view = inflater.inflate(R.layout.dialog_danmaku_input, container, false);

        // 初始化控件
        rootContainer = view.findViewById(id.root_container);
        etDanmaku = view.findViewById(id.et_danmaku);
        btnSendDanmaku = view.findViewById(id.btn_send_danmaku);
        btnDanmakuSettings = view.findViewById(id.btn_danmaku_settings);
        // Resolved here, before updateSettingsIcon and applyThemeMode run below, because both use
        // themeColor as a tint.
        themeColor = resolveAppThemeColor();
        danmakuSettingsContainer = view.findViewById(id.danmaku_settings_container);
        danmakuInputContainer = view.findViewById(id.danmaku_input_container);
        tvTextCount = view.findViewById(id.tv_text_count);

        // 初始化弹幕样式选择控件
        initDanmakuStyleControls(view);

        // 1. 输入法选项：发送动作，禁用全屏输入模式、提取界面和附加动作
        etDanmaku.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);

        // 2. 设置私有IME选项
        etDanmaku.setPrivateImeOptions("nm");

        // 3. 禁用自动填充
        // View.IMPORTANT_FOR_AUTOFILL_NO: 告诉系统这个View不需要自动填充
        etDanmaku.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        // 4. 禁用长按菜单
        // View.setLongClickable(false): 禁用长按
        // View.setTextIsSelectable(false): 禁用文本选择
        etDanmaku.setLongClickable(false);
        // Together with the long-click block above, this keeps the selection and copy-paste action
        // UI from opening over the input.
        etDanmaku.setTextIsSelectable(false);

        // 实时更新字数统计
        etDanmaku.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // length counts UTF-16 chars of the current text, untrimmed, so spaces count as
                // well.
                final int length = s.length();
                // Display only: with 7 characters the counter reads "7/25", and this listener does
                // not stop typing beyond 25.
                tvTextCount.setText(length + "/25");
                // 实时更新发送按钮颜色
                if (length > 0) {
                    btnSendDanmaku.setTextColor(Color.WHITE);
                } else {
                    btnSendDanmaku.setTextColor(Color.parseColor("#AAAAAA"));
                }
            }
        });

        // 设置软键盘完成按钮（发送按钮）的监听器
        etDanmaku.setOnEditorActionListener((v, actionId, event) -> {
            // Matches the IME_ACTION_SEND set in the IME options above, so the keyboard's send key
            // takes the same path as the send button.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendDanmakuContent();
                // Returning true consumes the action so the editor does not run its default
                // handling as well.
                return true;
            }
            return false;
        });

        // 使用 WindowInsets API 监听键盘高度变化
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (v, insets) -> {
            // Zero counts as keyboard hidden and keeps the last real keyboard height, or returns
            // the settings panel to wrap_content when none is known; any positive value pins the
            // panel to exactly that many pixels.
            final int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

            // Logging pass that also updates lastKeyboardHeightPx; it has no effect on the layout
            // decisions below.
            logKeyboardInfo(rootContainer, insets);

            // 更新弹幕设置布局高度
            Log.d("DanmakuSettingsHeight", "insets callback: keyboardHeight=" + keyboardHeight);
            if (keyboardHeight > 0) {
                Log.d("DanmakuSettingsHeight", "calling applySettingsHeight with " + keyboardHeight + "px");
                applySettingsHeight(keyboardHeight);
            } else if (lastValidKeyboardHeightPx > 0) {
                applySettingsHeight(lastValidKeyboardHeightPx);
            } else {
                Log.d("DanmakuSettingsHeight", "calling resetSettingsHeightToWrap");
                resetSettingsHeightToWrap();
            }

            // This listener owns isKeyboardVisible; the decor-view listener in onStart separately
            // keeps isKeyboardCurrentlyVisible, which only the icon tint uses.
            final boolean visible = keyboardHeight > 0;
            if (isKeyboardVisible != visible) {
                isKeyboardVisible = visible;
                Log.d("DanmakuInput", visible ? "键盘显示 - 高度: " + keyboardHeight : "键盘隐藏");
            }

            // Insets are returned unconsumed so the rest of the dispatch still receives them.
            return insets;
        });

        // Adds a global-layout estimate of the keyboard height, used only for logging, alongside
        // the insets listener.
        installGlobalLayoutFallback(rootContainer);

        // 设置发送按钮点击事件
        btnSendDanmaku.setOnClickListener(v -> {
            // Only the untrimmed length is checked here; whitespace-only text passes this test and
            // is then dropped by the trim in sendDanmakuContent.
            if (etDanmaku.getText().length() > 0) {
                sendDanmakuContent();
            }
        });

        // 设置弹幕设置按钮点击事件
        btnDanmakuSettings.setOnClickListener(v -> toggleDanmakuSettings());
        // The icon tint depends on themeColor and on the visibility of the settings container, so
        // it is set once here before the container is made visible and again in applyThemeMode.
        updateSettingsIcon();
        danmakuSettingsContainer.setVisibility(View.VISIBLE);

        // Runs after every findViewById above, because it recolours the input, the counter, the
        // settings panel and the chips through those fields.
        applyThemeMode(view);

        return view;
    }

    /**
     * Rounds px/density to the nearest dp for log messages, e.g. 840 px at density 2.75 gives
     * 305.45 and so 305; a non-positive density returns px unchanged so a zero density cannot
     * divide.
     */
    private int toDp(final int px, final float density) {
        if (density <= 0f) {
            return px;
        }
        return Math.round(px / density);
    }

    /**
     * Installs at most one listener on the root view's tree observer, which estimates the keyboard
     * height from the visible display frame on each layout pass.
     */
    private void installGlobalLayoutFallback(final View anchor) {
        if (anchor == null) {
            return;
        }
        final View root = anchor.getRootView();
        if (root == null) {
            return;
        }
        // A non-null field means a listener is already installed; removeGlobalLayoutFallback
        // clears it, so this guard keeps repeated calls from stacking listeners.
        if (keyboardLayoutListener != null) {
            return;
        }
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final android.graphics.Rect r = new android.graphics.Rect();
                root.getWindowVisibleDisplayFrame(r);
                final DisplayMetrics dm = root.getResources().getDisplayMetrics();
                final int screenHeight = dm != null ? dm.heightPixels : root.getHeight();
                final int visibleHeight = r.height();
                // Screen height minus visible frame height: with a 2400 px screen and a visible
                // frame of 0..1500, diff is 900; clamped at 0 when the frame is taller.
                final int diff = Math.max(0, screenHeight - visibleHeight);
                // Distance from the visible frame's bottom edge to the screen bottom; for the same
                // 0..1500 frame it is also 900, and the larger of the two becomes the estimate.
                final int bottomGap = Math.max(0, (dm != null ? dm.heightPixels : screenHeight) - r.bottom);
                final float density = dm != null ? dm.density : 1f;
                final int estimated = Math.max(diff, bottomGap);
                // Changes of 10 px or less are ignored; because lastKeyboardHeightPx starts at -1,
                // a first estimate of 0 differs by only 1 and is neither logged nor stored.
                if (Math.abs(estimated - lastKeyboardHeightPx) > 10) {
                    Log.d("DanmakuKeyboardFallback",
                        "估算键盘高度变化: heightDiff=" + diff + "px (" + toDp(diff, density) + "dp)" +
                        ", bottomGap=" + bottomGap + "px (" + toDp(bottomGap, density) + "dp)" +
                        ", screenHeight=" + screenHeight + ", visibleHeight=" + visibleHeight + ", r.bottom=" + r.bottom
                    );
                    lastKeyboardHeightPx = estimated;
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Pairs with installGlobalLayoutFallback and is called from onDestroyView.
     */
    private void removeGlobalLayoutFallback() {
        if (keyboardLayoutListener == null) {
            return;
        }
        // If there is no view left, the observer cannot be reached, but the field is still cleared
        // below so a later install is not blocked.
        final View root = getView() != null ? getView().getRootView() : null;
        if (root != null) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardLayoutListener = null;
    }

    /**
     * Reads the current root insets right after a keyboard request and logs them; returns early
     * when rootContainer has not been set by onCreateView.
     */
    private void logInstantKeyboardQuery(final String tag) {
        if (rootContainer == null) {
            return;
        }
        final WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(rootContainer);
        if (rootInsets != null) {
            Log.d("DanmakuKeyboard", tag);
            logKeyboardInfo(rootContainer, rootInsets);
        } else {
            Log.d("DanmakuKeyboard", tag + " - RootWindowInsets=null");
        }
    }

    /**
     * Logs IME, system-bar and visible-frame metrics for one insets snapshot and records a new
     * positive keyboard-height estimate in lastKeyboardHeightPx.
     */
    private void logKeyboardInfo(final View target, final WindowInsetsCompat insets) {
        if (target == null || insets == null) {
            return;
        }
        final int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        final int navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        final int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        final int sysBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        final boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        final View root = target.getRootView();
        final android.graphics.Rect r = new android.graphics.Rect();
        root.getWindowVisibleDisplayFrame(r);
        final DisplayMetrics dm = target.getResources().getDisplayMetrics();
        final int screenHeight = dm != null ? dm.heightPixels : root.getHeight();
        final int visibleHeight = r.height();
        final int heightDiff = Math.max(0, screenHeight - visibleHeight);
        final int bottomGap = Math.max(0, (dm != null ? dm.heightPixels : screenHeight) - r.bottom);
        final float density = dm != null ? dm.density : 1f;

        Log.d("DanmakuKeyboard",
            "imeVisible=" + imeVisible +
            ", imeBottomPx=" + imeBottom + " (" + toDp(imeBottom, density) + "dp)" +
            ", sysBottomPx=" + sysBottom +
            ", navBottomPx=" + navBottom +
            ", statusTopPx=" + statusTop +
            ", estimatedKeyboardPx(heightDiff)=" + heightDiff + " (" + toDp(heightDiff, density) + "dp)" +
            ", estimatedKeyboardPx(bottomGap)=" + bottomGap + " (" + toDp(bottomGap, density) + "dp)" +
            ", screenHeightPx=" + screenHeight +
            ", visibleHeightPx=" + visibleHeight +
            ", density=" + density +
            ", densityDpi=" + (dm != null ? dm.densityDpi : -1)
        );
        // The IME inset takes priority; only when it is 0 does the frame-based estimate apply,
        // e.g. ime 0, heightDiff 900 and bottomGap 850 give 900.
        final int estimated = imeBottom > 0 ? imeBottom : Math.max(heightDiff, bottomGap);
        if (estimated > 0 && estimated != lastKeyboardHeightPx) {
            lastKeyboardHeightPx = estimated;
            final String source = imeBottom > 0 ? "insets.ime" : "估算";
            Log.d("DanmakuKeyboard", "键盘高度更新: " + estimated + "px (来源=" + source + ")");
        }
    }

    /**
     * Hides the keyboard on the host activity, blocks it there for 2000 ms, then restores the
     * activity's soft-input mode and EditTexts, and finally announces the close.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        
        if (getActivity() != null) {
            try {
                final Window activityWindow = getActivity().getWindow();

                // Read before the override below, so the delayed task can put back exactly the
                // mode the activity had.
                final int originalMode = activityWindow.getAttributes().softInputMode;
                activityWindow.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                );
                Log.d("DanmakuInput", "设置Activity窗口为禁止键盘模式");

                final View decorView = activityWindow.getDecorView();
                final InputMethodManager activityImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (activityImm != null) {
                    // First hide targets the decor view's window token with the implicit-only and
                    // not-always flags.
                    activityImm.hideSoftInputFromWindow(decorView.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                    final View focusedView = activityWindow.getCurrentFocus();
                    // Second hide uses the focused view's token, or null when nothing has focus,
                    // with flags 0.
                    activityImm.hideSoftInputFromWindow(focusedView != null ? focusedView.getWindowToken() : null, 0);

                    // Every EditText in the activity becomes unfocusable and disabled, so none can
                    // take focus and call the keyboard back as the dialog closes.
                    disableAllEditTexts(decorView);

                    if (activityWindow.getCurrentFocus() != null) {
                        activityWindow.getCurrentFocus().clearFocus();
                    }

                    isKeyboardVisible = false;
                    Log.d("DanmakuInput", "强制关闭键盘");
                }
                // Runs even when activityImm is null; the touch listener inside checks for null
                // before each hide.
                blockImeProcedure(decorView, activityImm);
                final View finalDecorView = decorView;
                // After 2000 ms the original soft-input mode comes back, every EditText under the
                // activity decor view is re-enabled and focusable, and the touch listener is
                // removed.
                activityWindow.getDecorView().postDelayed(() -> {
                    try {
                        activityWindow.setSoftInputMode(originalMode);
                        Log.d("DanmakuInput", "恢复Activity窗口键盘模式");
                        restoreAllEditTexts(finalDecorView);
                        unblockImeProcedure(finalDecorView);
                    } catch (Exception e) {
                        Log.e("DanmakuInput", "恢复键盘模式出错", e);
                    }
                }, 2000);
            } catch (Exception e) {
                Log.e("DanmakuInput", "关闭时出错", e);
            }
        }

        try {
            // requireContext throws once the fragment is detached, so the close broadcast is
            // wrapped and silently skipped in that case.
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(ACTION_DANMAKU_DIALOG_CLOSED));
        } catch (Exception ignored) {
        }
    }

    /**
     * Positions and sizes the dialog window, connects its decor-view insets handling, opens the
     * keyboard after layout, and registers the send-success receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        // 设置对话框样式：底部显示
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // 设置窗口位置在底部
                window.setGravity(Gravity.BOTTOM);
                
                // 首次显示使用估算高度（屏幕42% + 120px），真实键盘高度出现后立即调整
                if (isFirstOpen) {
                    final int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    // Placeholder height until a real keyboard inset arrives: a 2400 px screen
                    // gives (int)(2400 × 0.42) + 120 = 1008 + 120 = 1128 px.
                    final int estimatedTotalHeight = (int) (screenHeight * 0.42f) + 120;
                    Log.d("DanmakuDialog", "First open: setting initial height=" + estimatedTotalHeight + "px");
                    window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        estimatedTotalHeight
                    );
                } else {
                    window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    );
                }
                
                // With ADJUST_NOTHING the keyboard does not resize the dialog, so its height comes
                // only from setLayout here and in the insets listener below.
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                );
                // 添加背景变暗效果
                window.setDimAmount(0.3f); // 30%透明度的黑色背景
                // 设置点击外部可关闭
                setCancelable(true);

                // Light nav-bar colour plus the light-navigation-bar flag in light portrait;
                // otherwise a dark nav-bar colour, with the flag left as it was.
                if (isLightPortrait()) {
                    window.setNavigationBarColor(Color.parseColor("#F7F8FA"));
                    View decorView = window.getDecorView();
                    int flags = decorView.getSystemUiVisibility();
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    decorView.setSystemUiVisibility(flags);
                } else {
                    window.setNavigationBarColor(Color.parseColor("#1A1A1A"));
                }

                // The listener is reattached on every onStart; setting a listener replaces the
                // earlier one on the same view, so they do not stack.
                decorView = window.getDecorView();
                if (decorView != null) {
                    ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                        logKeyboardInfo(v, insets);
                        
                        final int currentHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                        Log.d("DanmakuSettingsHeight", "DecorView insets callback: keyboardHeight=" + currentHeight);
                        if (currentHeight > 0) {
                            // Only this listener records lastValidKeyboardHeightPx, which both
                            // listeners fall back to once the keyboard hides.
                            lastValidKeyboardHeightPx = currentHeight;
                            Log.d("DanmakuSettingsHeight", "calling applySettingsHeight with " + currentHeight + "px, saved as lastValid");
                            applySettingsHeight(currentHeight);
                            // Changes the icon only on a real transition, so repeated insets with
                            // the keyboard up do not reapply the tint.
                            if (!isKeyboardCurrentlyVisible) {
                                isKeyboardCurrentlyVisible = true;
                                updateSettingsIcon();
                            }
                            
                            // 首次收到真实键盘高度时，立即调整对话框高度
                            if (isFirstOpen) {
                                isFirstOpen = false;
                                final Dialog dlg = getDialog();
                                if (dlg != null && dlg.getWindow() != null) {
                                    // 精确高度 = 键盘高度 + 120px
                                    final int exactHeight = currentHeight + 120;
                                    Log.d("DanmakuDialog", "First real keyboard height: adjusting to precise height=" + exactHeight + "px");
                                    dlg.getWindow().setLayout(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        exactHeight
                                    );
                                }
                            }
                        } else if (lastValidKeyboardHeightPx > 0) {
                            // Keeping the last height lets the settings panel fill the space the
                            // keyboard left instead of collapsing.
                            Log.d("DanmakuSettingsHeight", "keyboard hidden, using lastValidHeight=" + lastValidKeyboardHeightPx + "px");
                            applySettingsHeight(lastValidKeyboardHeightPx);
                            if (isKeyboardCurrentlyVisible) {
                                isKeyboardCurrentlyVisible = false;
                                updateSettingsIcon();
                            }
                        } else {
                            // Before any positive inset has been seen, the panel falls back to
                            // wrap_content.
                            Log.d("DanmakuSettingsHeight", "keyboard hidden, no valid height recorded, calling resetSettingsHeightToWrap");
                            resetSettingsHeightToWrap();
                            if (isKeyboardCurrentlyVisible) {
                                isKeyboardCurrentlyVisible = false;
                                updateSettingsIcon();
                            }
                        }

                        return insets;
                    });
                }
            }
        }

        // 延迟显示键盘，确保对话框已完全布局
        etDanmaku.post(() -> {
            // 通过反射开启获得焦点时显示软键盘，并关闭提取界面
            try {
                // Both calls sit in one try block: if either lookup or call throws, the exception
                // is swallowed and any remaining call is skipped, while focus and the keyboard
                // request below still run.
                final Class<?> clazz = etDanmaku.getClass();
                clazz.getMethod("setShowSoftInputOnFocus", boolean.class).invoke(etDanmaku, true);
                clazz.getMethod("setExtractUiEnabled", boolean.class).invoke(etDanmaku, false);
            } catch (Exception ignored) {}

            // Posted to the EditText so this runs after the dialog has been laid out and its
            // window can take input focus.
            etDanmaku.requestFocus();
            final InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The flag is set to true whether or not showSoftInput succeeds; the insets
                // listeners correct the state once real insets arrive.
                imm.showSoftInput(etDanmaku, InputMethodManager.SHOW_FORCED);
                isKeyboardVisible = true;
                Log.d("DanmakuInput", "初始显示键盘");

                logInstantKeyboardQuery("初次显示键盘后的即时查询");
            }
        });

        // 注册接收器，接收发送成功广播
        if (danmakuSendSuccessReceiver == null) {
            // Checks the action even though the filter below accepts only
            // ACTION_DANMAKU_SEND_SUCCESS.
            danmakuSendSuccessReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ACTION_DANMAKU_SEND_SUCCESS.equals(intent.getAction())) {
                        onDanmakuSendSuccess();
                    }
                }
            };
            final IntentFilter filter = new IntentFilter(ACTION_DANMAKU_SEND_SUCCESS);
            // Registered with the same LocalBroadcastManager instance that onDestroyView
            // unregisters from.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(danmakuSendSuccessReceiver, filter);
        }

        try {
            // Sent on every onStart, including a restart after the app returns to the foreground,
            // not only on the first show.
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(ACTION_DANMAKU_DIALOG_OPENED));
        } catch (Exception ignored) {
        }
    }

    /**
     * Tears down what the view setup and onStart installed, in the opposite order: layout listener
     * first, then the receiver.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 移除布局监听并取消注册接收器
        removeGlobalLayoutFallback();
        // Any failure while unregistering is swallowed, and the field is still nulled so the next
        // onStart registers afresh.
        if (danmakuSendSuccessReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(danmakuSendSuccessReceiver);
            } catch (Exception ignored) {}
            danmakuSendSuccessReceiver = null;
        }
    }

    /**
     * 禁用Activity中所有EditText的焦点和编辑能力
     * 解决对话框关闭后Activity搜索框自动获得焦点的问题
     */
    private void disableAllEditTexts(View view) {
        // Depth-first walk from the given view; an EditText loses focus, then focusability and
        // enabled state, and any ViewGroup has each child walked the same way.
        if (view == null) {
            return;
        }
        
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // 清除焦点
            editText.clearFocus();
            // 禁用焦点获取
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            // 设置为不可编辑
            editText.setEnabled(false);
            Log.d("DanmakuInput", "禁用EditText: " + editText);
        }
        
        // An EditText that is also a ViewGroup would have its children walked too, because both
        // checks are independent ifs.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                disableAllEditTexts(viewGroup.getChildAt(i));
            }
        }
    }
    
    /**
     * 恢复Activity中所有EditText的焦点和编辑能力
     */
    private void restoreAllEditTexts(View view) {
        // Mirror of disableAllEditTexts; it enables every EditText it reaches, whatever state that
        // EditText had before the dismiss.
        if (view == null) {
            return;
        }
        
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // 恢复可用性
            editText.setEnabled(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        }
        
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                restoreAllEditTexts(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Clears focus on every view in the subtree and makes EditTexts unfocusable without disabling
     * them; an exception at any node is logged and stops only that branch.
     */
    private void disableAllFocus(View v) {
        if (v == null) return;

        try {
            v.clearFocus();

            if (v instanceof EditText) {
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
                Log.d("DanmakuInput", "禁用输入框焦点: " + v);
            }

            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup vg = (android.view.ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    disableAllFocus(vg.getChildAt(i));
                }
            }
        } catch (Exception e) {
            Log.e("DanmakuInput", "禁用焦点时出错", e);
        }
    }

    /**
     * Sets the same focus listener on the given view and every descendant; passing null clears the
     * focus listeners across the subtree.
     */
    private void applyFocusListenerToAllViews(View v, View.OnFocusChangeListener fl) {
        if (v == null) return;
        try {
            v.setOnFocusChangeListener(fl);
            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup vg = (android.view.ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    applyFocusListenerToAllViews(vg.getChildAt(i), fl);
                }
            }
        } catch (Exception e) {
            Log.e("DanmakuInput", "应用焦点监听器时出错", e);
        }
    }

    /**
     * Like applyFocusListenerToAllViews, but it also makes every EditText focusable again, undoing
     * the focus part of disableAllFocus.
     */
    private void restoreFocusListenerToAllViews(View v, View.OnFocusChangeListener fl) {
        if (v == null) return;
        try {
            v.setOnFocusChangeListener(fl);
            if (v instanceof android.widget.EditText) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
            }
            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup vg = (android.view.ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    restoreFocusListenerToAllViews(vg.getChildAt(i), fl);
                }
            }
        } catch (Exception e) {
            Log.e("DanmakuInput", "恢复焦点监听器时出错", e);
        }
    }

    /**
     * Blocks the keyboard on the activity's decor view: each touch hides it, and on API 30+ the
     * insets controller hides it directly.
     */
    private void blockImeProcedure(View decorView, InputMethodManager activityImm) {
        // 触摸时隐藏软键盘
        decorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activityImm != null) {
                    activityImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so normal dispatch still happens
                // after the hide.
                return false;
            }
        });
        // WindowInsetsController exists only from API 30 (R); below that only the touch listener
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.ime());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                Log.d("DanmakuInput", "使用WindowInsetsController隐藏键盘");
            }
        }
    }

    /**
     * Clearing with null also removes any touch listener the decor view had before
     * blockImeProcedure replaced it.
     */
    private void unblockImeProcedure(View decorView) {
        decorView.setOnTouchListener(null);
    }

    /**
     * 发送弹幕内容
     */
    private void sendDanmakuContent() {
        // Guards calls that come before onCreateView has assigned the field.
        if (etDanmaku == null) {
            return;
        }

        // Trimmed text is what gets sent; "  hi  " goes out as "hi", and text of only whitespace
        // sends nothing.
        final String danmakuContent = etDanmaku.getText().toString().trim();
        if (!danmakuContent.isEmpty()) {
            // 发送广播
            final Intent intent = new Intent(ACTION_DANMAKU_SEND);
            intent.putExtra(EXTRA_DANMAKU_CONTENT, danmakuContent);
            // 一并传递当前样式
            intent.putExtra("danmaku_font_size", currentFontSize);
            intent.putExtra("danmaku_position", currentPosition);
            intent.putExtra("danmaku_color", currentColor);
            // The dialog stays open with its text after this; clearing and dismissing wait for
            // ACTION_DANMAKU_SEND_SUCCESS.
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);

            // 不立即清空或 dismiss 弹窗，等待 ACTION_DANMAKU_SEND_SUCCESS 回调
        }
    }

    /**
     * 弹幕发送成功回调（通过广播）
     * 清空输入框并关闭弹窗
     */
    public void onDanmakuSendSuccess() {
        // 清空输入框
        if (etDanmaku != null) {
            // Setting empty text fires the TextWatcher, which resets the counter to "0/25" and
            // greys the send button before dismiss.
            etDanmaku.setText("");
        }
        // dismiss 弹窗
        dismiss();
    }

    /**
     * 初始化弹幕样式控件
     */
    private void initDanmakuStyleControls(View view) {
        // 字体大小选择
        sizeDefault = view.findViewById(id.size_default);
        sizeSmall = view.findViewById(id.size_small);

        // 位置选择
        positionRoll = view.findViewById(id.position_roll);
        positionTop = view.findViewById(id.position_top);
        positionBottom = view.findViewById(id.position_bottom);

        // 颜色选择
        colorWhite = view.findViewById(id.color_white);
        colorPink = view.findViewById(id.color_pink);
        colorYellow = view.findViewById(id.color_yellow);
        colorBlue = view.findViewById(id.color_blue);
        colorGreen = view.findViewById(id.color_green);
        colorOrange = view.findViewById(id.color_orange);
        colorCyan = view.findViewById(id.color_cyan);
        colorDarkBlue = view.findViewById(id.color_dark_blue);
        colorPurple = view.findViewById(id.color_purple);
        colorRed = view.findViewById(id.color_red);

        // 勾选标记
        checkWhite = view.findViewById(id.check_white);
        checkPink = view.findViewById(id.check_pink);
        checkYellow = view.findViewById(id.check_yellow);
        checkBlue = view.findViewById(id.check_blue);
        checkGreen = view.findViewById(id.check_green);
        checkOrange = view.findViewById(id.check_orange);
        checkCyan = view.findViewById(id.check_cyan);
        checkDarkBlue = view.findViewById(id.check_dark_blue);
        checkPurple = view.findViewById(id.check_purple);
        checkRed = view.findViewById(id.check_red);

        // 初始化选中状态
        updateFontSizeSelection();
        updatePositionSelection();
        // For a non-VIP user this also turns any non-white currentColor back to "white".
        updateColorSelection();

        // 设置点击事件
        setupDanmakuStyleListeners();

        // 根据 VIP 用户身份设置控件可选/置灰
        applyVipConstraints();
    }
    /**
     * 判断是否为浅色模式的竖屏状态
     */
    private boolean isLightPortrait() {
        // Returns false when detached, so callers fall back to the dark styling.
        final Context context = getContext();
        if (context == null) {
            return false;
        }

        // 判断方向
        final int orientation = getResources().getConfiguration().orientation;
        final boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // 判断 UI 模式（DayNight）
        final int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only the night bits of uiMode are compared; an undefined night mode counts as not dark.
        final boolean isDarkMode = uiMode == Configuration.UI_MODE_NIGHT_YES;

        // 竖屏且非夜间模式时返回 true，启用浅色模式
        return isPortrait && !isDarkMode;
    }

    /**
     * 应用浅色/深色主题
     */
    private void applyThemeMode(View view) {
        // Called from onCreateView and from onConfigurationChanged with getView(), which can be
        // null.
        if (view == null) {
            return;
        }

        final boolean useLightMode = isLightPortrait();

        // Light styling is used only in portrait and day mode; landscape always gets the dark
        // branch.
        if (useLightMode) {
            // 浅色模式（竖屏）
            // 1. 输入框区域背景 - 白色
            if (danmakuInputContainer != null) {
                final GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(0xFFFFFFFF); // 白色
                // Stroke width is 0.5 dp truncated to whole pixels: density 2.75 gives 1.375, so 1
                // px, and density 1.0 gives 0 px.
                bgDrawable.setStroke((int) (0.5f * getResources().getDisplayMetrics().density), 0xFFE5E5E5);
                danmakuInputContainer.setBackground(bgDrawable);
            }

            // 2. 输入框背景 - 浅灰色
            if (etDanmaku != null) {
                final GradientDrawable edittextBg = new GradientDrawable();
                edittextBg.setColor(0xFFF3F4F6);
                // Corner radius is 16 dp in pixels, e.g. 44 px at density 2.75.
                edittextBg.setCornerRadius(16 * getResources().getDisplayMetrics().density);
                edittextBg.setStroke((int) (0.5f * getResources().getDisplayMetrics().density), 0xFFE5E7EB);
                etDanmaku.setBackground(edittextBg);

                // 3. 输入框文字颜色
                etDanmaku.setTextColor(0xFF1A1A1A);
                // 4. 输入框提示文字颜色
                etDanmaku.setHintTextColor(0xFF999999);
            }

            // 5. 字数统计文字颜色
            if (tvTextCount != null) {
                tvTextCount.setTextColor(0xFF999999);
            }

            // 6. 设置面板背景和文字颜色
            if (danmakuSettingsContainer != null) {
                final int lightSettingsBg = 0xFFF7F8FA;
                danmakuSettingsContainer.setBackgroundColor(lightSettingsBg);

                // 修改所有 label 的文字颜色
                for (int i = 0; i < danmakuSettingsContainer.getChildCount(); i++) {
                    // Only two levels are recoloured: TextViews that are direct children of a
                    // ViewGroup child of the panel; deeper labels keep their colour.
                    View child = danmakuSettingsContainer.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) child;
                        for (int j = 0; j < group.getChildCount(); j++) {
                            View subChild = group.getChildAt(j);
                            if (subChild instanceof TextView) {
                                ((TextView) subChild).setTextColor(0xFF666666);
                            }
                        }
                    } else {
                        // 其他子视图背景设为透明
                        if (child != null) {
                            // Non-group children are made transparent so the panel's light
                            // background shows through.
                            child.setBackgroundColor(0x00000000);
                        }
                    }
                }
            }

            // 7. 白色颜色卡片加阴影
            View checkView = view.findViewById(id.color_white);
            // Extra elevation on the white colour card alone.
            if (checkView instanceof androidx.cardview.widget.CardView) {
                androidx.cardview.widget.CardView cardView = (androidx.cardview.widget.CardView) checkView;
                cardView.setCardElevation(2 * getResources().getDisplayMetrics().density);
            }

            // 8. 间隔视图背景设为透明
            final View spacer = view.findViewById(id.view_danmaku_settings_spacer);
            if (spacer != null) {
                spacer.setBackgroundColor(0x00000000);
            }

        } else {
            // 深色模式（默认）
            // 1. 输入框区域背景 - 深灰色
            if (danmakuInputContainer != null) {
                // Flat colour in dark mode, replacing any stroked drawable the light branch set
                // earlier.
                danmakuInputContainer.setBackgroundColor(0xFF212121);
            }

            // 2. 输入框背景
            if (etDanmaku != null) {
                // Restores the layout's drawable, replacing the GradientDrawable the light branch
                // may have set before a configuration change.
                etDanmaku.setBackgroundResource(R.drawable.bg_danmaku_input_8dp);
                // 3. 输入框文字颜色 - 白色
                etDanmaku.setTextColor(0xFFFFFFFF);
                // 4. 输入框提示文字颜色
                etDanmaku.setHintTextColor(0x99FFFFFF);
            }

            // 5. 字数统计文字颜色
            if (tvTextCount != null) {
                tvTextCount.setTextColor(0x99FFFFFF);
            }

            // 6. 设置面板背景和文字颜色
            if (danmakuSettingsContainer != null) {
                // Same two-level walk as the light branch, but non-group children get the dark
                // panel colour instead of transparent.
                danmakuSettingsContainer.setBackgroundColor(0xFF1A1A1A);

                // 修改所有 label 的文字颜色
                for (int i = 0; i < danmakuSettingsContainer.getChildCount(); i++) {
                    View child = danmakuSettingsContainer.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) child;
                        for (int j = 0; j < group.getChildCount(); j++) {
                            View subChild = group.getChildAt(j);
                            if (subChild instanceof TextView) {
                                ((TextView) subChild).setTextColor(0xFFCCCCCC);
                            }
                        }
                    } else {
                        // 背景容器颜色
                        if (child != null) {
                            // Panel, non-group children and the spacer share this dark colour, so
                            // the panel reads as one block.
                            child.setBackgroundColor(0xFF1A1A1A);
                        }
                    }
                }
            }

            // 7. 间隔视图背景恢复为深色
            final View spacer = view.findViewById(id.view_danmaku_settings_spacer);
            if (spacer != null) {
                spacer.setBackgroundColor(0xFF1A1A1A);
            }
        }

        // 更新弹幕设置图标颜色
        updateSettingsIcon();

        // 重新应用所有选中状态样式
        updateFontSizeSelection();
        // Chip backgrounds and text depend on light or dark, so both are redrawn; colour selection
        // uses check marks only and needs no redraw.
        updatePositionSelection();
    }

    /**
     * 根据 VIP 用户身份设置弹幕样式可选/置灰
     */
    private void applyVipConstraints() {
        // VIP users keep every control at full opacity; for others this only dims, while the click
        // listeners enforce the restriction.
        if (isVipUser) {
            return;
        }
        // 非 VIP：将除默认样式外的控件置灰
        // 字体大小：仅“默认”可用
        if (sizeSmall != null) {
            // Dims every non-default chip and colour card to half opacity; sizeDefault,
            // positionRoll and colorWhite stay at full opacity.
            sizeSmall.setAlpha(0.5f);
        }
        if (positionTop != null) {
            positionTop.setAlpha(0.5f);
        }
        if (positionBottom != null) {
            positionBottom.setAlpha(0.5f);
        }
        if (colorPink != null) {
            colorPink.setAlpha(0.5f);
        }
        if (colorYellow != null) {
            colorYellow.setAlpha(0.5f);
        }
        if (colorBlue != null) {
            colorBlue.setAlpha(0.5f);
        }
        if (colorGreen != null) {
            colorGreen.setAlpha(0.5f);
        }
        if (colorOrange != null) {
            colorOrange.setAlpha(0.5f);
        }
        if (colorCyan != null) {
            colorCyan.setAlpha(0.5f);
        }
        if (colorDarkBlue != null) {
            colorDarkBlue.setAlpha(0.5f);
        }
        if (colorPurple != null) {
            colorPurple.setAlpha(0.5f);
        }
        if (colorRed != null) {
            colorRed.setAlpha(0.5f);
        }
    }

    /**
     * 根据键盘显示状态更新右侧弹幕设置按钮图标
     */
    private void updateSettingsIcon() {
        // Guards calls made before btnDanmakuSettings is assigned, such as updateSettingsIcon
        // through applyThemeMode after the view is gone.
        if (btnDanmakuSettings == null) {
            return;
        }
        // 使用弹幕设置图标
        btnDanmakuSettings.setImageResource(R.drawable.ic_danmaku_settings_new);

        // The base colour is grey in light portrait; in dark mode it is white while the keyboard
        // is up and themeColor while it is down.
        final int iconColor;
        if (isLightPortrait()) {
            // 竖屏浅色：灰色
            iconColor = Color.parseColor("#666666");
        } else {
            // Reads isKeyboardCurrentlyVisible, which only the decor-view insets listener updates.
            if (isKeyboardCurrentlyVisible) {
                // 键盘弹出时（深色背景）：白色
                iconColor = Color.WHITE;
            } else {
                // 键盘关闭时（深色背景）：使用主题色
                iconColor = themeColor;
            }
        }

        // 当设置面板展开时，统一使用主题色，并覆盖上面的默认色
        final int tint = isDanmakuSettingsVisible() ? themeColor : iconColor;
        // When the settings container is visible, themeColor replaces the base colour; the base
        // colour applies only while the container is not visible.
        btnDanmakuSettings.setImageTintList(ColorStateList.valueOf(tint));
    }

    /**
     * Reapplies the light or dark styling after a configuration change the fragment receives, so
     * rotation between portrait and landscape switches the theme.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 配置变化（如屏幕旋转）时重新应用主题
        applyThemeMode(getView());
    }

    /**
     * Fallback tint until resolveAppThemeColor runs in onCreateView; that method returns the same
     * value when it fails.
     */
    private int themeColor = Color.parseColor("#FD3939"); // 默认主题色

    /**
     * True until the decor-view listener sees its first positive IME inset; onStart reads it to
     * choose the estimated height over wrap_content.
     */
    private boolean isFirstOpen = true; // 首次打开标志

    /**
     * Last positive IME inset seen by the decor-view listener; 0 means none yet and leads to the
     * wrap_content fallback.
     */
    private int lastValidKeyboardHeightPx = 0;

    /**
     * Keyboard state for the icon tint only, flipped on real transitions in the decor-view insets
     * listener.
     */
    private boolean isKeyboardCurrentlyVisible = false;
    /**
     * Non-null exactly while the fallback layout listener is installed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Last logged keyboard estimate, written by logKeyboardInfo and the layout fallback; -1 marks
     * that nothing has been recorded yet.
     */
    private int lastKeyboardHeightPx = -1;

    /**
     * Returns the settings panel to wrap_content, writing the layout params only if they differ,
     * so repeated insets callbacks do not trigger layout passes.
     */
    private void resetSettingsHeightToWrap() {
        if (danmakuSettingsContainer == null) {
            return;
        }
        final ViewGroup.LayoutParams lp = danmakuSettingsContainer.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Comparing first avoids a needless relayout when the panel already wraps.
        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            danmakuSettingsContainer.setLayoutParams(lp);
        }
    }

    /**
     * Pins the settings panel to the keyboard's pixel height, so the panel takes the keyboard's
     * space in the bottom-anchored dialog.
     */
    private void applySettingsHeight(final int imeBottomPx) {
        Log.d("DanmakuSettingsHeight", "applySettingsHeight called with " + imeBottomPx + "px, container=" + danmakuSettingsContainer);
        if (danmakuSettingsContainer == null) {
            Log.d("DanmakuSettingsHeight", "danmakuSettingsContainer is null, returning");
            return;
        }

        // Negative input is clamped to 0; insets are not expected to be negative, but 0 would then
        // collapse the panel rather than fail.
        final int targetPx = Math.max(0, imeBottomPx);
        final ViewGroup.LayoutParams lp = danmakuSettingsContainer.getLayoutParams();
        Log.d("DanmakuSettingsHeight", "current lp=" + lp + ", current height=" + (lp != null ? lp.height : "null"));

        // Equal heights skip the update; missing layout params skip it too and only log.
        if (lp != null && lp.height != targetPx) {
            Log.d("DanmakuSettingsHeight", "applying targetPx=" + targetPx + ", imeBottomPx=" + imeBottomPx);
            lp.height = targetPx;
            danmakuSettingsContainer.setLayoutParams(lp);
            danmakuSettingsContainer.requestLayout();
            // Posted so the logged height reflects the layout pass that setLayoutParams and
            // requestLayout schedule.
            danmakuSettingsContainer.post(() -> Log.d("DanmakuSettingsHeight", "after layout: settingsHeightPx=" + danmakuSettingsContainer.getHeight() + ", measuredHeight=" + danmakuSettingsContainer.getMeasuredHeight()));
        } else {
            Log.d("DanmakuSettingsHeight", "no height change needed (lp=" + lp + ", target=" + targetPx + ")");
        }
    }

    /**
     * Looks up a static primaryColor(Context) on ThemeUtils by reflection; a missing method, a
     * thrown exception or a non-Integer result falls back to the default colour.
     */
    private int resolveAppThemeColor() {
        try {
            final Class<?> cls = ThemeUtils.class;
            final Method m = cls.getMethod("primaryColor", Context.class);
            Object r = m.invoke(null, requireContext());
            // Auto-unboxes the Integer returned by the reflective call; anything else ends up at
            // the fallback below.
            if (r instanceof Integer) return (Integer) r;
        } catch (Exception ignored) {
        }
        return Color.parseColor("#FD3939");
    }

    /**
     * Decides on the isKeyboardVisible flag, set by the root insets listener, showKeyboard,
     * hideKeyboard and onDismiss, rather than querying the IME at the moment of the click.
     */
    private void toggleDanmakuSettings() {
        // 在已弹出键盘的状态下，点击齿轮按钮转到颜色选择视图
        // 在键盘未弹出的状态下，点击齿轮按钮重新弹出键盘
        if (isKeyboardVisible) {
            // 键盘已弹出，隐藏键盘以显示选择器
            hideKeyboard();
        } else {
            // 键盘未弹出，重新弹出键盘供输入
            showKeyboard();
        }
    }

    /**
     * 重新弹出键盘
     */
    private void showKeyboard() {
        // Focus first, because showSoftInput needs the target view to be focused in an active
        // input connection.
        etDanmaku.requestFocus();
        final InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // showSoftInput returns false when the request is not accepted, and only then is
            // toggleSoftInput tried.
            if (!imm.showSoftInput(etDanmaku, InputMethodManager.SHOW_FORCED)) {
                // 使用强制显示以确保键盘真正弹出
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            // Marked visible whichever path ran; the root insets listener changes it again if no
            // IME inset appears.
            isKeyboardVisible = true;
            Log.d("DanmakuInput", "显示键盘 - 使用强制方法");

            logInstantKeyboardQuery("点击唤醒键盘后的即时查询");
        }
    }

    /**
     * True when the container is VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean isDanmakuSettingsVisible() {
        return danmakuSettingsContainer != null && danmakuSettingsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // When the manager or the fragment view is missing, nothing is hidden and
        // isKeyboardVisible stays as it was.
        final InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getView() != null) {
            // Uses the fragment view's token, which belongs to the dialog window, so only the
            // dialog's keyboard is hidden here.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            isKeyboardVisible = false;
            Log.d("DanmakuInput", "隐藏键盘");
        }
    }

    /**
     * 更新字体大小选择状态
     */
    private void updateFontSizeSelection() {
        // Silent no-op until initDanmakuStyleControls has found both chips.
        if (sizeDefault == null || sizeSmall == null) {
            return;
        }

        final boolean isLight = isLightPortrait();
        final int selectedBgResId = R.drawable.bg_chip_selected_5dp;
        // Selected chips use one drawable in both modes; only unselected chips switch between the
        // light and dark drawables.
        final int unselectedBgResId = isLight ? R.drawable.bg_chip_unselected_light : R.drawable.bg_chip_unselected_5dp;
        final int unselectedTextColor = isLight ? 0xFF333333 : Color.WHITE;

        sizeDefault.setBackgroundResource("default".equals(currentFontSize) ? selectedBgResId : unselectedBgResId);
        sizeSmall.setBackgroundResource("small".equals(currentFontSize) ? selectedBgResId : unselectedBgResId);

        // Selected chip text is black in both modes; unselected text is dark grey in light
        // portrait and white otherwise.
        setChildTextColor(sizeDefault, "default".equals(currentFontSize) ? Color.BLACK : unselectedTextColor);
        setChildTextColor(sizeSmall, "small".equals(currentFontSize) ? Color.BLACK : unselectedTextColor);
    }

    /**
     * 更新显示位置选择状态
     */
    private void updatePositionSelection() {
        // Same pattern as updateFontSizeSelection, applied to the three position chips.
        if (positionRoll == null || positionTop == null || positionBottom == null) {
            return;
        }

        final boolean isLight = isLightPortrait();
        final int selectedBgResId = R.drawable.bg_chip_selected_5dp;
        final int unselectedBgResId = isLight ? R.drawable.bg_chip_unselected_light : R.drawable.bg_chip_unselected_5dp;
        final int unselectedTextColor = isLight ? 0xFF333333 : Color.WHITE;

        // Exactly one chip gets the selected background when currentPosition is "roll", "top" or
        // "bottom"; any other value leaves all three unselected.
        positionRoll.setBackgroundResource("roll".equals(currentPosition) ? selectedBgResId : unselectedBgResId);
        positionTop.setBackgroundResource("top".equals(currentPosition) ? selectedBgResId : unselectedBgResId);
        positionBottom.setBackgroundResource("bottom".equals(currentPosition) ? selectedBgResId : unselectedBgResId);

        setChildTextColor(positionRoll, "roll".equals(currentPosition) ? Color.BLACK : unselectedTextColor);
        setChildTextColor(positionTop, "top".equals(currentPosition) ? Color.BLACK : unselectedTextColor);
        setChildTextColor(positionBottom, "bottom".equals(currentPosition) ? Color.BLACK : unselectedTextColor);
    }

    /**
     * 设置FrameLayout子TextView的颜色
     */
    private void setChildTextColor(FrameLayout layout, int color) {
        // Null-tolerant so callers can pass chips that were not found in the layout.
        if (layout == null) return;
        // Only the first child is checked; a chip whose first child is not a TextView keeps its
        // text colour.
        View child = layout.getChildAt(0);
        if (child instanceof TextView) {
            ((TextView) child).setTextColor(color);
        }
    }

    /**
     * 更新颜色选择状态
     */
    private void updateColorSelection() {
        // 隐藏所有勾选标记
        if (checkWhite != null) checkWhite.setVisibility(View.GONE);
        if (checkPink != null) checkPink.setVisibility(View.GONE);
        if (checkYellow != null) checkYellow.setVisibility(View.GONE);
        if (checkBlue != null) checkBlue.setVisibility(View.GONE);
        if (checkGreen != null) checkGreen.setVisibility(View.GONE);
        if (checkOrange != null) checkOrange.setVisibility(View.GONE);
        if (checkCyan != null) checkCyan.setVisibility(View.GONE);
        if (checkDarkBlue != null) checkDarkBlue.setVisibility(View.GONE);
        if (checkPurple != null) checkPurple.setVisibility(View.GONE);
        if (checkRed != null) checkRed.setVisibility(View.GONE);

        // 显示当前选中颜色的勾选标记
        switch (currentColor) {
            // Hidden first and then one shown, so at most one check mark is visible after each
            // call.
            case "white":
                if (checkWhite != null) checkWhite.setVisibility(View.VISIBLE);
                break;
            case "pink":
                // For a non-VIP user every non-white case resets currentColor to "white" and shows
                // the white check instead, so a locked colour cannot stay selected.
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkPink != null) checkPink.setVisibility(View.VISIBLE);
                break;
            case "yellow":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkYellow != null) checkYellow.setVisibility(View.VISIBLE);
                break;
            case "blue":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkBlue != null) checkBlue.setVisibility(View.VISIBLE);
                break;
            case "green":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkGreen != null) checkGreen.setVisibility(View.VISIBLE);
                break;
            case "orange":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkOrange != null) checkOrange.setVisibility(View.VISIBLE);
                break;
            case "cyan":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkCyan != null) checkCyan.setVisibility(View.VISIBLE);
                break;
            case "dark_blue":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkDarkBlue != null) checkDarkBlue.setVisibility(View.VISIBLE);
                break;
            case "purple":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkPurple != null) checkPurple.setVisibility(View.VISIBLE);
                break;
            case "red":
                if (!isVipUser) {
                    this.currentColor = "white";
                    checkWhite.setVisibility(View.VISIBLE);
                    break;
                }
                if (checkRed != null) checkRed.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 设置弹幕样式监听器
     */
    private void setupDanmakuStyleListeners() {
        // 字体大小选择
        sizeDefault.setOnClickListener(v -> {
            // The default size is open to everyone and needs no VIP check.
            currentFontSize = "default";
            updateFontSizeSelection();
        });

        sizeSmall.setOnClickListener(v -> {
            // Non-VIP clicks only show a toast and return, so currentFontSize keeps its previous
            // value.
            if (!isVipUser) {
                Toast.makeText(requireContext(), "小字体会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentFontSize = "small";
            updateFontSizeSelection();
        });

        // 位置选择
        positionRoll.setOnClickListener(v -> {
            currentPosition = "roll";
            updatePositionSelection();
        });

        positionTop.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "置顶会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentPosition = "top";
            updatePositionSelection();
        });

        positionBottom.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "置底会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentPosition = "bottom";
            updatePositionSelection();
        });

        // 白色始终可用
        colorWhite.setOnClickListener(v -> {
            // White needs no VIP check, and it is what the locked colours fall back to.
            currentColor = "white";
            updateColorSelection();
        });

        // 非白色的 9 项需要 VIP
        colorPink.setOnClickListener(v -> {
            // Every non-white colour card repeats this guard: non-VIP users get a toast and
            // currentColor stays unchanged.
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "pink";
            updateColorSelection();
        });

        colorYellow.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "yellow";
            updateColorSelection();
        });

        colorBlue.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "blue";
            updateColorSelection();
        });

        colorGreen.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "green";
            updateColorSelection();
        });

        colorOrange.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "orange";
            updateColorSelection();
        });

        colorCyan.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "cyan";
            updateColorSelection();
        });

        colorDarkBlue.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "dark_blue";
            updateColorSelection();
        });

        colorPurple.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "purple";
            updateColorSelection();
        });

        colorRed.setOnClickListener(v -> {
            if (!isVipUser) {
                Toast.makeText(requireContext(), "彩色弹幕会员可用！", Toast.LENGTH_SHORT).show();
                return;
            }
            currentColor = "red";
            updateColorSelection();
        });
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setOnDanmakuSendListener(OnDanmakuSendListener listener) {
        this.onDanmakuSendListener = listener;
    }
}
