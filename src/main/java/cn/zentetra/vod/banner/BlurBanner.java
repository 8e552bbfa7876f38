/*
 * Wraps a ViewPager whose adapter reads the banner's own dataList and builds one ImageView per
 * item. setDataList copies the new items and notifies the adapter, which rebuilds every page.
 * Auto-rotation is a runnable that reposts itself on a main-thread handler: start and stop switch
 * it on and off, and the playing flag lets attaching to a window resume it. Detaching only pauses
 * it. onMeasure gives the banner a 16:9 height when none is fixed.
 */
package cn.zentetra.vod.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto-rotating image banner: one page per item, showing the item's image (a VodBean's image URL,
 * or the item itself when it is a URL string). A page click reports the item; each loaded picture
 * is reported too, so the host can draw a background from it.
 */
public class BlurBanner<T> extends FrameLayout {

    public interface BannerListener {
        void onItemClick(int index, Object item);

        void onBitmapLoaded(int index, Bitmap bitmap);
    }

    /**
     * Both the gap between page turns and the first delay after start.
     */
    private static final long AUTO_PLAY_INTERVAL_MS = 5000L;

    private final ViewPager pager;
    /**
     * A copy owned by the banner; changes to the caller's list show only after another
     * setDataList.
     */
    private final List<T> dataList = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again, so a single post keeps rotating until removeCallbacks. With
     * zero or one item it keeps reposting without moving the page.
     */
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (dataList.size() > 1) {
                // With 3 items on page 2, (2 + 1) % 3 = 0 wraps to the first page, animated.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % dataList.size(), true);
            }
            handler.postDelayed(this, AUTO_PLAY_INTERVAL_MS);
        }
    };
    private BannerListener listener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Remembers that start was called and stop was not, so reattaching resumes rotation.
     */
    private boolean playing;

    public BlurBanner(@NonNull Context context) {
        this(context, null);
    }

    public BlurBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // Gives the pager an id, which view state saving needs.
        pager.setId(View.generateViewId());
        pager.setAdapter(new BannerAdapter());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnBannerActionListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setDataList(List<T> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // Since getItemPosition answers POSITION_NONE, this destroys and recreates every page; a
        // null list leaves an empty banner.
        pager.getAdapter().notifyDataSetChanged();
    }

    /** Replaces the page listener set before. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    /** Starts turning the pages every few seconds. */
    public void start() {
        // Removing first keeps repeated start calls from running two rotation cycles at once.
        handler.removeCallbacks(autoPlay);
        playing = true;
        handler.postDelayed(autoPlay, AUTO_PLAY_INTERVAL_MS);
    }

    public void stop() {
        playing = false;
        handler.removeCallbacks(autoPlay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the reposting runnable while the view is off screen; playing is left as it is so
        // onAttachedToWindow can resume.
        handler.removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }

    /** Without an exact height the banner takes a 16:9 height from its width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // A width of 1080 gives 1080 * 9 / 16 = 607 by integer division.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static String imageUrlOf(Object item) {
        if (item instanceof VodBean) {
            return ((VodBean) item).getImageUrl();
        }
        // Any other item type yields null, so its page loads no image and keeps its background.
        return item instanceof String ? (String) item : null;
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Forces the pager to drop and rebuild each page on notifyDataSetChanged, so replaced
            // data is never shown from stale views.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Position and item are captured here, and the click and load callbacks report these
            // values.
            final T item = dataList.get(position);
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // This background shows until the bitmap arrives, and stays when there is no URL.
            imageView.setBackgroundResource(R.drawable.bg_yellow);
            imageView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(position, item);
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            String url = imageUrlOf(item);
            if (url != null && !url.isEmpty()) {
                // The bitmap is delivered to a custom target so the listener also receives it,
                // together with the page index.
                Glide.with(imageView.getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(resource);
                        if (listener != null) {
                            listener.onBitmapLoaded(position, resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // No placeholder is set on this request, so clearing the load blanks the
                        // image and shows the background again.
                        imageView.setImageDrawable(placeholder);
                    }
                });
            }
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the ImageView that instantiateItem returned for this page.
            container.removeView((View) object);
        }
    }
}
