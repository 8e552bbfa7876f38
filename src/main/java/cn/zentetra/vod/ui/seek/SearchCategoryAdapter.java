/*
 * Backs a row of single-select category tabs. setCategories always puts a synthetic "all" entry
 * with id -1 at position 0, so each adapter position is one ahead of the same item's index in the
 * caller's list. Selection is stored as a position. A tap or setSelectedPosition moves it and
 * rebinds only the old and new rows, but only taps notify the listener. Binding paints the
 * selected tab in the theme color and shows its underline.
 */
package cn.zentetra.vod.ui.seek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TypeBean;

import androidx.annotation.NonNull;

import app.config.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索分类筛选 Tab Adapter
 * 选中态高亮
 */
public class SearchCategoryAdapter extends RecyclerView.Adapter<SearchCategoryAdapter.CategoryViewHolder> {

    public List<TypeBean> categories = new ArrayList<>();
    /**
     * Index into categories, not into the caller's list; after setCategories, 0 is the "all"
     * entry.
     */
    public int selectedPosition = 0;
    public Context context;

    public SearchCategoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置分类数据
     */
    public void setCategories(List<TypeBean> data) {
        // The same list instance is refilled, so references obtained from getCategories stay live.
        this.categories.clear();
        
        // 添加"全部"选项
        TypeBean allType = new TypeBean("全部");
        allType.setId(-1);
        this.categories.add(allType);
        
        // 添加实际分类
        if (data != null) {
            // A null list leaves only the "all" tab; three categories give four tabs at positions
            // 0 to 3.
            this.categories.addAll(data);
        }
        
        // Every reload moves the selection back to "all" and then rebinds all rows.
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    public List<TypeBean> getCategories() {
        // Returns the backing list itself; any change to it must be followed by an adapter notify.
        return categories;
    }

    /**
     * 获取当前选中的分类
     */
    public TypeBean getSelectedItem() {
        // Returns null only before setCategories has run, because setCategories always adds the
        // "all" entry.
        if (selectedPosition >= 0 && selectedPosition < categories.size()) {
            return categories.get(selectedPosition);
        }
        return null;
    }

    /**
     * 获取指定位置的分类
     */
    public TypeBean getItem(int position) {
        if (position >= 0 && position < categories.size()) {
            return categories.get(position);
        }
        return null;
    }

    /**
     * 获取选中位置
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * 设置选中位置（外部调用）
     */
    public void setSelectedPosition(int position) {
        // Out-of-range or unchanged positions are ignored, and this path never calls the listener.
        if (position >= 0 && position < categories.size() && position != selectedPosition) {
            int oldPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_search_category_tab, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        TypeBean category = categories.get(position);
        boolean isSelected = position == selectedPosition;

        // 设置文本
        holder.tvName.setText(category.getName());
        // setSelected lets state-based drawables in the tab layout follow the selection.
        holder.tvName.setSelected(isSelected);
        
        // 设置颜色
        int themeColor = ThemeUtils.getThemeColor(context);
        holder.tvName.setTextColor(isSelected 
            ? themeColor 
            : ContextCompat.getColor(context, R.color.color_text_primary));
        
        // 下划线
        if (holder.vUnderline != null) {
            // The underline is optional and is null for layouts without that id. INVISIBLE rather
            // than GONE keeps its layout space whether or not the tab is selected.
            holder.vUnderline.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            if (isSelected) {
                holder.vUnderline.setBackgroundColor(themeColor);
            }
        }

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // Tapping the tab that is already selected does nothing, so the listener fires only on
            // a real change.
            if (position != selectedPosition) {
                int oldPosition = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(oldPosition);
                notifyItemChanged(selectedPosition);
                
                if (listener != null) {
                    listener.onCategorySelected(position, category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * ViewHolder
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public View vUnderline;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder; vUnderline may be null.
            tvName = itemView.findViewById(R.id.tv_category_name);
            vUnderline = itemView.findViewById(R.id.v_category_underline);
        }
    }

    /**
     * 分类选中监听
     */
    public OnCategorySelectedListener listener;

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    public interface OnCategorySelectedListener {
        void onCategorySelected(int position, TypeBean category);
    }
}
