package cn.zentetra.vod.download.model

/**
 * One media segment of a parsed m3u8 playlist. [url] is as written in the playlist (absolute or
 * relative), [duration] is its #EXTINF seconds, [fileName] the name it is saved under. [fileSize]
 * is filled in once the segment is on disk.
 */
data class M3U8Segment(
    val url: String,
    val duration: Float,
    val index: Int,
    val fileName: String
) {
    var fileSize: Long? = null

    /** The segment's URI as written in the playlist. */
    val uri: String
        get() = url

    /** The name of the segment's file inside the task's segments directory. */
    val localFileName: String
        get() = fileName

    fun getLocalFilename(): String = fileName

    /** The URL to fetch: [url] itself when absolute, otherwise resolved against [basePath]. */
    fun getFullUrl(basePath: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else if (url.startsWith("/") && basePath.contains("://"))
            basePath.substring(0, basePath.indexOf('/', basePath.indexOf("://") + 3).let { if (it < 0) basePath.length else it }) + url
        else basePath.trimEnd('/') + "/" + url.trimStart('/')
}
