/*
 * Shows a full-height side panel on the right edge of the screen. It lists resolution options in a
 * two-column grid, with optional badges and display names, plus switches for automatic resolution
 * and for remembering the chosen resolution. Callers supply data through setResolutions,
 * setResolutionBadges and setResolutionDisplayNames, which may run before or after onCreate: they
 * always store into the fields and refresh the adapter only once it exists. Tapping an item asks
 * OnResolutionSelectedListener first, and only a true return updates the current resolution, turns
 * the auto switch off for a non-auto pick and dismisses the dialog. Both switches write straight
 * to the default SPUtils store, and the remember switch also notifies
 * OnResolutionSettingsChangedListener.
 */
package cn.zentetra.av.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.av.R;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResolutionDialog extends Dialog {

    // 清晰度徽章
    public static final int BADGE_NONE = 0;
    /**
     * Badge codes are stored per key in resolutionBadges; bindResolutionBadge maps the values 1 to
     * 4 to a label and background, and any other value hides the badge.
     */
    public static final int BADGE_VIP = 1;
    public static final int BADGE_PPV = 2;
    public static final int BADGE_PURCHASED = 3;
    public static final int BADGE_SVIP = 4;

    private RecyclerView rvResolutionList;
    private TextView tvCurrentResolution;
    private SwitchCompat switchAutoResolution;
    private SwitchCompat switchRememberResolution;
    private TextView tvRememberResolutionTitle;
    private ImageView ivClose;

    /**
     * Keys in the iteration order of the map given to setResolutions; the adapter binds by
     * position into this list and reports its size as the item count.
     */
    private List<String> resolutionList = new ArrayList<>();
    /**
     * A copy of the key-to-URL pairs from setResolutions; within this class it is only written to
     * the debug log.
     */
    private LinkedHashMap<String, String> resolutionUrls = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> resolutionBadges = new LinkedHashMap<>();
    private LinkedHashMap<String, String> resolutionDisplayNames = new LinkedHashMap<>();
    /**
     * The selected key, or the "自动" label when setResolutions receives a null or unknown current;
     * list keys are compared with it to highlight the selected item.
     */
    private String currentResolution;
    private ResolutionAdapter adapter;
    private OnResolutionSelectedListener listener;
    private OnResolutionSettingsChangedListener settingsListener;

    /**
     * Compile-time switch for the extra LogUtils output in setResolutions and the item click
     * handler.
     */
    private static final boolean DEBUG_MODE = true;
    private static final String TAG = "ResolutionDialog";

    /**
     * Keys in the default SPUtils store; with nothing saved, the auto switch reads as off and the
     * remember switch reads as on.
     */
    private static final String KEY_AUTO_RESOLUTION = "KEY_AUTO_RESOLUTION";
    private static final String KEY_AUTO_APPLY_RESOLUTION = "KEY_AUTO_APPLY_RESOLUTION";
    private static final boolean DEFAULT_AUTO_RESOLUTION = false;
    private static final boolean DEFAULT_AUTO_APPLY_RESOLUTION = true;

    public interface OnResolutionSelectedListener {
        /**
         * @return false 表示拦截，弹框不消失
         */
        boolean onResolutionSelected(String resolution);
    }

    public interface OnResolutionSettingsChangedListener {
        void onAutoApplyResolutionChanged(boolean enabled);
    }

    /**
     * Only applies ResolutionDialogTheme; views, window attributes and listeners are set up later,
     * in onCreate.
     */
    public ResolutionDialog(@NonNull Context context) {
        super(context, R.style.ResolutionDialogTheme);
    }

    public void setOnResolutionSelectedListener(OnResolutionSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnResolutionSettingsChangedListener(OnResolutionSettingsChangedListener listener) {
        this.settingsListener = listener;
    }

    /**
     * 设置清晰度徽章（与 resolutionUrls 的 key 对应）
     */
    public void setResolutionBadges(Map<String, Integer> badges) {
        // Replaces the whole map, so keys missing from the new map lose their badge, and null
        // clears all badges. Before onCreate the adapter is null, and the data waits for the first
        // bind.
        resolutionBadges.clear();
        if (badges != null) resolutionBadges.putAll(badges);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * 设置清晰度展示名（按 key 对应）。
     * 不传则默认按 key 展示。
     */
    public void setResolutionDisplayNames(Map<String, String> displayNames) {
        // Replaces all names, so a null map returns every item to showing its raw key.
        resolutionDisplayNames.clear();
        if (displayNames != null) resolutionDisplayNames.putAll(displayNames);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * A missing or blank name falls back to the key itself, and a mapped name is trimmed; e.g.
     * with {"720p" -> " HD "}, "720p" shows "HD" and an unmapped "480p" shows "480p".
     */
    private String displayNameFor(String key) {
        if (key == null) return "";
        String v = resolutionDisplayNames.get(key);
        if (v == null || v.trim().isEmpty()) return key;
        return v.trim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_resolution_list);

        // 配置Window属性
        Window window = getWindow();
        if (window != null) {
            // 1. 设置背景
            window.setBackgroundDrawable(null);
            // Zero decor padding lets the layout sit flush against the screen edge.
            window.getDecorView().setPadding(0, 0, 0, 0);

            // 2. 设置全屏标志
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  // 隐藏导航栏
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            // 3. 设置窗口布局参数
            WindowManager.LayoutParams params = window.getAttributes();
            // Content width and full height, anchored to the end edge, so the dialog appears as a
            // side panel rather than a centred box.
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.END; // 只在右侧

            // 4. 移除所有可能的遮挡
            params.x = 0;
            params.y = 0;
            // These flags let the window extend under the status and navigation bars instead of
            // being inset by them.
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

            // 5. 设置窗口类型
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            window.setAttributes(params);

            // 6. 设置动画
            window.setWindowAnimations(R.style.SlideDialogAnimation);

        }

        // Back presses and taps outside the panel dismiss it without calling either listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // 初始化View
        initViews();
        // Runs after initViews, so the setChecked calls that restore the saved values do not
        // trigger the switch listeners, their saves or their toasts.
        setupListeners();
    }

    private void initViews() {
        rvResolutionList = findViewById(R.id.rv_resolution_list);
        tvCurrentResolution = findViewById(R.id.tv_current_resolution);
        switchAutoResolution = findViewById(R.id.switch_auto_resolution);
        switchRememberResolution = findViewById(R.id.switch_remember_resolution);
        tvRememberResolutionTitle = findViewById(R.id.tv_remember_resolution_title);
        ivClose = findViewById(R.id.iv_close);

        // 设置RecyclerView
        adapter = new ResolutionAdapter();
        // Two columns, so items fill left to right, row by row, in list order.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        rvResolutionList.setLayoutManager(layoutManager);
        rvResolutionList.setAdapter(adapter);

        // 读取自动清晰度设置
        SPUtils spUtils = SPUtils.getInstance();
        boolean isAutoResolution = spUtils.getBoolean(KEY_AUTO_RESOLUTION, DEFAULT_AUTO_RESOLUTION);
        switchAutoResolution.setChecked(isAutoResolution);

        // “记住清晰度选择”：默认开启
        if (switchRememberResolution != null) {
            boolean remember = spUtils.getBoolean(KEY_AUTO_APPLY_RESOLUTION, DEFAULT_AUTO_APPLY_RESOLUTION);
            switchRememberResolution.setChecked(remember);
        }

        // 设置当前清晰度
        if (currentResolution != null) {
            // Restores text from a setResolutions call made before the views existed.
            tvCurrentResolution.setText(currentResolution);
        }
    }

    private void setupListeners() {
        // 关闭按钮
        ivClose.setOnClickListener(v -> dismiss());

        // 自动清晰度开关
        switchAutoResolution.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 保存设置
            SPUtils.getInstance().put(KEY_AUTO_RESOLUTION, isChecked);
            // Only stores the flag; the toast notes that turning it on applies from the next
            // playback.
            LogUtils.d(TAG, "自动清晰度已" + (isChecked ? "开启" : "关闭"));

            // 显示提示
            ToastUtils.showShort("自动清晰度已" + (isChecked ? "开启" : "关闭") +
                    (isChecked ? "，下次播放生效" : ""));
        });

        // 记住用户清晰度选择（是否应用到新播放）
        if (switchRememberResolution != null) {
            switchRememberResolution.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SPUtils.getInstance().put(KEY_AUTO_APPLY_RESOLUTION, isChecked);
                LogUtils.d(TAG, "记住清晰度选择已" + (isChecked ? "开启" : "关闭"));
                // 简短提示即可
                ToastUtils.showShort("记住清晰度选择已" + (isChecked ? "开启" : "关闭"));
                // Unlike the auto switch, this change is also passed to settingsListener when one
                // is set.
                if (settingsListener != null) {
                    settingsListener.onAutoApplyResolutionChanged(isChecked);
                }
            });
        }
    }

    /**
     * resolutions must not be null, and its key order becomes the grid order. A null current, or
     * one that is not a key, becomes "自动"; e.g. keys {"1080P","720P"} with current "480P" leaves
     * no item highlighted unless "自动" is itself a key.
     */
    public void setResolutions(Map<String, String> resolutions, String current) {
        resolutionList.clear();
        resolutionList.addAll(resolutions.keySet());
        resolutionUrls.clear();

        for (Map.Entry<String, String> entry : resolutions.entrySet()) {
            resolutionUrls.put(entry.getKey(), entry.getValue());
        }

        // 校验当前清晰度是否在列表中
        if (current == null || !resolutions.containsKey(current)) {
            if (DEBUG_MODE) {
                LogUtils.d(TAG, "当前清晰度无效或不在列表中，重置为自动: " + "自动");
            }
            current = "自动";
        }

        this.currentResolution = current;

        // 更新UI
        if (tvCurrentResolution != null) {
            // Before onCreate this view is null, and initViews copies currentResolution in
            // instead.
            tvCurrentResolution.setText(displayNameFor(current));
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (DEBUG_MODE) {
            LogUtils.d(TAG, "加载清晰度选项: " + resolutionUrls.toString());
            LogUtils.d(TAG, "当前选中清晰度: " + currentResolution);
        }
    }

    /**
     * Reads the dialog's list and maps directly, so any change to them needs a
     * notifyDataSetChanged to show.
     */
    public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.ViewHolder> {

        private ResolutionAdapter() {}

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_resolution, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            String resolution = resolutionList.get(position);
            String display = displayNameFor(resolution);
            String key = (resolution != null) ? resolution.toLowerCase() : "";
            // Applies only when no display name is mapped: keys containing "1080" or "fhd" in any
            // letter case, or containing "原画", are labelled "原画"; e.g. an unmapped "1080P" shows
            // "原画", while a mapped name is kept.
            if (display.equals(resolution)) {
                if (key.contains("1080") || key.contains("fhd") || (resolution != null && resolution.contains("原画"))) {
                    display = "原画";
                }
            }

            holder.tvResolution.setText(display);

            // 清晰度文字加粗
            holder.tvResolution.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

            // 显示 VIP / SVIP / PPV / 已购 徽章（与 resolutionUrls 的 key 对齐）
            int badge = BADGE_NONE;
            // A missing key or a null value leaves BADGE_NONE, which hides the badge.
            if (resolutionBadges.containsKey(resolution)) {
                Integer b = resolutionBadges.get(resolution);
                if (b != null) badge = b;
            }
            bindResolutionBadge(holder, badge);

            // 检查是否为当前选中的清晰度
            boolean isSelected = resolution.equals(currentResolution);
            // Matching uses the raw key, so display names and the "原画" relabel do not affect
            // highlighting.
            holder.itemView.setSelected(isSelected);

            // 设置选中状态的样式
            if (isSelected) {
                // Both branches set background and text colour because a recycled holder keeps the
                // styling of the item it showed before.
                holder.itemView.setBackgroundResource(R.drawable.bg_speed_selected);
                holder.tvResolution.setTextColor(Color.BLACK);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg_speed_normal);
                holder.tvResolution.setTextColor(holder.itemView.getContext().getResources().getColor(android.R.color.white));
            }

            // 点击事件
            holder.itemView.setOnClickListener(v -> {
                // With no listener set, a tap counts as not handled, so nothing changes and the
                // dialog stays open.
                boolean handled = listener != null && listener.onResolutionSelected(resolution);
                if (handled) {
                    if (DEBUG_MODE) {
                        LogUtils.d(TAG, "切换成功: " + resolution);
                    }

                    // 关闭自动清晰度（因为手动选择了清晰度）
                    if (!resolution.equals("自动")) {
                        // When the switch was on, this fires its listener, which saves false and
                        // shows the "off" toast; if the switch was already off, nothing fires.
                        switchAutoResolution.setChecked(false);
                    }

                    currentResolution = resolution;
                    tvCurrentResolution.setText(resolution);
                    // Rebinding moves the highlight to the new key before the dialog closes.
                    notifyDataSetChanged();

                    // 关闭对话框
                    dismiss();
                } else {
                    // 事件被拦截
                    if (DEBUG_MODE) {
                        LogUtils.d(TAG, "清晰度未切换，保持当前选项: " + currentResolution);
                    }
                    // 不关闭 Dialog，不修改 UI
                }
            });
        }

        /**
         * The item layout may lack tvBadge, in which case badges are skipped. Codes outside 1 to
         * 4, including BADGE_NONE, use GONE so the badge takes no space in the cell.
         */
        private void bindResolutionBadge(ViewHolder holder, int badge) {
            if (holder.tvBadge == null) return;
            if (badge == BADGE_VIP) {
                holder.tvBadge.setVisibility(View.VISIBLE);
                holder.tvBadge.setText(R.string.av_resolution_badge_vip);
                holder.tvBadge.setBackgroundResource(R.drawable.bg_resolution_badge_vip);
            } else if (badge == BADGE_SVIP) {
                holder.tvBadge.setVisibility(View.VISIBLE);
                holder.tvBadge.setText(R.string.av_resolution_badge_svip);
                holder.tvBadge.setBackgroundResource(R.drawable.bg_resolution_badge_svip);
            } else if (badge == BADGE_PPV) {
                holder.tvBadge.setVisibility(View.VISIBLE);
                holder.tvBadge.setText(R.string.av_resolution_badge_ppv);
                holder.tvBadge.setBackgroundResource(R.drawable.bg_resolution_badge_ppv);
            } else if (badge == BADGE_PURCHASED) {
                holder.tvBadge.setVisibility(View.VISIBLE);
                holder.tvBadge.setText(R.string.av_resolution_badge_purchased);
                holder.tvBadge.setBackgroundResource(R.drawable.bg_resolution_badge_purchased);
            } else {
                holder.tvBadge.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return resolutionList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvResolution;
            TextView tvBadge;

            public ViewHolder(View itemView) {
                super(itemView);
                tvResolution = itemView.findViewById(R.id.tv_resolution);
                tvBadge = itemView.findViewById(R.id.tv_resolution_badge);
            }
        }
    }
}
