/*
 * Keeps one process-wide instance that renders the like icon vector resource into ARGB_8888
 * bitmaps and holds them in a byte-bounded LRU cache keyed by pixel size. getLikeBitmap looks in
 * the cache and falls back to createLikeBitmap on a miss or a recycled entry, then stores the
 * result. getLikeDrawable instead paints a white icon over an offset black copy into a new bitmap
 * on every call and does not touch the cache. clearCache and getCacheInfo both work on the
 * LruCache built in the constructor.
 */
package cn.zentetra.av.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import cn.zentetra.av.R;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * 弹幕图标Bitmap缓存管理器
 * 采用单例模式
 */
public class DanmuBitmapCache {
    
    private static final String TAG = "DanmuBitmapCache";
    /**
     * Created lazily by getInstance and guarded by that method's class lock.
     */
    private static DanmuBitmapCache instance;
    
    // 缓存配置：最大4MB
    private static final int CACHE_SIZE = 4 * 1024 * 1024;
    
    /**
     * The budget is counted in bytes because sizeOf returns getByteCount: 4 * 1024 * 1024 is
     * 4,194,304 bytes, and a size-48 entry costs 48 * 48 * 4 = 9,216 bytes, so about 455 of them
     * fit before the least recently used one is dropped.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Always the application context, so the long-lived singleton does not keep the caller's
     * context reachable.
     */
    private Context context;
    
    private DanmuBitmapCache(Context context) {
        this.context = context.getApplicationContext();
        initCache();
    }
    
    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized DanmuBitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new DanmuBitmapCache(context);
        }
        return instance;
    }
    
    private void initCache() {
        // 使用LruCache，按字节大小计算
        bitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
            
            @Override
            public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // This only logs. evicted is true for size-driven trimming and for evictAll, and
                // false for replacement by put. Bitmaps are not recycled here, so callers still
                // holding one can keep drawing it.
                if (evicted && oldValue != null && !oldValue.isRecycled()) {
                    Log.d(TAG, "缓存清理: " + key);
                }
            }
        };
    }
    
    /**
     * 获取点赞图标的Bitmap（带缓存）
     */
    public Bitmap getLikeBitmap(int size) {
        // Each requested pixel size gets its own entry, so 32 and 48 are cached separately as
        // like_32 and like_48.
        String key = "like_" + size;
        Bitmap bitmap = bitmapCache.get(key);
        
        // A recycled bitmap left in the cache can't be drawn, so it is treated as a miss and
        // replaced under the same key.
        if (bitmap == null || bitmap.isRecycled()) {
            // 缓存未命中，创建新的Bitmap
            bitmap = createLikeBitmap(size);
            // A failed render is not stored, so this call returns null and the next call tries
            // again.
            if (bitmap != null) {
                bitmapCache.put(key, bitmap);
                Log.d(TAG, "创建点赞图标缓存: " + key + ", 大小: " + size + "px");
            }
        }
        
        // The same Bitmap object goes to every caller asking for this size, so callers should
        // neither recycle it nor draw into it.
        return bitmap;
    }
    
    /**
     * 获取带阴影的点赞图标Drawable
     */
    public Drawable getLikeDrawable(int size) {
        // Any exception while rendering is logged and turned into a null return.
        try {
            Log.d(TAG, "开始创建带阴影的白色点赞图标，大小: " + size + "px");
            
            // 加载VectorDrawable
            Drawable vectorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_danmu_like);
            if (vectorDrawable == null) {
                Log.e(TAG, "无法加载点赞图标drawable，资源ID: " + R.drawable.ic_danmu_like);
                return null;
            }
            
            Log.d(TAG, "VectorDrawable加载成功，开始创建阴影效果");
            
            // 计算带阴影的总大小
            int shadowOffset = Math.max(1, size / 20); // 阴影偏移量
            // The offset is size / 20 but at least 1: size 40 gives 2 and a 44x44 canvas, while
            // size 10 gives 0, which is raised to 1, and a 12x12 canvas.
            int totalWidth = size + shadowOffset * 2;
            int totalHeight = size + shadowOffset * 2;
            
            // 创建最终的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 包装并设置原始大小
            Drawable wrappedDrawable = DrawableCompat.wrap(vectorDrawable).mutate();
            // mutate gives this wrapper its own state, so the tints set below do not spread to
            // other drawables loaded from the same resource. The bounds are the icon's own size;
            // the shadow shift comes from translating the canvas.
            wrappedDrawable.setBounds(0, 0, size, size);
            
            // 绘制阴影（黑色，偏移绘制）
            canvas.save();
            // The shadow has to be drawn first so the white pass paints over it, leaving only a
            // black rim at the lower right.
            canvas.translate(shadowOffset, shadowOffset); // 向右下偏移
            DrawableCompat.setTint(wrappedDrawable, Color.BLACK);
            wrappedDrawable.draw(canvas);
            canvas.restore();
            
            // 在原位置绘制白色图标
            canvas.save();
            // This pass uses the same drawable at the origin, with only its tint changed.
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
            wrappedDrawable.draw(canvas);
            canvas.restore();
            
            // 创建最终的Drawable
            BitmapDrawable finalDrawable = new BitmapDrawable(context.getResources(), bitmap);
            // The bounds cover the padded size, so LikeImageSpan measures and centers the icon
            // including its shadow.
            finalDrawable.setBounds(0, 0, totalWidth, totalHeight);
            
            Log.d(TAG, "带阴影的白色图标创建完成，最终大小: " + totalWidth + "x" + totalHeight);
            return finalDrawable;
            
        } catch (Exception e) {
            Log.e(TAG, "创建阴影点赞图标失败", e);
            return null;
        }
    }
    
    /**
     * 创建点赞图标Bitmap
     */
    private Bitmap createLikeBitmap(int size) {
        // Unlike getLikeDrawable, this draws the vector in its resource colors with no tint or
        // shadow, filling the whole size x size bitmap.
        try {
            // 加载VectorDrawable
            Drawable vectorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_danmu_like);
            if (vectorDrawable == null) {
                Log.e(TAG, "无法加载点赞图标drawable");
                return null;
            }
            
            // 包装
            Drawable wrappedDrawable = DrawableCompat.wrap(vectorDrawable).mutate();
            
            // 设置尺寸
            wrappedDrawable.setBounds(0, 0, size, size);
            
            // 创建Bitmap并绘制
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            wrappedDrawable.draw(canvas);
            
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "创建点赞图标Bitmap失败", e);
            return null;
        }
    }
    
    /**
     * 清空缓存
     */
    public void clearCache() {
        if (bitmapCache != null) {
            // evictAll reports each entry through entryRemoved with evicted set to true, so every
            // key is logged as the cache empties.
            bitmapCache.evictAll();
            Log.d(TAG, "清空弹幕图标缓存");
        }
    }
    
    /**
     * 获取缓存信息
     */
    public String getCacheInfo() {
        if (bitmapCache != null) {
            // The first figure is bytes as measured by sizeOf, not an entry count. The hit rate
            // divides by a lookup count of at least 1: no lookups gives 0.00%, and 3 hits with 1
            // miss give 75.00%.
            return String.format("缓存大小: %d/%d, 命中率: %.2f%%",
                    bitmapCache.size(),
                    bitmapCache.maxSize(),
                    (float) bitmapCache.hitCount() * 100 / 
                    Math.max(1, bitmapCache.hitCount() + bitmapCache.missCount()));
        }
        return "缓存未初始化";
    }
}
