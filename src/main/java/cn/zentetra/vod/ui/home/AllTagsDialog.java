/*
 * Presents a full-screen dialog that lists category tags in a two-column grid: a fixed first tag
 * at position 0, then one tag per TypeBean. Callers fill the data with setTagData and register an
 * OnTagClickListener. onCreate then binds the views, styles the window and attaches a TagAdapter
 * over the shared tags list. Tapping a tag reports the adapter position to the listener and
 * dismisses the dialog, while the close button dismisses without reporting.
 */
package cn.zentetra.vod.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfig;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TypeBean;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AllTagsDialog extends Dialog {

    public RecyclerView recyclerView;
    public ImageView closeButton;
    public TextView titleView;
    public TagAdapter adapter;
    /**
     * Filled by setTagData and handed to TagAdapter in setupAdapter; its entries are only changed
     * in place.
     */
    public List<TagItem> tags = new ArrayList<>();
    /**
     * Records the currentPosition last passed to setTagData.
     */
    public int selectedPosition = 0;
    public OnTagClickListener listener;
    public Context context;


    public AllTagsDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_all_tags);

        // initViews must run before setupAdapter, which dereferences recyclerView.
        initViews();
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Matching the parent in both directions together with the transparent background lets
            // the dialog layout span the whole window.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setGravity(Gravity.CENTER);
            // 设置全屏标志
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setWindowAnimations(android.R.style.Animation_Dialog); // 可选：添加动画
        }

        setupAdapter();
        onInitDone();
    }

    /**
     * Empty hook called last in onCreate; being final, subclasses cannot override it.
     */
    public final void onInitDone() {

    }

    private void onCloseClick(View v) {
        dismissDialog();
    }

    public final void initViews() {
        recyclerView = findViewById(R.id.rv_all_tags);
        closeButton = findViewById(R.id.iv_close);
        titleView = findViewById(R.id.tv_all_tags_title);
        if (null != titleView) {
            // Default title from AppConfig; setTitleText can replace it afterwards.
            titleView.setText(AppConfig.getTagsTitle());
        }
    }

    public final void setupAdapter() {
        adapter = new TagAdapter(context, tags);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new TagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null) {
                    listener.onTagSelected(position);
                }
                // Every tap closes the dialog, whether or not a listener is set.
                dismiss();
            }
        });
    }

    public void setTagData(List<TypeBean> typeBeanList, int currentPosition) {
        selectedPosition = currentPosition;
        // Clearing instead of reassigning keeps the list object given to TagAdapter the same one,
        // so notifyDataSetChanged reflects the new entries.
        tags.clear();

        // 添加"推荐"标签（位置0）
        tags.add(new TagItem("推荐", 0, currentPosition == 0));

        // 添加其他标签（位置1开始）
        if (typeBeanList != null && !typeBeanList.isEmpty()) {
            for (int i = 0; i < typeBeanList.size(); i++) {
                TypeBean typeBean = typeBeanList.get(i);
                if (typeBean != null && typeBean.getTypeName() != null) {
                    // Positions follow the source index, so skipped entries leave gaps: for [A,
                    // null, C] with currentPosition 3 the list holds the fixed tag (0), A (1) and
                    // C (3, selected), three items in all.
                    int tagPosition = i + 1; // 因为推荐占位置0，所以从1开始
                    boolean isSelected = (tagPosition == currentPosition);
                    tags.add(new TagItem(typeBean.getTypeName(), tagPosition, isSelected));
                }
            }
        }

        // adapter is null until onCreate runs; if data is set first, setupAdapter later picks up
        // the already filled list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // 调试日志
        LogUtils.d("AllTagsDialog", "设置标签数据: 总数=" + tags.size() + ", 当前位置=" + currentPosition);
        // Logs one line per tag with its list index, name, position and selection flag.
        for (int i = 0; i < tags.size(); i++) {
            TagItem tag = tags.get(i);
            LogUtils.d("AllTagsDialog", "标签[" + i + "]: " + tag.getName() +
                    " (位置=" + tag.getPosition() + ", 选中=" + tag.isSelected() + ")");
        }
    }

    public void setTitleText(String title) {
        // Null or blank titles are ignored, as are calls made before onCreate while titleView is
        // still null.
        if (null == titleView || null == title || title.trim().isEmpty()) {
            return;
        }
        titleView.setText(title.trim());
    }

    public final void dismissDialog() {
        dismiss();
    }

    public void setListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    public interface OnTagClickListener {
        void onTagSelected(int position);
    }

    /**
     * One grid entry: display name, category position (0 for the fixed first tag, source index
     * plus one otherwise) and whether it matches the current position.
     */
    public static class TagItem {
        public String name;
        public int position;
        public boolean selected;

        public TagItem(String name, int position, boolean selected) {
            this.name = name;
            this.position = position;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public boolean isSelected() {
            return selected;
        }

        // Setter 方法
        public void setName(String name) {
            this.name = name;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }
}
