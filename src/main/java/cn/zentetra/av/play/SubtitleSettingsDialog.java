/*
 * Shows a full-height panel docked to the right edge where the user picks a subtitle track or
 * hides subtitles, and sets subtitle font size and bottom margin with two seek bars.
 * setSubtitleData and setValues can be called before or after the dialog is created. They store
 * state, and they redraw only once the views exist; otherwise initViews draws from the stored
 * state. User actions leave through the listener. Slider callbacks notify only when fromUser is
 * true, so progress set by code updates the fields and labels without echoing back.
 */
package cn.zentetra.av.play;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zentetra.av.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SubtitleSettingsDialog extends Dialog {
    /**
     * Font size range in sp. The seek bar runs from 0 to MAX minus MIN, and progress is offset by
     * MIN.
     */
    private static final int MIN_FONT_SIZE = 18;
    private static final int MAX_FONT_SIZE = 40;
    /**
     * Bottom margin range in dp. The height seek bar has max 170, and progress 0 means 10dp.
     */
    private static final int MIN_HEIGHT = 10;
    private static final int MAX_HEIGHT = 180;

    /**
     * Callbacks fired only by user actions in the dialog: slider drags and option taps.
     */
    public interface OnSubtitleSettingsChangedListener {
        void onSubtitleFontSizeChanged(int fontSize);
        void onSubtitleHeightChanged(int bottomMarginDp);
        void onSubtitleSelected(AvVideoController.SubtitleItem item);
        void onSubtitleHidden();
    }

    /**
     * One cell of the option grid: its label, whether it is drawn as selected, and what a tap
     * runs.
     */
    public static class OptionSpec {
        final String text;
        final boolean selected;
        final Runnable action;

        public OptionSpec(String text, boolean selected, Runnable action) {
            this.text = text;
            this.selected = selected;
            this.action = action;
        }
    }

    private LinearLayout optionContainer;
    private SeekBar fontSizeSeekBar;
    private TextView fontSizeValue;
    private SeekBar heightSeekBar;
    private TextView heightValue;

    private final List<AvVideoController.SubtitleItem> subtitles = new ArrayList<>();
    /**
     * Key of the chosen option: "hide" for the hide cell, or a subtitle item's key.
     * setSubtitleData never leaves it null.
     */
    private String selectedKey = "";
    /**
     * Font size in sp. The default is inside the allowed range, and setValues clamps any value it
     * is given.
     */
    private int fontSize = 20;
    /**
     * Bottom margin in dp, kept in the MIN_HEIGHT to MAX_HEIGHT range in the same way as fontSize.
     */
    private int bottomMargin = 10;
    private OnSubtitleSettingsChangedListener listener;

    public SubtitleSettingsDialog(@NonNull Context context) {
        super(context, R.style.ResolutionDialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews can find its child views.
        setContentView(R.layout.dialog_subtitle_settings);
        setupWindow();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // No background drawable and zero decor padding let the layout reach the window edges.
        window.setBackgroundDrawable(null);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        WindowManager.LayoutParams lp = window.getAttributes();
        // Wrap-content width with match-parent height and END gravity make a full-height side
        // panel on the right edge.
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.END;
        lp.x = 0;
        lp.y = 0;
        // These flags let the panel lay out under the system bars instead of being inset by them.
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.SlideDialogAnimation);
    }

    private void initViews() {
        ImageView ivClose = findViewById(R.id.iv_close);
        optionContainer = findViewById(R.id.layout_subtitle_options);
        fontSizeSeekBar = findViewById(R.id.seekbar_font_size);
        fontSizeValue = findViewById(R.id.tv_font_size_value);
        heightSeekBar = findViewById(R.id.seekbar_subtitle_height);
        heightValue = findViewById(R.id.tv_height_value);

        if (ivClose != null) {
            ivClose.setOnClickListener(v -> dismiss());
        }
        // Values are bound before the seek bar listeners are attached, so this first setProgress
        // fires no callback.
        renderSubtitleOptions();
        bindSliderValues();
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress back to sp. For example, progress 6 gives 18 + 6 = 24sp.
                fontSize = progress + MIN_FONT_SIZE;
                fontSizeValue.setText(fontSize + "sp");
                if (fromUser && listener != null) {
                    listener.onSubtitleFontSizeChanged(fontSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bottomMargin = progress + MIN_HEIGHT;
                heightValue.setText(bottomMargin + "dp");
                if (fromUser && listener != null) {
                    listener.onSubtitleHeightChanged(bottomMargin);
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

    /**
     * Rebuilds the whole option grid from subtitles and selectedKey. Each tap action changes
     * selectedKey, calls this method again to move the highlight, and then notifies the listener.
     */
    private void renderSubtitleOptions() {
        optionContainer.removeAllViews();
        List<OptionSpec> options = new ArrayList<>();
        // The hide option always comes first, so the grid has at least one cell even with no
        // subtitles.
        options.add(new OptionSpec("隐藏", "hide".equals(selectedKey), () -> {
            selectedKey = "hide";
            renderSubtitleOptions();
            if (listener != null) {
                listener.onSubtitleHidden();
            }
        }));
        for (AvVideoController.SubtitleItem item : subtitles) {
            if (item == null) {
                continue;
            }
            // The lambda captures this item, so each cell reports its own subtitle when tapped.
            options.add(new OptionSpec(item.displayName(), item.key().equals(selectedKey), () -> {
                selectedKey = item.key();
                renderSubtitleOptions();
                if (listener != null) {
                    listener.onSubtitleSelected(item);
                }
            }));
        }

        // Lays options out three per row. For example, the hide option plus four subtitles gives
        // five cells: a full row of three, then a row of two plus one spacer.
        for (int start = 0; start < options.size(); start += 3) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.bottomMargin = dp(8);
            row.setLayoutParams(rowParams);
            optionContainer.addView(row);

            int count = 0;
            // The index within the row is passed so that only the second and third cells get a
            // left gap.
            for (int i = 0; i < 3 && start + i < options.size(); i++) {
                OptionSpec optionSpec = options.get(start + i);
                addOption(row, optionSpec.text, optionSpec.selected, optionSpec.action, i);
                count++;
            }
            // Fill the rest of the row with invisible spacers so every cell keeps the same width
            for (int i = count; i < 3; i++) {
                View spacer = new View(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1);
                if (i > 0) {
                    lp.leftMargin = dp(6);
                }
                spacer.setLayoutParams(lp);
                spacer.setVisibility(View.INVISIBLE);
                row.addView(spacer);
            }
        }
    }

    private void addOption(LinearLayout row, String text, boolean selected, Runnable action, int index) {
        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1);
        if (index > 0) {
            lp.leftMargin = dp(6);
        }
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Opaque black text on the selected cell's white background, and opaque white text
        // otherwise.
        tv.setTextColor(selected ? 0xff000000 : 0xffffffff);
        tv.setBackgroundResource(selected ? R.drawable.bg_speed_setting_item_white : R.drawable.bg_speed_setting_item);
        tv.setOnClickListener(v -> action.run());
        row.addView(tv);
    }

    private void bindSliderValues() {
        fontSizeSeekBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        // For example, fontSize 24 sets progress 6 of max 22. The clamp keeps progress inside the
        // bar even if the field is out of range.
        fontSizeSeekBar.setProgress(clamp(fontSize, MIN_FONT_SIZE, MAX_FONT_SIZE) - MIN_FONT_SIZE);
        fontSizeValue.setText(fontSize + "sp");

        heightSeekBar.setMax(MAX_HEIGHT - MIN_HEIGHT);
        heightSeekBar.setProgress(clamp(bottomMargin, MIN_HEIGHT, MAX_HEIGHT) - MIN_HEIGHT);
        heightValue.setText(bottomMargin + "dp");
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. At density 2.625, dp(36) is 94.5 +
        // 0.5, which gives 95px.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnSubtitleSettingsChangedListener(OnSubtitleSettingsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list with a copy of the given items, or empties it for null. The grid is
     * redrawn right away only if the dialog has already been created.
     */
    public void setSubtitleData(List<AvVideoController.SubtitleItem> items, String selectedKey) {
        subtitles.clear();
        if (items != null) {
            subtitles.addAll(items);
        }
        this.selectedKey = selectedKey == null ? "" : selectedKey;
        if (optionContainer != null) {
            renderSubtitleOptions();
        }
    }

    /**
     * Clamps both values before storing them. Once the views exist, the sliders are rebound; this
     * fires onProgressChanged with fromUser false, so the listener is not called.
     */
    public void setValues(int fontSize, int bottomMargin) {
        this.fontSize = clamp(fontSize, MIN_FONT_SIZE, MAX_FONT_SIZE);
        this.bottomMargin = clamp(bottomMargin, MIN_HEIGHT, MAX_HEIGHT);
        if (fontSizeSeekBar != null) {
            bindSliderValues();
        }
    }


}
