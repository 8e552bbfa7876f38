/*
 * Binds TitleItem rows in a multitype list as TextViews and gives the selected row a rounded,
 * theme-colored background. Each bind stores the item and its position as view tags. A click reads
 * them back, updates the shared TitleSelector, posts a sticky RefreshEvent and then calls the item
 * listener.
 */
package cn.zentetra.vod.ui.screen;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeManager;
import app.config.ThemeUtils;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.RefreshEvent;

import listener.OnItemClickListener;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

public class TitleViewBinder extends ItemViewBinder<TitleItem, TitleViewBinder.TitleViewHolder> implements View.OnClickListener {
    public TitleSelector titleSelector;
    public OnItemClickListener itemClickListener;
    @NonNull
    @Override
    public TitleViewBinder.TitleViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new TitleViewHolder(inflater.inflate(R.layout.item_tv, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TitleViewHolder holder, @NonNull TitleItem item) {
        // The tags let the single shared click handler recover the row's item and position without
        // a holder reference.
        holder.itemView.setTag(R.id.itemData, item);
        holder.itemView.setTag(R.id.itemSelected, getPosition(holder));

        holder.itemView.setOnClickListener(this);
        TextView itemView = (TextView) holder.itemView;
        itemView.setText(item.getTitle());
        // There are four color cases: selected in dark mode gives theme-colored text, selected in
        // light mode gives white, and unselected gives white in dark mode and black in light mode.
        // The background is also cleared for unselected rows, because views are recycled.
        if (item.isSelected()) {
            itemView.setBackground(createBackground(itemView));
            itemView.setTextColor(isDarkMode(itemView) ? ThemeUtils.getThemeColor(itemView.getContext()) : Color.WHITE);
        } else {
            itemView.setBackground(null);
            itemView.setTextColor(isDarkMode(itemView) ? Color.WHITE : Color.BLACK);
        }
    }
    public final GradientDrawable createBackground(TextView view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(isDarkMode(view) ? Color.rgb(28, 29, 33) : ThemeUtils.getThemeColor(view.getContext()));
        // Six dp converted to pixels, e.g. 18 px at density 3.
        drawable.setCornerRadius(6 * view.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * An explicit DARK or LIGHT setting wins; otherwise dark means the surface background color
     * resolves to pure black in its RGB channels, with alpha ignored.
     */
    public final boolean isDarkMode(TextView view) {
        ThemeManager.ThemeMode mode = ThemeManager.INSTANCE.getThemeMode(view.getContext());
        if (mode == ThemeManager.ThemeMode.DARK) {
            return true;
        }
        if (mode == ThemeManager.ThemeMode.LIGHT) {
            return false;
        }
        int background = ContextCompat.getColor(view.getContext(), R.color.color_surface_background);
        return Color.red(background) == 0 && Color.green(background) == 0 && Color.blue(background) == 0;
    }

    // Set item click listener
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Set the selector that tracks the clicked title
    public void setTitleSelector(TitleSelector titles) {
        this.titleSelector = titles;
    }

    @Override
    public void onClick(View v) {
        Object item = v.getTag(R.id.itemData);
        // The tag was stored as an Integer in onBindViewHolder and is unboxed here.
        int pos = (int) v.getTag(R.id.itemSelected);
        // The selection changes before the sticky event is posted, so receivers see the new
        // current item; a null item makes select return early.
        if (titleSelector != null) titleSelector.select((TitleItem) item);
        EventBus.getDefault().postSticky(new RefreshEvent());
        if (item != null && itemClickListener != null) {
            itemClickListener.onItemClick(v, item, pos);
        }
    }

    // ViewHolder class for a title item
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
