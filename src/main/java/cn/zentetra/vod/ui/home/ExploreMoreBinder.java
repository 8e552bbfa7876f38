/*
 * Binds the explore card shown among the movie rows. It sets the background, hint and button text,
 * and makes a tap on the card or on its button post a sticky OpenLibraryEvent on the default
 * EventBus. onCreateViewHolder inflates item_explore_more, the holder looks up its three views
 * once, and onBindViewHolder fills them on every bind.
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
 * 探索更多Binder
 * 点击后进入影片库
 */
public class ExploreMoreBinder extends ItemViewBinder<ExploreMoreItem, ExploreMoreBinder.ExploreMoreViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull ExploreMoreViewHolder holder, @NonNull ExploreMoreItem item) {
        // ExploreBackgrounds picks the image from the item view, with explore_bg passed as the
        // default. backgroundView has no null check, so the layout must contain iv_background.
        holder.backgroundView.setImageResource(
                ExploreBackgrounds.resolveBackgroundFor(holder.itemView, R.drawable.explore_bg)
        );
        // 设置提示文字
        if (holder.hintView != null) {
            holder.hintView.setText(R.string.explore_more_hint);
        }

        // 设置按钮文字
        if (holder.button != null) {
            holder.button.setText(R.string.explore_more_btn);
        }

        // Card and button share one listener, so both taps open the library the same way.
        View.OnClickListener onClick = ExploreMoreBinder::openLibrary;

        // 设置点击事件，跳转到影片库
        holder.itemView.setOnClickListener(onClick);
        // 按钮点击跳转同样行为
        if (holder.button != null) {
            holder.button.setOnClickListener(onClick);
        }
    }

    /**
     * The view argument is ignored. The sticky post keeps the event in EventBus, so a subscriber
     * that registers later still receives it.
     */
    public static void openLibrary(View v) {
        // 发布粘性事件，打开影片库
        EventBus.getDefault().postSticky(new OpenLibraryEvent());
    }

    @NonNull
    @Override
    public ExploreMoreViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_explore_more, parent, false);
        return new ExploreMoreViewHolder(view);
    }

    public static class ExploreMoreViewHolder extends RecyclerView.ViewHolder {
        public TextView button; // 按钮
        public TextView hintView; // 提示文字
        public ImageView backgroundView; // 背景图片

        public ExploreMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btn_explore_more);
            hintView = itemView.findViewById(R.id.tv_explore_more_hint);
            backgroundView = itemView.findViewById(R.id.iv_background);
        }
    }
}
