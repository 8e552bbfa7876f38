/*
 * Shows a bottom-sheet dialog for picking a casting quality from a name-to-value map, plus a
 * download button. The caller passes the map and the current name through setQualities, which can
 * run before or after the dialog is shown. onCreate builds the views and adapter, then wires the
 * buttons. The adapter shows qualityNames in a two-column grid and highlights the entry equal to
 * currentQuality. A tap reports the name and its mapped value to the listener, updates the header
 * and dismisses the dialog.
 */
package cn.zentetra.vod.ui.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CastQualityDialog extends Dialog {

    public static final String TAG = "CastQualityDialog";

    public RecyclerView recyclerView;
    public TextView currentQualityView;
    public ImageView closeView;

    public QualityAdapter adapter;
    /**
     * Holds the keys in the iteration order of the map given to setQualities, and each grid
     * position indexes into this list.
     */
    public List<String> qualityNames = new ArrayList<>();
    /**
     * Maps each name to its value for lookup when a row is tapped, and is filled from the same map
     * as qualityNames.
     */
    public LinkedHashMap<String, String> qualityMap = new LinkedHashMap<>();

    /**
     * Holds the raw name, not the relabelled display text, and the adapter compares each row
     * against it to choose the highlighted one.
     */
    public String currentQuality;
    public QualitySelectListener listener;

    /**
     * 画质选择监听器（仅用于投屏）
     */
    public interface QualitySelectListener {
        /**
         * Receives the raw name and the value mapped to it, which is null if the caller's map held
         * null for that name.
         */
        void onQualityChanged(String qualityName, String qualityValue);
        void onDownloadRequested();
    }

    public CastQualityDialog(@NonNull Context context) {
        super(context, R.style.DefaultDialogStyle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cast_quality_list);

        Window window = getWindow();
        if (window != null) {
            // The window has no background, fills the width, takes the content height, sits at the
            // bottom and slides in.
            window.setBackgroundDrawable(null);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            lp.y = 0;
            window.setAttributes(lp);

            window.setWindowAnimations(R.style.SlideUpDialogAnimation);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // initViews must run first because bindListeners uses closeView, which is only looked up
        // there.
        initViews();
        bindListeners();
    }

    public final void initViews() {
        recyclerView = findViewById(R.id.rv_quality_list);
        currentQualityView = findViewById(R.id.tv_current_quality);
        closeView = findViewById(R.id.iv_close);

        adapter = new QualityAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(adapter);

        // 已通过 setQualities 设置时显示当前画质
        if (currentQuality != null) {
            currentQualityView.setText(currentQuality);
        }
    }

    /**
     * 设置监听器
     */
    public void setListener(QualitySelectListener listener) {
        this.listener = listener;
    }

    /**
     * 设置画质列表（投屏专用）
     * @param qualities 画质列表，key:画质名, value:画质值
     * @param currentQuality 当前选中的画质名（为null或不在列表中时默认选中自动）
     */
    public void setQualities(Map<String, String> qualities, String currentQuality) {
        // Both collections are cleared before filling, so a repeated call replaces the previous
        // list instead of appending to it.
        qualityNames.clear();
        qualityNames.addAll(qualities.keySet());
        qualityMap.clear();
        for (Map.Entry<String, String> entry : qualities.entrySet()) {
            qualityMap.put(entry.getKey(), entry.getValue());
        }

        // A null or unknown name falls back to the literal auto label, and if that label is not
        // itself a key, no row is highlighted.
        if (currentQuality == null || !qualities.containsKey(currentQuality)) {
            String autoName = "自动";

            LogUtils.d(TAG, "当前画质无效或不在列表中，重置为自动: " + autoName);
            this.currentQuality = autoName;
        } else {
            this.currentQuality = currentQuality;
        }

        // The views and adapter stay null until onCreate, so these guards let this method run
        // before show(), and initViews later copies currentQuality into the header.
        if (currentQualityView != null) {
            currentQualityView.setText(this.currentQuality);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        LogUtils.d(TAG, "加载画质选项: " + qualityMap.toString());
        LogUtils.d(TAG, "当前选中画质: " + this.currentQuality);
    }

    public final void bindListeners() {
        closeView.setOnClickListener(this::onCloseClick);

        // 底部下载按钮
        TextView tvDownload = findViewById(R.id.tv_tv_download);
        // The download button is optional in the layout, and without it onDownloadRequested is
        // never triggered.
        if (tvDownload != null) {
            tvDownload.setOnClickListener(this::onDownloadClick);
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onDownloadClick(View v) {
        if (listener != null) {
            listener.onDownloadRequested();
        }
        // Dismisses whether or not a listener is set.
        dismiss();
    }

    public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.QualityViewHolder> {

        @NonNull
        @Override
        public QualityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quality, parent, false);
            return new QualityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull QualityViewHolder holder, int position) {
            String qualityName = qualityNames.get(position);

            String lowerCaseName = qualityName != null ? qualityName.toLowerCase() : "";
            String displayName = qualityName;
            // Any name containing 1080 or fhd in any letter case is shown as the original-quality
            // label, so "FHD 1080P" becomes that label, while selection and callbacks still use
            // the raw name.
            if (lowerCaseName.contains("1080") || lowerCaseName.contains("fhd") || qualityName.contains("原画")) {
                displayName = "原画";
            }
            holder.titleView.setText(displayName);
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);

            boolean isSelected = qualityName.equals(currentQuality);
            holder.itemView.setSelected(isSelected);

            if (isSelected) {
                holder.itemView.setBackgroundResource(R.drawable.bg_speed_selected);
                holder.titleView.setTextColor(0xFF000000);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg_speed_normal);
                holder.titleView.setTextColor(holder.itemView.getContext().getResources().getColor(android.R.color.white));
            }

            holder.itemView.setOnClickListener(v -> {
                // The toast and callback happen only when a listener is set, but the selection
                // change, header update and dismissal below always happen.
                if (listener != null) {
                    String url = qualityMap.get(qualityName);
                    LogUtils.d(TAG, "切换投屏画质: " + qualityName);
                    ToastUtils.showShort("切换画质成功");
                    listener.onQualityChanged(qualityName, url);
                }
                currentQuality = qualityName;
                currentQualityView.setText(qualityName);
                // Rebinds every row so the old highlight clears and the new one appears.
                notifyDataSetChanged();
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return qualityNames.size();
        }

        public class QualityViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public QualityViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_quality);
            }
        }
    }
}
