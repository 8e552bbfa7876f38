/*
 * Binds a VodBean to a list row showing poster, title, score, genre, year and area, hiding each
 * text field that has nothing to show. The holder stores the bean as the row's tag on every bind.
 * It hands the whole row view to OnMovieClickListener, so a handler can recover the item from that
 * tag. Posters load through Glide with 16px rounded corners and full disk caching. A yellow
 * background shows until the image arrives, or when loading fails.
 */
package cn.zentetra.vod.ui.home;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import me.drakeet.multitype.ItemViewBinder;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * 最新电影列表模式适配
 */
public class LatestMovieBinder extends ItemViewBinder<VodBean, LatestMovieBinder.LatestMovieViewHolder> {

    /**
     * This may be null. Every holder receives the same reference when it is created.
     */
    public final OnMovieClickListener listener;

    public LatestMovieBinder(OnMovieClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public LatestMovieViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_latest_movie, parent, false);
        // The click listener is attached once per holder at creation, not on every bind.
        return new LatestMovieViewHolder(root, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull LatestMovieViewHolder holder, @NonNull VodBean item) {
        // All field logic lives in the holder, so the binder adds nothing per item.
        holder.bind(item);
    }

    public static class LatestMovieViewHolder extends RecyclerView.ViewHolder {
        public final ImageView poster;
        public final TextView title;
        public final TextView score;
        public final TextView type;
        public final TextView year;
        public final TextView area;

        public final OnMovieClickListener listener;

        public LatestMovieViewHolder(@NonNull View itemView, OnMovieClickListener listener) {
            super(itemView);
            poster = itemView.findViewById(R.id.iv_latest_movie_poster);
            title = itemView.findViewById(R.id.tv_latest_movie_title);
            score = itemView.findViewById(R.id.tv_latest_movie_score);
            type = itemView.findViewById(R.id.tv_latest_movie_type);
            year = itemView.findViewById(R.id.tv_latest_movie_year);
            area = itemView.findViewById(R.id.tv_latest_movie_area);
            this.listener = listener;
            // Registered only once. It stays correct after recycling because the handler receives
            // itemView, whose tag bind refreshes each time.
            itemView.setOnClickListener(v -> onItemClick(itemView, v));
        }
        private void onItemClick(View itemView, View v) {
            if (listener != null) {
                // The row view is passed rather than the clicked view v. Here they are the same
                // object.
                listener.onMovieClick(itemView);
            }
        }

        public void bind(@NonNull VodBean item) {
            // The tag must be set on every bind so a click on a reused row reports the item it
            // currently shows.
            itemView.setTag(item);

            // 设置标题
            title.setText(item.getTitle());
            title.setTextColor(itemView.getContext().getResources().getColor(R.color.app_bt));

            // 设置评分
            String scoreText = item.getScore();
            // The score is hidden when null, empty, "0" or "0.0". For example, "7.5" is shown and
            // "0.0" is hidden. Any other spelling, such as "0.00", is shown.
            if (!TextUtils.isEmpty(scoreText) && !scoreText.equals("0.0") && !scoreText.equals("0")) {
                score.setVisibility(View.VISIBLE);
                score.setText(scoreText);
            } else {
                score.setVisibility(View.GONE);
            }

            // 设置类型
            String typeText = item.getGenre();
            if (TextUtils.isEmpty(typeText)) {
                // If both genre and category are empty, the type view is hidden by the check
                // below.
                typeText = item.getCategory(); // 为空时使用备用类型
            }

            // Each optional field sets its visibility in both directions. A reused row that hid a
            // field for one item must show it again for the next.
            if (!TextUtils.isEmpty(typeText)) {
                type.setVisibility(View.VISIBLE);
                type.setText(typeText);
                type.setTextColor(itemView.getContext().getResources().getColor(R.color.app_fbt));
            } else {
                type.setVisibility(View.GONE);
            }

            // 设置年份
            String yearText = item.getVodYear();
            if (!TextUtils.isEmpty(yearText)) {
                year.setVisibility(View.VISIBLE);
                year.setText(yearText);
                year.setTextColor(itemView.getContext().getResources().getColor(R.color.app_fbt));
            } else {
                year.setVisibility(View.GONE);
            }

            // 设置地区
            String areaText = item.getArea();
            if (!TextUtils.isEmpty(areaText)) {
                area.setVisibility(View.VISIBLE);
                area.setText(areaText);
                area.setTextColor(itemView.getContext().getResources().getColor(R.color.app_fbt));
            } else {
                area.setVisibility(View.GONE);
            }

            // 加载海报
            String imageUrl = item.getPosterUrl();
            // The poster is reset before loading so a recycled row does not show the previous
            // item's image while the new one loads.
            poster.setBackgroundResource(R.drawable.bg_yellow);
            poster.setImageResource(android.R.color.transparent);

            // RoundedCorners takes its radius in pixels, so the corners look smaller on denser
            // screens.
            if (!TextUtils.isEmpty(imageUrl)) {
                // 圆角裁剪
                RequestOptions requestOptions = new RequestOptions()
                        .transform(new RoundedCorners(16))
                        .placeholder(R.drawable.bg_yellow)
                        .error(R.drawable.bg_yellow)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // into() on an ImageView cancels any earlier Glide request for that view before
                // starting this one.
                Glide.with(itemView.getContext())
                        .load(imageUrl)
                        .apply(requestOptions)
                        .into(poster);
            } else {
                // With no URL, the poster stays transparent over the yellow background set above.
                poster.setImageResource(android.R.color.transparent);
            }
        }
    }

    public interface OnMovieClickListener {
        void onMovieClick(View v);
    }
}
