/*
 * Records when one video's cache entry was last refreshed and measures its age against the wall
 * clock; create stamps version and timestamp with the same current time.
 */
package app.player

/**
 * 缓存版本信息
 */
data class CacheVersion(
    val vodId: Int,
    val version: Long,           // 版本号（时间戳）
    val timestamp: Long,         // 更新时间戳
    val videoName: String? = null // 视频名称
) {
    /**
     * 获取缓存年龄（毫秒）
     */
    fun getAgeMillis(): Long = System.currentTimeMillis() - timestamp
    
    /**
     * 判断是否过期
     * @param maxAgeMillis 最大缓存时间（毫秒）
     */
    fun isExpired(maxAgeMillis: Long): Boolean {
        // Uses a strict comparison, so an entry exactly maxAgeMillis old still counts as fresh: an
        // age of 3600000 with a limit of 3600000 is not expired.
        return System.currentTimeMillis() - timestamp > maxAgeMillis
    }
    
    companion object {
        /**
         * 创建新的缓存版本
         */
        fun create(vodId: Int, videoName: String? = null): CacheVersion {
            val now = System.currentTimeMillis()
            return CacheVersion(
                vodId = vodId,
                version = now,
                timestamp = now,
                videoName = videoName
            )
        }
    }
}
