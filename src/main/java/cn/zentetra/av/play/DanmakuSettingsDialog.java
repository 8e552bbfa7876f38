/*
 * A full-height dialog docked to the end edge lets the user pick the danmaku area, opacity, speed
 * and font size. Each choice is saved through SPUtils and passed to an optional listener. onCreate
 * sets the layout and window attributes, then initViews binds the views and loadSavedSettings
 * copies the stored values into them, and only after that does setupListeners attach handlers.
 * Because of that order, restoring the seek bars saves nothing and fires no callback. Area and
 * size each keep one-of-three selected states, which updateAreaTextColor and updateSizeTextColor
 * turn into colours.
 */
package cn.zentetra.av.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zentetra.av.R;
import cn.zentetra.av.R.id;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;

import androidx.annotation.NonNull;

public class DanmakuSettingsDialog extends Dialog {

    /**
     * Preference keys for the four settings: area and size are stored as strings, while opacity
     * and speed are stored as int percentages.
     */
    private static final String KEY_DANMAKU_AREA = "KEY_DANMAKU_AREA";
    private static final String KEY_DANMAKU_OPACITY = "KEY_DANMAKU_OPACITY";
    private static final String KEY_DANMAKU_SPEED = "KEY_DANMAKU_SPEED";// 弹幕速度百分比
    private static final String KEY_DANMAKU_SIZE = "KEY_DANMAKU_SIZE";

    // 弹幕区域类型常量
    private static final String DEFAULT_AREA = "bottom";
    // 弹幕不透明度常量
    private static final int DEFAULT_OPACITY = 100;
    // 弹幕速度百分比默认值
    private static final int DEFAULT_SPEED = 100;
    // 弹幕大小: small/medium/large，默认中
    private static final String DEFAULT_SIZE = "medium";

    private ImageView ivClose;
    private TextView tvAreaRoll;
    private TextView tvAreaTop;
    private TextView tvAreaBottom;
    private SeekBar seekBarOpacity;
    private TextView tvOpacityValue;
    private SeekBar seekBarSpeed;
    private TextView tvSpeedValue;
    private TextView tvSizeSmall;
    private TextView tvSizeMedium;
    private TextView tvSizeLarge;

    private Button btnReset;
    /**
     * Stays null until setOnDanmakuSettingsChangedListener is called, and every callback site
     * checks for null before calling it.
     */
    private OnDanmakuSettingsChangedListener listener;

    /**
     * Area callbacks receive "roll", "top" or "bottom", size callbacks receive "small", "medium"
     * or "large", and opacity and speed receive the seek bar progress as a percentage.
     */
    public interface OnDanmakuSettingsChangedListener {
        void onDanmakuAreaChanged(String area);
        void onDanmakuOpacityChanged(int opacity);
        void onDanmakuSpeedChanged(int speedPercent);
        void onDanmakuSizeChanged(String size);
        void onDanmakuSettingsReset();
    }

    public DanmakuSettingsDialog(@NonNull Context context) {
        super(context, R.style.ResolutionDialogTheme);
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated dialog layout; the
     * speed views are null-checked later, but the other views are assumed to exist.
     */
    private void initViews() {
        // 初始化布局中的视图
        ivClose = findViewById(id.iv_close);
        tvAreaRoll = findViewById(id.tv_area_roll);
        tvAreaTop = findViewById(id.tv_area_top);
        tvAreaBottom = findViewById(id.tv_area_bottom);
        seekBarOpacity = findViewById(id.seekbar_opacity);
        tvOpacityValue = findViewById(id.tv_opacity_value);
        //弹幕速度设置
        seekBarSpeed = findViewById(id.seekbar_danmaku_speed);
        tvSpeedValue = findViewById(id.tv_danmaku_speed_value);
        //弹幕大小
        tvSizeSmall = findViewById(id.tv_size_small);
        tvSizeMedium = findViewById(id.tv_size_medium);
        tvSizeLarge = findViewById(id.tv_size_large);
        btnReset = findViewById(id.btn_reset_danmaku);

        // 加载保存的设置
        loadSavedSettings();

        // 初始化文字颜色
        updateAreaTextColor();
        updateSizeTextColor();
    }

    /**
     * 加载保存的设置
     */
    private void loadSavedSettings() {
        // 加载弹幕区域设置，默认为底部
        String area = SPUtils.getInstance().getString(KEY_DANMAKU_AREA, DEFAULT_AREA);
        // Clearing all three first leaves exactly one area selected after the switch below.
        tvAreaRoll.setSelected(false);
        tvAreaTop.setSelected(false);
        tvAreaBottom.setSelected(false);

        // Any stored value that is not "roll" or "top" falls to the default and selects bottom;
        // the stored string itself is not rewritten.
        switch (area) {
            case "roll":
                tvAreaRoll.setSelected(true);
                break;
            case "top":
                tvAreaTop.setSelected(true);
                break;
            case "bottom":
            default:
                tvAreaBottom.setSelected(true);
                break;
        }

        // 加载弹幕不透明度设置，默认为100%
        int opacity = SPUtils.getInstance().getInt(KEY_DANMAKU_OPACITY, DEFAULT_OPACITY);
        // The stored value goes straight to the SeekBar, which keeps progress inside its own
        // range, while the label shows the raw stored number.
        seekBarOpacity.setProgress(opacity);
        tvOpacityValue.setText(opacity + "%");

        // 加载弹幕速度设置，默认100%
        int speed = SPUtils.getInstance().getInt(KEY_DANMAKU_SPEED, DEFAULT_SPEED);
        // The speed views are null-checked, so a layout without them still loads the other
        // settings.
        if (seekBarSpeed != null) {
            seekBarSpeed.setProgress(speed);
        }
        if (tvSpeedValue != null) {
            tvSpeedValue.setText(speed + "%");
        }

        // 加载弹幕大小设置（small/medium/large）
        String size = SPUtils.getInstance().getString(KEY_DANMAKU_SIZE, DEFAULT_SIZE);
        tvSizeSmall.setSelected(false);
        tvSizeMedium.setSelected(false);
        tvSizeLarge.setSelected(false);
        // Unknown stored sizes select medium, the same way unknown areas select bottom.
        switch (size) {
            case "small":
                tvSizeSmall.setSelected(true);
                break;
            case "large":
                tvSizeLarge.setSelected(true);
                break;
            case "medium":
            default:
                tvSizeMedium.setSelected(true);
                break;
        }

        Log.d("DanmakuSettingsDialog", "加载弹幕设置: 区域=" + area + ", 不透明度=" + opacity + "%, 速度=" + speed + "%, 字号=" + size);
    }

    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        // 关闭按钮
        ivClose.setOnClickListener(v -> dismiss());

        // 滚动区域
        tvAreaRoll.setOnClickListener(v -> {
            // Each area handler runs in the same order: set the selection, recolour, save, log,
            // then notify the listener.
            tvAreaRoll.setSelected(true);
            tvAreaTop.setSelected(false);
            tvAreaBottom.setSelected(false);
            updateAreaTextColor();

            // 保存设置
            SPUtils.getInstance().put(KEY_DANMAKU_AREA, "roll");
            Log.d("DanmakuSettingsDialog", "保存弹幕区域设置: roll");

            if (listener != null) {
                listener.onDanmakuAreaChanged("roll");
            }
        });

        // 顶部区域
        tvAreaTop.setOnClickListener(v -> {
            tvAreaRoll.setSelected(false);
            tvAreaTop.setSelected(true);
            tvAreaBottom.setSelected(false);
            updateAreaTextColor();

            // 保存设置
            SPUtils.getInstance().put(KEY_DANMAKU_AREA, "top");
            Log.d("DanmakuSettingsDialog", "保存弹幕区域设置: top");

            if (listener != null) {
                listener.onDanmakuAreaChanged("top");
            }
        });

        // 底部区域
        tvAreaBottom.setOnClickListener(v -> {
            tvAreaRoll.setSelected(false);
            tvAreaTop.setSelected(false);
            tvAreaBottom.setSelected(true);
            updateAreaTextColor();

            // 保存设置
            SPUtils.getInstance().put(KEY_DANMAKU_AREA, "bottom");
            Log.d("DanmakuSettingsDialog", "保存弹幕区域设置: bottom");

            if (listener != null) {
                listener.onDanmakuAreaChanged("bottom");
            }
        });

        // 不透明度滑块
        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including programmatic ones, so it
                // stays in step with the bar.
                tvOpacityValue.setText(progress + "%");

                // 仅在用户拖动时保存设置和通知监听器
                if (fromUser) {
                    SPUtils.getInstance().put(KEY_DANMAKU_OPACITY, progress);
                    Log.d("DanmakuSettingsDialog", "保存弹幕不透明度设置: " + progress + "%");
                }

                if (listener != null && fromUser) {
                    listener.onDanmakuOpacityChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 弹幕速度滑块
        if (seekBarSpeed != null) {
            // Same save-and-notify rule as the opacity bar: the label always updates, but only
            // user drags save and call onDanmakuSpeedChanged.
            seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (tvSpeedValue != null) {
                        tvSpeedValue.setText(progress + "%");
                    }
                    if (fromUser) {
                        SPUtils.getInstance().put(KEY_DANMAKU_SPEED, progress);
                        Log.d("DanmakuSettingsDialog", "保存弹幕速度设置: " + progress + "%");
                    }
                    if (listener != null && fromUser) {
                        listener.onDanmakuSpeedChanged(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // 弹幕大小
        tvSizeSmall.setOnClickListener(v -> {
            // The size handlers mirror the area handlers: one-of-three selection, recolour, save
            // the size string, then notify.
            tvSizeSmall.setSelected(true);
            tvSizeMedium.setSelected(false);
            tvSizeLarge.setSelected(false);
            updateSizeTextColor();
            SPUtils.getInstance().put(KEY_DANMAKU_SIZE, "small");
            Log.d("DanmakuSettingsDialog", "保存弹幕字号设置: small");
            if (listener != null) {
                listener.onDanmakuSizeChanged("small");
            }
        });
        tvSizeMedium.setOnClickListener(v -> {
            tvSizeSmall.setSelected(false);
            tvSizeMedium.setSelected(true);
            tvSizeLarge.setSelected(false);
            updateSizeTextColor();
            SPUtils.getInstance().put(KEY_DANMAKU_SIZE, "medium");
            Log.d("DanmakuSettingsDialog", "保存弹幕字号设置: medium");
            if (listener != null) {
                listener.onDanmakuSizeChanged("medium");
            }
        });
        tvSizeLarge.setOnClickListener(v -> {
            tvSizeSmall.setSelected(false);
            tvSizeMedium.setSelected(false);
            tvSizeLarge.setSelected(true);
            updateSizeTextColor();
            SPUtils.getInstance().put(KEY_DANMAKU_SIZE, "large");
            Log.d("DanmakuSettingsDialog", "保存弹幕字号设置: large");
            if (listener != null) {
                listener.onDanmakuSizeChanged("large");
            }
        });

        // 重置按钮
        btnReset.setOnClickListener(v -> {
            // 恢复默认弹幕设置
            tvAreaRoll.setSelected(false);
            // Reset updates the views first, then writes all four defaults, shows a toast and
            // fires only onDanmakuSettingsReset; the per-setting callbacks do not fire, because
            // its setProgress calls report fromUser false.
            tvAreaTop.setSelected(false);
            tvAreaBottom.setSelected(true);

            // This setProgress triggers onProgressChanged with fromUser false, so the label is
            // refreshed but nothing is saved twice.
            seekBarOpacity.setProgress(DEFAULT_OPACITY);
            tvOpacityValue.setText(DEFAULT_OPACITY + "%");

            // 默认字号 medium
            tvSizeSmall.setSelected(false);
            tvSizeMedium.setSelected(true);
            tvSizeLarge.setSelected(false);

            if (seekBarSpeed != null) {
                seekBarSpeed.setProgress(DEFAULT_SPEED);
            }
            if (tvSpeedValue != null) {
                tvSpeedValue.setText(DEFAULT_SPEED + "%");
            }

            // Selection changes do not recolour on their own, so both refresh methods must run
            // after the setSelected calls above.
            updateAreaTextColor();
            updateSizeTextColor();

            // 保存默认设置
            SPUtils.getInstance().put(KEY_DANMAKU_AREA, DEFAULT_AREA);
            SPUtils.getInstance().put(KEY_DANMAKU_OPACITY, DEFAULT_OPACITY);
            SPUtils.getInstance().put(KEY_DANMAKU_SPEED, DEFAULT_SPEED);
            SPUtils.getInstance().put(KEY_DANMAKU_SIZE, DEFAULT_SIZE);
            Log.d("DanmakuSettingsDialog", "重置弹幕设置为默认值");

            ToastUtils.showShort(R.string.av_danmaku_reset_success);

            if (listener != null) {
                listener.onDanmakuSettingsReset();
            }
        });
    }
    /**
     * Turns each area view's selected state into black text on the white background, or white text
     * on the normal background; call it after any area selection change.
     */
    private void updateAreaTextColor() {
        // 选中：黑字；未选中：白字
        tvAreaRoll.setTextColor(tvAreaRoll.isSelected() ? Color.BLACK : Color.WHITE);
        tvAreaTop.setTextColor(tvAreaTop.isSelected() ? Color.BLACK : Color.WHITE);
        tvAreaBottom.setTextColor(tvAreaBottom.isSelected() ? Color.BLACK : Color.WHITE);

        // 选中时使用白色背景
        tvAreaRoll.setBackgroundResource(tvAreaRoll.isSelected() ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
        tvAreaTop.setBackgroundResource(tvAreaTop.isSelected() ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
        tvAreaBottom.setBackgroundResource(tvAreaBottom.isSelected() ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
    }

    /**
     * Same colouring rule as updateAreaTextColor, applied to the three size options.
     */
    private void updateSizeTextColor() {
        tvSizeSmall.setTextColor(tvSizeSmall.isSelected() ? Color.BLACK : Color.WHITE);
        tvSizeMedium.setTextColor(tvSizeMedium.isSelected() ? Color.BLACK : Color.WHITE);
        tvSizeLarge.setTextColor(tvSizeLarge.isSelected() ? Color.BLACK : Color.WHITE);

        tvSizeSmall.setBackgroundResource(tvSizeSmall.isSelected() ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
        tvSizeMedium.setBackgroundResource(tvSizeMedium.isSelected() ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
        tvSizeLarge.setBackgroundResource(tvSizeLarge.isSelected() ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
    }

    /**
     * The layout must be set before getWindow tweaks and before initViews, because initViews looks
     * views up in this content.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_danmaku_settings);

        Window window = getWindow();
        if (window != null) {
            // 去掉默认 Dialog 背景
            window.setBackgroundDrawable(null);
            // Removing the decor padding lets the content reach the window edges.
            window.getDecorView().setPadding(0, 0, 0, 0);

            // 设置系统UI布局标志
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            // The params below make the window wrap its content in width, fill the height and sit
            // at the end edge with no offset.
            WindowManager.LayoutParams lp = window.getAttributes();

            // 设置布局参数
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;  // 宽度为内容包裹
            lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度为全屏
            lp.gravity = Gravity.END; // 靠末端（右侧）对齐
            lp.x = 0; // 水平偏移量为0
            lp.y = 0; // 垂直偏移量为0

            // 窗口标志：全屏、布局不受屏幕限制、绘制系统栏背景
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

            // 使用 TYPE_APPLICATION 窗口类型
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            // The modified params take effect only when they are set back on the window.
            window.setAttributes(lp);

            window.setWindowAnimations(R.style.SlideDialogAnimation);
        }
        // Back and outside touches both dismiss the dialog, just as ivClose does.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Listeners are attached only after views are bound and saved values are loaded.
        initViews();
        setupListeners();
    }

    /**
     * 设置弹幕设置变更监听器
     */
    public void setOnDanmakuSettingsChangedListener(OnDanmakuSettingsChangedListener listener) {
        // May be called before or after the dialog is shown; passing null stops the notifications.
        this.listener = listener;
    }
}
