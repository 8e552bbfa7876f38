/*
 * Keeps two in-memory caches for playback: an LRU of up to 30 VodBean objects keyed by video id,
 * and a concurrent map of resolved play URLs with their headers. Map keys are
 * "videoId:sourceIndex:urlIndex", optionally followed by a name hash. Parse results expire after
 * one hour. Expiry is enforced when getParseResult or getParseResultWithName reads a key, and by a
 * background sweep every 30 minutes, while isFresh and getStats only look at timestamps.
 * removeVodEntries drops one video's parse entries by key prefix, and preloadAsync checks the
 * first episode's parse entry before starting a thread.
 */
package app.session;

import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zentetra.vod.bean.PlayFromBean;
import cn.zentetra.vod.bean.VodBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 视频缓存管理器
 */
public class VodCacheManager {

    public static final String TAG = "CacheManager";
    /**
     * Created lazily by getInstance; the constructor is public, and each instance starts its own
     * cleanup thread.
     */
    public static VodCacheManager instance;

    // 内存缓存：视频信息（使用LRU策略）
    public LruCache<Integer, VodBean> vodInfoCache;

    // 解析结果缓存（视频ID + 源索引 + URL索引 -> 解析结果）
    public Map<String, ParseResult> parseCache;

    // 定期清理过期缓存的线程池
    public ScheduledExecutorService cleanupExecutor;

    /**
     * synchronized, so two threads calling it at the same time cannot create two instances and two
     * schedulers.
     */
    public static synchronized VodCacheManager getInstance() {
        if (instance == null) {
            instance = new VodCacheManager();
        }
        return instance;
    }

    public VodCacheManager() {
        // LruCache's default sizeOf counts each entry as 1, so the limit is 30 videos; adding a
        // 31st evicts the least recently used one.
        vodInfoCache = new LruCache<>(30); // 最多缓存30个VodBean
        // A concurrent map, because the cleanup thread and the preload threads read it alongside
        // callers.
        parseCache = new ConcurrentHashMap<>(); // 线程安全的解析缓存

        // 启动定期清理任务（每30分钟清理一次过期缓存）
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first sweep runs 30 minutes after construction. With a one-hour expiry, an entry
        // that is never read can stay in the map for up to about 90 minutes.
        cleanupExecutor.scheduleAtFixedRate(this::removeExpired, 30, 30, TimeUnit.MINUTES);
    }

    // ================= 缓存键构建 =================

    public final String buildKey(int vodId, int playFromIndex, int urlIndex) {
        // For example, video 12, source 0 and episode 3 give "12:0:3".
        return vodId + ":" + playFromIndex + ":" + urlIndex;
    }

    /**
     * Appends the name's hashCode, with null mapping to 0. The extra segment keeps named and
     * unnamed keys apart, but two names with equal hashCode share one entry.
     */
    public final String buildKeyWithName(int vodId, int playFromIndex, int urlIndex, String videoName) {
        // 使用视频名称的hashCode作为键的一部分
        return vodId + ":" + playFromIndex + ":" + urlIndex + ":" + (videoName != null ? videoName.hashCode() : 0);
    }

    // ================= 缓存存取 =================

    /**
     * 缓存解析结果
     */
    public void cacheParseResult(int videoId, int sourceIndex, int urlIndex, String playUrl, Map<String, String> headers) {
        // Uses "auto" as the play type.
        cacheParseResultWithType(videoId, sourceIndex, urlIndex, playUrl, headers, "auto");
    }

    public void cacheParseResultWithType(int videoId, int sourceIndex, int urlIndex, String playUrl, Map<String, String> headers, String playType) {
        // Null or empty URLs are not cached, so a failed resolution does not overwrite an earlier
        // entry.
        if (TextUtils.isEmpty(playUrl)) return;

        String key = buildKey(videoId, sourceIndex, urlIndex);
        // put replaces any entry under the same key and restarts its one-hour lifetime.
        ParseResult result = new ParseResult(playUrl, headers, playType, System.currentTimeMillis());
        parseCache.put(key, result);
        Log.d(TAG, "已缓存解析结果: " + key + ", URL: " + playUrl);
    }

    /**
     * 缓存解析结果（缓存键包含视频名称）
     * @param videoId 视频ID
     * @param sourceIndex 播放源索引
     * @param urlIndex 集数索引
     * @param playUrl 播放URL
     * @param headers 请求头
     * @param videoName 视频名称（用于精确的缓存键）
     */
    public void cacheParseResultWithName(int videoId, int sourceIndex, int urlIndex,
                                         String playUrl, Map<String, String> headers,
                                         String videoName) {
        if (TextUtils.isEmpty(playUrl)) return;

        String key = buildKeyWithName(videoId, sourceIndex, urlIndex, videoName);
        // Uses the three-argument constructor, so named entries always get the play type "auto".
        ParseResult result = new ParseResult(playUrl, headers, System.currentTimeMillis());
        parseCache.put(key, result);
        Log.d(TAG, "已缓存解析结果(增强): " + key + ", URL: " + playUrl + ", 视频: " + videoName);
    }

    /**
     * 缓存视频信息
     */
    public void cacheVodInfo(@NonNull VodBean vod) {
        // Ids of 0 or below are ignored; a later bean with the same id replaces the earlier one.
        if (vod.getVodId() > 0) {
            vodInfoCache.put(vod.getVodId(), vod);
            Log.d(TAG, "已缓存视频信息: " + vod.getVodName() + ", ID: " + vod.getVodId());
        }
    }

    // ================= 缓存查询 =================

    /**
     * 获取解析结果
     */
    @Nullable
    public ParseResult getParseResult(int videoId, int sourceIndex, int urlIndex) {
        String key = buildKey(videoId, sourceIndex, urlIndex);
        ParseResult result = parseCache.get(key);
        if (result != null) {
            // 检查是否过期（1小时过期）
            long age = System.currentTimeMillis() - result.getTimestamp();
            // Only ages strictly greater than 3,600,000 ms count as expired, so an entry exactly
            // one hour old is still returned.
            if (age > TimeUnit.HOURS.toMillis(1)) {
                // Expired entries are removed on read, so later lookups miss as well without
                // waiting for the sweep.
                parseCache.remove(key);
                Log.d(TAG, "解析结果缓存已过期: " + key);
                return null;
            }
            Log.d(TAG, "命中解析结果缓存: " + key + ", URL: " + result.getPlayUrl());
        }
        return result;
    }

    /**
     * 获取解析结果（缓存键包含视频名称）
     */
    @Nullable
    public ParseResult getParseResultWithName(int videoId, int sourceIndex, int urlIndex, String videoName) {
        // Looks up only the named key form; results stored through cacheParseResult are not found
        // here.
        String key = buildKeyWithName(videoId, sourceIndex, urlIndex, videoName);
        ParseResult result = parseCache.get(key);
        if (result != null) {
            // 检查是否过期（1小时过期）
            long age = System.currentTimeMillis() - result.getTimestamp();
            if (age > TimeUnit.HOURS.toMillis(1)) {
                parseCache.remove(key);
                Log.d(TAG, "解析结果缓存已过期(增强): " + key);
                return null;
            }
            Log.d(TAG, "命中解析结果缓存(增强): " + key + ", URL: " + result.getPlayUrl());
        }
        return result;
    }

    /**
     * 获取视频信息
     */
    @Nullable
    public VodBean getVodInfo(int videoId) {
        // get also marks the entry as most recently used, which delays its eviction.
        VodBean vod = vodInfoCache.get(videoId);
        if (vod != null) {
            Log.d(TAG, "命中视频信息缓存: " + vod.getVodName() + ", ID: " + videoId);
        }
        return vod;
    }

    /**
     * 检查缓存是否未过期
     */
    public boolean isFresh(int videoId, int sourceIndex, int urlIndex, long maxAgeMs) {
        String key = buildKey(videoId, sourceIndex, urlIndex);
        ParseResult result = parseCache.get(key);
        // A missing entry counts as not fresh.
        if (result == null) return false;
        // Uses the caller's limit with a strict less-than and removes nothing. With maxAgeMs
        // 60000, an entry exactly 60000 ms old returns false. Only the unnamed key form is
        // checked.
        return (System.currentTimeMillis() - result.getTimestamp()) < maxAgeMs;
    }

    // ================= 缓存清理 =================

    /**
     * 清理过期缓存
     */
    public final void removeExpired() {
        // Exceptions are caught because an exception escaping a scheduleAtFixedRate task would
        // cancel every later run.
        try {
            long currentTime = System.currentTimeMillis();
            long expireTime = TimeUnit.HOURS.toMillis(1); // 缓存1小时过期
            int removedCount = 0;

            // 清理解析缓存
            Iterator<Map.Entry<String, ParseResult>> iterator = parseCache.entrySet().iterator();
            // Removing through the map while iterating is allowed, because ConcurrentHashMap
            // iterators are weakly consistent and do not throw ConcurrentModificationException.
            while (iterator.hasNext()) {
                Map.Entry<String, ParseResult> entry = iterator.next();
                if (currentTime - entry.getValue().getTimestamp() > expireTime) {
                    parseCache.remove(entry.getKey());
                    removedCount++;
                }
            }

            // vodInfoCache is not swept; its size is bounded only by the LRU limit.
            Log.d(TAG, "已清理 " + removedCount + " 个过期缓存项");
        } catch (Exception e) {
            Log.e(TAG, "清理缓存异常: " + e.getMessage(), e);
        }
    }

    /**
     * 清理特定视频的所有缓存
     */
    public void removeVodEntries(int videoId) {
        try {
            // 清理解析缓存
            List<String> toRemove = new ArrayList<>();
            for (String key : parseCache.keySet()) {
                // The trailing colon stops video 1 from matching keys of video 12, since "12:0:0"
                // does not start with "1:". Both key forms begin with the id, so named entries are
                // removed too.
                if (key.startsWith(videoId + ":")) {
                    toRemove.add(key);
                }
            }
            int removedCount = 0;
            // Keys are collected first and removed afterwards.
            for (String key : toRemove) {
                parseCache.remove(key);
                removedCount++;
            }
            // The vodInfoCache entry for this id is kept.
            Log.d(TAG, "已清理视频 " + videoId + " 的 " + removedCount + " 个缓存项");
        } catch (Exception e) {
            Log.e(TAG, "清理视频缓存异常: " + e.getMessage(), e);
        }
    }

    /**
     * 获取缓存统计信息
     */
    public CacheStats getStats() {
        int total = parseCache.size();
        long now = System.currentTimeMillis();
        int expired = 0;

        // Counts expired entries with the same one-hour rule but removes none. The counts are a
        // snapshot and can shift while the loop runs.
        for (ParseResult result : parseCache.values()) {
            if (now - result.getTimestamp() > TimeUnit.HOURS.toMillis(1)) {
                expired++;
            }
        }

        // For example, 10 entries with 3 older than an hour give total 10, expired 3, valid 7.
        return new CacheStats(total, expired, total - expired);
    }

    // ================= 预加载功能 =================

    /**
     * 预加载视频
     */
    public static void preload(VodBean vod) {
        try {
            // A null vod or an empty or null play-from list throws here, and the exception is
            // caught below.
            PlayFromBean playFrom = vod.getPlayFromList().get(0);
            // Reads the first URL of the first source, if there is one, and logs it.
            if (playFrom.getUrls() != null && !playFrom.getUrls().isEmpty()) {
                String url = playFrom.getUrls().get(0).getUrl();
                if (!TextUtils.isEmpty(url)) {
                    Log.d(TAG, "开始预加载视频: " + vod.getVodName() + ", URL: " + url);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "预加载视频出错: " + e.getMessage(), e);
        }
    }

    /**
     * 在后台线程预加载视频，第一集已有解析缓存时跳过
     */
    public void preloadAsync(VodBean vod) {
        // A null vod or a vod with no sources is ignored.
        if (vod != null && vod.getPlayFromList() != null && !vod.getPlayFromList().isEmpty()) {
            // Returns early when episode 0 of source 0 has a live parse result; this check also
            // evicts an expired entry.
            if (getParseResult(vod.getVodId(), 0, 0) != null) return;
            // A new thread is started on each call.
            new Thread(() -> preload(vod)).start();
        }
    }

    // ================= 数据类 =================

    /**
     * 缓存统计信息
     */
    public static class CacheStats {
        /**
         * Counts fixed at construction by getStats.
         */
        public final int totalCount;
        public final int expiredCount;
        public final int validCount;

        public CacheStats(int totalCount, int expiredCount, int validCount) {
            this.totalCount = totalCount;
            this.expiredCount = expiredCount;
            this.validCount = validCount;
        }

        public int getTotalCount() { return totalCount; }
        public int getExpiredCount() { return expiredCount; }
        public int getValidCount() { return validCount; }

        @Override
        public String toString() {
            return "CacheStats{total=" + totalCount + ", expired=" + expiredCount +
                    ", valid=" + validCount + "}";
        }
    }

    // ================= 数据类 =================

    /**
     * 解析结果数据类
     */
    public static class ParseResult {
        public String playUrl;
        public Map<String, String> headers;
        public String playType;
        /**
         * Milliseconds from System.currentTimeMillis at caching time; age checks subtract it from
         * the current time.
         */
        public long timestamp;

        public ParseResult(String playUrl, Map<String, String> headers, long timestamp) {
            this(playUrl, headers, "auto", timestamp);
        }

        public ParseResult(String playUrl, Map<String, String> headers, String playType, long timestamp) {
            this.playUrl = playUrl;
            // Headers are copied into a new HashMap, so later changes to the caller's map do not
            // affect the cached result; null becomes an empty map.
            this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
            // A null play type falls back to "auto".
            this.playType = playType == null ? "auto" : playType;
            this.timestamp = timestamp;
        }

        // Getters
        public String getPlayUrl() { return playUrl; }
        /**
         * Returns the internal map itself, so a caller that modifies it changes the cached entry.
         */
        public Map<String, String> getHeaders() { return headers; }
        public String getPlayType() { return playType; }
        public long getTimestamp() { return timestamp; }
    }
}
