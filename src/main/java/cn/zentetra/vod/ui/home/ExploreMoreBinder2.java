/*
 * Binds the single "explore more" card in a multi-type list. Each bind sets the card image through
 * ExploreBackgrounds.resolveBackgroundFor, using the configured drawable, and fills in the button
 * and hint text. Tapping the card or its button posts a sticky OpenLibraryEvent on EventBus.
 * setBackgroundRes returns the binder, so it can be chained when the binder is registered.
 */
package cn.zentetra.vod.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.OpenLibraryEvent;

import androidx.annotation.NonNull;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

/**
 * 探索更多入口适配
 */
public class ExploreMoreBinder2 extends ItemViewBinder<ExploreMoreItem, ExploreMoreBinder2.ExploreMoreViewHolder> {

    /**
     * This drawable is read on every bind. Changing it affects only rows bound afterwards, not
     * ones already on screen.
     */
    public int backgroundRes = R.drawable.explore_bg;

    @NonNull
    @Override
    public ExploreMoreViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_explore_more, parent, false);
        return new ExploreMoreViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull ExploreMoreViewHolder holder, @NonNull ExploreMoreItem item) {
        // background is used without a null check, so the layout must contain iv_background.
        holder.background.setImageResource(ExploreBackgrounds.resolveBackgroundFor(holder.itemView, backgroundRes));
        // The button and hint view are looked up optionally and may be null, so each is guarded.
        if (holder.button != null) {
            holder.button.setText(R.string.explore_more_btn);
        }
        if (holder.hintText != null) {
            holder.hintText.setText(R.string.explore_more_hint);
        }

        // A single listener is shared, so tapping anywhere on the card does the same thing as
        // tapping the button.
        View.OnClickListener listener = v -> onExploreMoreClick(v);
        holder.itemView.setOnClickListener(listener);
        if (holder.button != null) {
            holder.button.setOnClickListener(listener);
        }
    }

    /**
     * 跳转到媒体库
     */
    public static void onExploreMoreClick(View v) {
        // The event is sticky, so a subscriber that registers after the tap still receives the
        // latest one.
        EventBus.getDefault().postSticky(new OpenLibraryEvent());
    }

    public static class ExploreMoreViewHolder extends RecyclerView.ViewHolder {
        public TextView button;
        public TextView hintText;
        public ImageView background;

        public ExploreMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btn_explore_more);
            hintText = itemView.findViewById(R.id.tv_explore_more_hint);
            background = itemView.findViewById(R.id.iv_background);
        }
    }

    public ExploreMoreBinder2 setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }
}
