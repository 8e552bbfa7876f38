/*
 * Binds a BannerBean row into a view that holds a carousel, a background image and a play button.
 * On each bind it gives the film list to the carousel and registers itself as the carousel's
 * listener. It forwards clicks and bitmap events to an outside listener, and it loads the first
 * film's image into the background one time. The fields started, initialBannerLoaded and
 * currentPosition belong to the binder, so every holder it binds shares them. Page changes update
 * currentPosition, which the play button and the background refresh both read, and reset() clears
 * all three so the next bind starts over.
 */
package cn.zentetra.vod.banner;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.session.DrawableUtil;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.BannerBean;
import cn.zentetra.vod.bean.VodBean;

import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

/**
 * BannerViewBinder — MultiType 横幅绑定器。
 *
 * <p>轮播展示影片列表，并在页面选中时按当前项刷新背景图。</p>
 */
public class BannerViewBinder extends ItemViewBinder<BannerBean, BannerViewBinder.BannerViewHolder>
        implements BlurBanner.BannerListener {

    /**
     * Set by the first bind that starts the carousel; later binds skip start() until reset()
     * clears it.
     */
    public boolean started  = false;
    /**
     * Becomes true once the background has shown item 0; page changes refresh the background only
     * after that.
     */
    public boolean initialBannerLoaded = false;
    /**
     * Index of the selected page; getBannerAt wraps it by list size when reading, and every bind
     * sets it back to 0.
     */
    public int currentPosition = 0;
    /**
     * Receives forwarded item clicks and bitmap loads; when null, those events are dropped.
     */
    public BlurBanner.BannerListener listener;

    @Override
    @NonNull
    public BannerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater,
                                               @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_banner_3d, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder,
                                 @NonNull BannerBean item) {
        final List<VodBean> list = item.getBannerList();
        // Registering this binder routes carousel clicks and bitmap loads through onItemClick and
        // onBitmapLoaded below.
        holder.banner.setOnBannerActionListener(this);
        holder.banner.setDataList(list);

        holder.playButton.setBackground(DrawableUtil.createBackground(holder.playButton.getContext(), 48f));
        // Until a page change arrives, the play button targets the first film of this list.
        currentPosition = 0;
        // The lambda keeps this bind's list and reads currentPosition only when clicked.
        holder.playButton.setOnClickListener(v -> onBackgroundClick(list, v));

        // 自动轮播只启动一次。
        if (!started) {
            holder.banner.start();
            started = true;
        }
        
        // 换页时记录当前位置
        holder.banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int p, float o, int op) {}

            @Override
            public void onPageSelected(int pos) {
                // Stored before the lookup so getCurrentBanner sees the new page; e.g. pos 7 with
                // 5 films resolves to index 2.
                currentPosition = pos;
                final VodBean currentBanner = getCurrentBanner(list);
                // 只有首屏背景已经加载后，换页时才刷新背景。
                if (initialBannerLoaded && currentBanner != null) {
                    loadImage(holder.backgroundView, currentBanner);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        
        // 首次绑定时用第一项加载背景图。
        if (!initialBannerLoaded) {
            // For a null or empty list this is null, so the flag stays false and the next bind
            // tries again.
            final VodBean currentBanner = getBannerAt(list, 0);
            if (currentBanner != null) {
                loadImage(holder.backgroundView, currentBanner);
                initialBannerLoaded = true;
            }
        }
    }

    /**
     * Sends the selected film and its index to onItemClick; does nothing when the list is null or
     * empty.
     */
    private void onBackgroundClick(List<VodBean> list, View v) {
        final VodBean currentBanner = getCurrentBanner(list);
        if (currentBanner == null) {
            return;
        }
        onItemClick(currentPosition, currentBanner);
    }

    @Override
    public void onItemClick(int index, Object item) {
        if (listener != null) {
            listener.onItemClick(index, item);
        }
    }

    @Override
    public void onBitmapLoaded(int index, Bitmap bitmap) {
        if (listener != null) {
            listener.onBitmapLoaded(index, bitmap);
        }
    }

    /**
     * 用 Glide 把影片图片加载到视图；没有图片地址时清空视图。
     */
    public final void loadImage(ImageView iv, VodBean item) {
        String url = item.getImageUrl();
        // A null or empty URL clears the view so it shows no earlier image.
        if (url == null || url.isEmpty()) {
            iv.setImageDrawable(null);
            return;
        }
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk;
        // centerCrop fills the view and crops what overflows.
        Glide.with(iv.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(iv);
    }

    public final VodBean getCurrentBanner(List<VodBean> list) {
        return getBannerAt(list, currentPosition);
    }

    /**
     * Returns null for a null or empty list; a negative position is clamped to 0 and a large one
     * wraps, e.g. position 5 in a 3-item list gives index 2.
     */
    public final VodBean getBannerAt(List<VodBean> list, int position) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(Math.max(0, position) % list.size());
    }

    /**
     * After this, the next bind calls start() again and reloads the first background.
     */
    public void reset() {
        started = false;
        initialBannerLoaded = false;
        currentPosition = 0;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isImageLoaded() {
        return initialBannerLoaded;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BannerViewBinder setOnActionListener(BlurBanner.BannerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Looks up the carousel, background and play button once per inflated item_banner_3d view.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        @NonNull public final BlurBanner<VodBean> banner;
        @NonNull public final ImageView backgroundView;
        @NonNull public final ImageView playButton;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.item_banner);
            backgroundView = itemView.findViewById(R.id.iv_banner_background);
            playButton = itemView.findViewById(R.id.play_button);
        }
    }
}
