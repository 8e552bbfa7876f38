/*
 * Renders each FilterOption as a text chip and reports taps to an OnFilterSelectListener. Every
 * bind reads the current theme colour. A selected option gets that colour as its text colour, and
 * an unselected one gets white. Both get the rounded, faintly tinted background from
 * createBackground, built from the same theme colour. The listener is a public field and may be
 * null, in which case taps do nothing.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeUtils;

import cn.zentetra.vod.R;

import androidx.annotation.NonNull;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 筛选选项适配
 */
public class FilterOptionBinder extends ItemViewBinder<FilterOption, FilterOptionBinder.FilterOptionViewHolder> {

    public OnFilterSelectListener listener;

    public FilterOptionBinder(OnFilterSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterOptionViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_filter_option, parent, false);
        return new FilterOptionViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterOptionViewHolder holder, @NonNull FilterOption item) {
        holder.label.setText(item.getTitle());
        // The colour is read on each bind, so a theme change shows up once rows are rebound.
        int tc = ThemeUtils.getThemeColor(holder.itemView.getContext());

        // 设置选中状态的样式
        if (item.isSelected()) {
            holder.label.setTextColor(tc);
            holder.label.setBackground(createBackground(tc, holder.itemView.getResources().getDisplayMetrics().density));
        } else {
            holder.label.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
            holder.label.setBackground(createBackground(tc, holder.itemView.getResources().getDisplayMetrics().density));
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the item from this bind. Rebinding the holder replaces the click
            // listener, so a recycled row always reports its current option.
            if (listener != null) {
                listener.onFilterSelect(item);
            }
        });
    }

    public static class FilterOptionViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public FilterOptionViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_filter_option);
        }
    }

    // 创建圆角背景Drawable，使用传入的颜色
    public final GradientDrawable createBackground(int color, float density) {
        // A new drawable is made on each call, so chips never share mutable drawable state.
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The alpha is 14 out of 255, roughly 5% opacity. For example, colour 0xFF2196F3 becomes
        // 0x0E2196F3, keeping the hue but dropping the original alpha.
        int alpha = 14;
        int r = android.graphics.Color.red(color);
        int g = android.graphics.Color.green(color);
        int b = android.graphics.Color.blue(color);
        gradientDrawable.setColor(android.graphics.Color.argb(alpha, r, g, b));
        // The radius is converted from dp to pixels. At density 3.0 it is 24px.
        gradientDrawable.setCornerRadius(8 * density); // 8dp圆角
        return gradientDrawable;
    }

    public interface OnFilterSelectListener {
        void onFilterSelect(FilterOption option);
    }
}
