/*
 * Binds VodBean items into grid cells with a poster, title, score, and either a custom tag or a
 * class label plus version. The binder registers with EventBus in its constructor and receives
 * sticky UpdateEvents on the main thread, storing the scroll flag in isScrolling. Each bind passes
 * that flag to the holder, so while the list scrolls Glide reads posters only from its cache.
 * Owners must call unregister2 once they stop using the binder, because EventBus keeps a
 * registered subscriber until it is unregistered.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.session.TagStyler;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.UpdateEvent;
import cn.zentetra.vod.bean.VodBean;

import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 最新电影网格适配
 */
public class LatestMovieGridBinder extends ItemViewBinder<VodBean, LatestMovieGridBinder.LatestMovieGridViewHolder> {

    public final OnPosterClickListener listener;
    /**
     * Written only by onEvent on the main thread and read in onBindViewHolder. A cell bound while
     * this is true shows the error drawable if its poster is not cached. It loads the real image
     * only when bound again.
     */
    public boolean isScrolling = false;
    
    public LatestMovieGridBinder(OnPosterClickListener listener) {
        this.listener = listener;
        // Registering for a sticky event delivers the last posted UpdateEvent right away, so
        // isScrolling starts from the latest known state.
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public LatestMovieGridViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_latest_movie_grid, parent, false);
        return new LatestMovieGridViewHolder(root, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull LatestMovieGridViewHolder holder, @NonNull VodBean item) {
        holder.bind(item, isScrolling);
    }
    /**
     * This must pair with the registration in the constructor.
     */
    public void unregister2() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvent event) {
        // Changing the flag does not rebind visible cells; it only affects later binds.
        isScrolling = event.isScroll;
    }
    public static class LatestMovieGridViewHolder extends RecyclerView.ViewHolder {
        public final ImageView poster;
        public final TextView title;
        public final TextView score;
        public final TextView tag;
        public final TextView version;

        public LatestMovieGridViewHolder(@NonNull View itemView, OnPosterClickListener listener) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_iv_latest_movie_poster);
            title = itemView.findViewById(R.id.item_tv_latest_movie_title);
            score = itemView.findViewById(R.id.item_tv_latest_movie_score);
            tag = itemView.findViewById(R.id.item_tv_latest_movie_tag);

                version = itemView.findViewById(R.id.item_tv_latest_movie_version);
            // The listener receives the row view, whose tag bind sets to the current bean.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPosterClick(itemView);
                }
            });
        }

        public void bind(@NonNull VodBean item, boolean isScroll) {
            itemView.setTag(item);
            title.setText(item.getTitle());
            
            // 显示评分
            String scoreText = item.getScore();
            // The same score rule as the list row: hidden for null, empty, "0" or "0.0".
            if (!TextUtils.isEmpty(scoreText) && !scoreText.equals("0.0") && !scoreText.equals("0")) {
                score.setVisibility(View.VISIBLE);
                score.setText(scoreText);
            } else {
                score.setVisibility(View.GONE);
            }

            String tagName = item.getTagName();
            // A custom tag name takes over the version view and hides the class tag. The item's
            // own tag colours are passed, plus a fixed fallback colour.
            if (!TextUtils.isEmpty(tagName)){
                tag.setVisibility(View.GONE);
                version.setBackgroundResource(R.drawable.bg_version_tag_custom);
                // getAdapterPosition is the holder's current position in the adapter and is passed
                // through to TagStyler.
                TagStyler.bindTag(version, getAdapterPosition(), null, tagName
                        , item.getTagColor(), item.getTagTextColor(), Color.parseColor("#ED9F2F"), 8);
            }else {
                // 显示分类
                String typeName = item.getVodClass();
                // With no custom tag, the class text goes through TagStyler without custom text or
                // colours.
                TagStyler.bindTag(tag, getAdapterPosition(), typeName, null, null, null, 0, 8);
                String version1 = item.getVersion();
                // The version shows in fixed brown text on the same custom tag background, or is
                // hidden when empty.
                if (!TextUtils.isEmpty(version1)) {
                    version.setVisibility(View.VISIBLE);
                    version.setText(version1);
                    version.setBackgroundResource(R.drawable.bg_version_tag_custom);
                    version.setTextColor(Color.parseColor("#8B4513"));
                } else {
                    version.setVisibility(View.GONE);
                }
            }

            // 加载海报
            String imageUrl = item.getPosterUrl();
            // The poster is reset first so a recycled cell does not flash the previous item's
            // image.
            poster.setBackgroundResource(R.drawable.bg_yellow);
            poster.setImageResource(android.R.color.transparent);
            // Glide first shows a thumbnail at one tenth of the size and skips the crossfade.
            // During scrolling it never goes to the network. With no URL, the poster stays
            // transparent over yellow.
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(itemView.getContext())
                        .load(imageUrl)
                        .thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .onlyRetrieveFromCache(isScroll)
                        .placeholder(R.drawable.bg_yellow)
                        .error(R.drawable.bg_yellow)
                        .into(poster);
            }
        }
    }

    public interface OnPosterClickListener {
        void onPosterClick(View v);
    }
}
