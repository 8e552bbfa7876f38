/*
 * Keeps one process-wide concurrent map from video id to its latest CacheVersion, and each
 * updateVersion call replaces the stored entry. Callers read the version stamp, or test freshness
 * against an age limit they pass in. They can also drop entries one at a time, all at once, or by
 * age. Only getStats uses the fixed one-hour limit.
 */
package app.player

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * 缓存版本管理器 - 管理所有视频的缓存版本
 */
class CacheVersionManager private constructor() {
    companion object {
        @Volatile
        private var instance: CacheVersionManager? = null
        
        fun getInstance(): CacheVersionManager {
            // This is double-checked locking. The volatile field lets the unlocked first read see
            // a fully built instance, and the second check inside the lock stops two threads from
            // each creating one.
            return instance ?: synchronized(this) {
                instance ?: CacheVersionManager().also { instance = it }
            }
        }
        
        /**
         * 60 * 60 * 1000 = 3,600,000 ms.
         */
        const val CACHE_TTL_MILLIS = 60 * 60 * 1000L // 缓存有效期：1小时
    }
    
    private val TAG = "CacheVersionManager"
    private val cacheVersions = ConcurrentHashMap<Int, CacheVersion>()
    
    /**
     * 获取视频的缓存版本时间戳
     */
    fun getTimestamp(vodId: Int): Long {
        // Returns 0 when the video has no entry.
        return cacheVersions[vodId]?.version ?: 0L
    }
    
    /**
     * 更新视频的缓存版本
     */
    fun updateVersion(vodId: Int, videoName: String? = null) {
        val version = CacheVersion.create(vodId, videoName)
        // Overwrites any earlier entry for this id, so its age starts again from zero.
        cacheVersions[vodId] = version
        Log.d(TAG, "更新视频 $vodId 的缓存版本: ${version.version}")
    }
    
    /**
     * 清理所有缓存版本
     */
    fun clearAll() {
        val count = cacheVersions.size
        cacheVersions.clear()
        Log.d(TAG, "清理了所有 $count 个缓存版本")
    }
    
    /**
     * 清理指定视频的缓存版本
     */
    fun removeVersion(vodId: Int) {
        cacheVersions.remove(vodId)
        Log.d(TAG, "清理视频 $vodId 的缓存版本")
    }
    
    /**
     * 检查视频缓存是否有效
     * @param vodId 视频ID
     * @param maxAgeMillis 最大允许的缓存年龄（毫秒）
     * @return true 如果缓存有效
     */
    fun isValid(vodId: Int, maxAgeMillis: Long): Boolean {
        // A video with no entry counts as invalid.
        val version = cacheVersions[vodId] ?: return false
        return !version.isExpired(maxAgeMillis)
    }
    
    /**
     * 获取视频的完整缓存版本信息
     */
    fun getVersion(vodId: Int): CacheVersion? {
        return cacheVersions[vodId]
    }
    
    /**
     * 清理所有过期的缓存版本
     */
    fun removeExpired(maxAgeMillis: Long): Int {
        val expired = cacheVersions.entries.filter { it.value.isExpired(maxAgeMillis) }.map { it.key }
        expired.forEach { cacheVersions.remove(it) }
        val count = expired.size
        Log.d(TAG, "清理了 $count 个过期的缓存版本")
        return count
    }
    
    /**
     * 获取所有缓存版本的统计信息
     */
    fun getStats(): CacheStats {
        val total = cacheVersions.size
        val now = System.currentTimeMillis()
        // Uses the fixed one-hour limit, unlike isValid and removeExpired, which take the limit
        // from the caller.
        val expired = cacheVersions.values.count { it.isExpired(CACHE_TTL_MILLIS) }
        return CacheStats(
            totalCount = total,
            expiredCount = expired,
            validCount = total - expired
        )
    }
    
    /**
     * 缓存统计数据
     */
    data class CacheStats(
        val totalCount: Int,
        val expiredCount: Int,
        val validCount: Int
    )
    
    /**
     * 获取所有缓存版本的副本
     */
    fun snapshot(): Map<Int, CacheVersion> {
        /**
         * Copies into a plain HashMap, so later changes to the live map do not show up in the
         * returned map.
         */
        return HashMap(cacheVersions)
    }
}
