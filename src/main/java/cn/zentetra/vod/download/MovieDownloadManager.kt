/*
 * Turns a play-screen download request into a stored, running download task. Both entry points
 * report progress first and resolve the address through EnhancedParser. They then read the
 * playlist once and hand it to a master-playlist listener, which deals with qualities, or an index
 * listener, which deals with segments. createDownloadTask and createEpisodeDownloadTask both build
 * the task through storeAndStart. Network reads and task storage run in an IO coroutine scope, so
 * listener callbacks from those steps arrive off the main thread. resolvingTarget carries the most
 * recently resolved episode from the resolve step to task creation.
 */
package cn.zentetra.vod.download

import android.content.Context
import android.os.StatFs
import android.util.Log
import app.download.DownloadRepository
import app.download.core.M3U8Downloader
import app.player.PlayerStateManager
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.download.model.DownloadSegment
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.jiexi.EnhancedParser
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Starts the download of a movie or an episode from the play screen's download sheet: the play
 * address is resolved through the backend (EnhancedParser), the m3u8 playlists are parsed
 * (master -> chosen quality -> index), and a task with its segments is stored and started in the
 * download repository. Progress and the outcome reach the caller's [DownloadListener].
 */
class MovieDownloadManager private constructor(context: Context) {

    /** Progress (0..100 with a message), the created task, or an error of one download request. */
    interface DownloadListener {
        fun onProgress(progress: Int, message: String)
        fun onSuccess(task: DownloadTask)
        fun onError(errorMsg: String)
    }

    /** The quality names (e.g. "1080P") a master playlist offers. */
    interface QualityListListener {
        fun onSuccess(qualities: List<String>)
        fun onError(errorMsg: String)
    }

    /** What a resolved address points at. */
    enum class DownloadResourceType { MASTER_M3U8, INDEX_M3U8, DIRECT_MEDIA, UNKNOWN }

    /** A resolved download address with the headers it must be fetched with. */
    data class ResolvedDownloadSource(
        val url: String,
        val resourceType: DownloadResourceType,
        val headers: Map<String, String>,
        val resolverPlaySessionId: String?,
    )

    /** The address the player is playing right now, with its headers. */
    data class RuntimePlayback(val url: String, val headers: Map<String, String>)

    /**
     * Identifies one episode as vod id, play-source position and episode position; it is compared
     * against the player through matchesSource.
     */
    internal data class Target(val vodId: Int, val sourceIndex: Int, val urlIndex: Int)

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requests still
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val parser = M3u8Parser()
    private val gson = Gson()
    /**
     * Both providers are invoked at each use instead of being read once at construction.
     */
    private val repositoryProvider: () -> DownloadRepository = DownloadRepositoryFactory
    private val playerStateProvider: () -> PlayerStateManager = PlayerStateManagerFactory

    /**
     * Written by every resolveDownloadSource call and read in storeAndStart as a fallback source
     * index. When requests overlap, the last resolve wins.
     */
    @Volatile
    private var resolvingTarget: Target? = null

    /** Lists the qualities the master playlist at [masterUrl] offers. */
    @JvmOverloads
    fun getAvailableQualities(
        masterUrl: String,
        requestHeaders: Map<String, String> = emptyMap(),
        listener: QualityListListener,
    ) {
        parser.fetchMaster(masterUrl, requestHeaders, QualityUrlsListener(listener))
    }

    /** Downloads episode [urlIndex] of source [sourceIndex] as a movie, in [selectedQuality]. */
    @JvmOverloads
    fun downloadMovie(
        vod: VodBean,
        playFrom: PlayFromBean,
        sourceIndex: Int,
        urlIndex: Int,
        selectedQuality: String,
        listener: DownloadListener,
        playSessionId: String? = null,
    ) {
        // Progress steps used across the flow: 10 here, 25 once the address is resolved, 100 when
        // the task is stored.
        listener.onProgress(10, "正在解析下载地址...")
        resolveDownloadSource(vod, playFrom, sourceIndex, urlIndex, selectedQuality, playSessionId, listener) { source ->
            withPlaylistKind(source, listener) { isMaster ->
                if (isMaster) {
                    // Besides the quality, the master listener receives this manager, the resolved
                    // headers and the resolver session id.
                    parser.fetchMaster(
                        source.url,
                        source.headers,
                        MasterM3u8ParseListener(
                            listener, selectedQuality, this, vod, playFrom, urlIndex,
                            source.headers, source.resolverPlaySessionId,
                        ),
                    )
                } else {
                    // Already known to be an index playlist, so no quality choice is made and the
                    // selected quality is only recorded.
                    parseIndexM3U8(
                        source.url, vod, playFrom, urlIndex, selectedQuality, source.headers,
                        listener, source.resolverPlaySessionId,
                    )
                }
            }
        }
    }

    /** Downloads episode [episodeIndex] (titled [episodeTitle]) of source [sourceIndex]. */
    @JvmOverloads
    fun downloadEpisode(
        vod: VodBean,
        playFrom: PlayFromBean,
        sourceIndex: Int,
        episodeIndex: Int,
        episodeTitle: String,
        selectedQuality: String,
        listener: DownloadListener,
        playSessionId: String? = null,
    ) {
        listener.onProgress(10, "正在解析下载地址...")
        resolveDownloadSource(vod, playFrom, sourceIndex, episodeIndex, selectedQuality, playSessionId, listener) { source ->
            withPlaylistKind(source, listener) { isMaster ->
                if (isMaster) {
                    parser.fetchMaster(
                        source.url,
                        source.headers,
                        EpisodeMasterM3u8ParseListener(
                            listener, selectedQuality, this, vod, playFrom, episodeIndex,
                            episodeTitle, source.headers,
                        ),
                    )
                } else {
                    parseIndexEpisode(
                        source.url, vod, playFrom, episodeIndex, episodeTitle, selectedQuality,
                        source.headers, listener, source.resolverPlaySessionId,
                    )
                }
            }
        }
    }

    private fun resolveDownloadSource(
        vod: VodBean,
        playFrom: PlayFromBean,
        sourceIndex: Int,
        urlIndex: Int,
        selectedQuality: String,
        playSessionId: String?,
        listener: DownloadListener,
        onResolved: (ResolvedDownloadSource) -> Unit,
    ) {
        // Recorded before resolving so that storeAndStart can fall back to this source index.
        val target = Target(vod.vodId, sourceIndex, urlIndex)
        resolvingTarget = target
        val player = playerStateProvider()
        // The player's headers are reused only when it plays this same episode; otherwise none are
        // passed, so one episode's headers never go with another's request.
        val playbackHeaders = if (player.matchesSource(target.vodId, target.sourceIndex, target.urlIndex)) {
            player.headers.orEmpty()
        } else {
            emptyMap()
        }
        // parsePlayUrl takes the episode position before the source position. The default and
        // playback headers go to the listener separately, together with the continuation
        // onResolved.
        EnhancedParser.parsePlayUrl(
            vod,
            playFrom,
            urlIndex,
            sourceIndex,
            playSessionId,
            ResolveDownloadSourceListener(
                target,
                DEFAULT_HEADERS,
                playbackHeaders,
                this,
                selectedQuality,
                onResolved,
                playSessionId,
                listener,
            ),
        )
    }

    /** Reads the playlist once to tell a master playlist (qualities) from an index (segments). */
    private fun withPlaylistKind(
        source: ResolvedDownloadSource,
        listener: DownloadListener,
        next: (Boolean) -> Unit,
    ) {
        // An index playlist is known to hold segments, so the extra fetch is skipped. Every other
        // type, DIRECT_MEDIA and UNKNOWN included, is downloaded and tested.
        if (source.resourceType == DownloadResourceType.INDEX_M3U8) {
            next(false)
            return
        }
        listener.onProgress(25, "下载地址解析完成，正在解析清晰度信息...")
        // The body is read only to classify it; the parser then fetches it again. next runs on
        // this IO coroutine.
        scope.launch {
            val isMaster = try {
                // A body with any "#EXT-X-STREAM-INF" line lists variant streams and counts as a
                // master playlist.
                fetchText(source.url, source.headers).contains("#EXT-X-STREAM-INF")
            } catch (e: Exception) {
                Log.e(TAG, "读取播放列表失败: ${source.url}", e)
                listener.onError("读取播放列表失败: ${e.message}")
                // After a failed read, onError is the only callback and next is never called.
                return@launch
            }
            next(isMaster)
        }
    }

    internal fun parseIndexM3U8(
        indexUrl: String,
        vod: VodBean,
        playFrom: PlayFromBean,
        urlIndex: Int,
        quality: String,
        requestHeaders: Map<String, String>,
        listener: DownloadListener,
        resolverPlaySessionId: String?,
    ) {
        parser.fetchIndex(
            indexUrl,
            requestHeaders,
            IndexM3u8ParseListener(
                listener, this, vod, playFrom, urlIndex, quality, indexUrl, requestHeaders,
                resolverPlaySessionId,
            ),
        )
    }

    internal fun parseIndexM3U8ForEpisode(
        indexUrl: String,
        vod: VodBean,
        playFrom: PlayFromBean,
        episodeIndex: Int,
        episodeTitle: String,
        quality: String,
        requestHeaders: Map<String, String>,
        listener: DownloadListener,
    ) {
        // Passes null as the resolver play session id.
        parseIndexEpisode(indexUrl, vod, playFrom, episodeIndex, episodeTitle, quality, requestHeaders, listener, null)
    }

    private fun parseIndexEpisode(
        indexUrl: String,
        vod: VodBean,
        playFrom: PlayFromBean,
        episodeIndex: Int,
        episodeTitle: String,
        quality: String,
        requestHeaders: Map<String, String>,
        listener: DownloadListener,
        resolverPlaySessionId: String?,
    ) {
        parser.fetchIndex(
            indexUrl,
            requestHeaders,
            EpisodeIndexM3u8ParseListener(
                listener, this, vod, playFrom, episodeIndex, episodeTitle, quality, indexUrl,
                requestHeaders, resolverPlaySessionId,
            ),
        )
    }

    internal fun createDownloadTask(
        vod: VodBean,
        playFrom: PlayFromBean,
        urlIndex: Int,
        quality: String,
        indexUrl: String,
        requestHeaders: Map<String, String>,
        segments: List<M3u8Parser.VideoSegment>,
        listener: DownloadListener,
        resolverPlaySessionId: String?,
    ) {
        // A movie is titled with its name, or "" when that is null, and uses the same name,
        // possibly null, as group title.
        storeAndStart(vod, playFrom, urlIndex, vod.vodName.orEmpty(), vod.vodName, quality, indexUrl, requestHeaders, segments, listener, resolverPlaySessionId)
    }

    internal fun createEpisodeDownloadTask(
        vod: VodBean,
        playFrom: PlayFromBean,
        episodeIndex: Int,
        episodeTitle: String,
        quality: String,
        indexUrl: String,
        requestHeaders: Map<String, String>,
        segments: List<M3u8Parser.VideoSegment>,
        listener: DownloadListener,
        resolverPlaySessionId: String?,
    ) {
        // Blank parts are dropped. Example: "Show" and "E01" give "Show E01"; a blank show name
        // gives just "E01".
        val title = listOf(vod.vodName.orEmpty(), episodeTitle).filter { it.isNotBlank() }.joinToString(" ")
        // No group title: M3U8Downloader keeps one folder per group title with fixed segment
        // names, so each episode gets its own folder; the lists still group episodes by the
        // show name read from the title.
        storeAndStart(vod, playFrom, episodeIndex, title, null, quality, indexUrl, requestHeaders, segments, listener, resolverPlaySessionId)
    }

    private fun storeAndStart(
        vod: VodBean,
        playFrom: PlayFromBean,
        urlIndex: Int,
        title: String,
        groupTitle: String?,
        quality: String,
        indexUrl: String,
        requestHeaders: Map<String, String>,
        segments: List<M3u8Parser.VideoSegment>,
        listener: DownloadListener,
        resolverPlaySessionId: String?,
    ) {
        scope.launch {
            try {
                // A non-positive estimate counts as unknown and skips the space check. Example: a
                // 500 MB estimate with 300 MB free ends with the storage error and stores nothing.
                val estimated = estimateSegmentsTotalBytes(segments, this@MovieDownloadManager, requestHeaders)
                val freeBytes = StatFs(appContext.filesDir.absolutePath).availableBytes
                if (estimated > 0 && estimated > freeBytes) {
                    listener.onError("存储空间不足")
                    return@launch
                }
                // The source index is playFrom's position in the vod's list, matched by equals;
                // otherwise the last resolved target's source, else 0.
                val sourceIndex = vod.playFromList?.indexOf(playFrom)?.takeIf { it >= 0 }
                    ?: resolvingTarget?.sourceIndex ?: 0
                // Hashing "vodId_source_episode_quality", for example "12_0_3_1080P", gives one
                // fixed 32-hex-character id per episode and quality.
                val taskId = md5Hex("${vod.vodId}_${sourceIndex}_${urlIndex}_$quality")
                val task = DownloadTask(
                    id = taskId,
                    url = indexUrl,
                    title = title,
                    groupTitle = groupTitle,
                    posterUrl = vod.vodPic,
                    requestHeaders = requestHeaders,
                    resolverVodId = vod.vodId,
                    resolverSourceIndex = sourceIndex,
                    resolverUrlIndex = urlIndex,
                    resolverVodJson = gson.toJson(vod),
                    resolverPlayFromJson = gson.toJson(playFrom),
                    resolverPlaySessionId = resolverPlaySessionId,
                    totalSegments = segments.size,
                    totalBytes = estimated,
                    estimatedSize = estimated,
                )
                // The folder and the names M3U8Downloader writes the segments under.
                val taskDir = File(M3U8Downloader(appContext).getTaskDir(task), "segments")
                // Row indexes stay 0-based while file names are 1-based: index 0 becomes
                // segment_0001.ts. Past 9999 the number grows to five digits.
                val rows = segments.mapIndexed { index, segment ->
                    val name = String.format("segment_%04d.ts", index + 1)
                    DownloadSegment(
                        taskId = taskId,
                        index = index,
                        url = segment.url,
                        fileName = name,
                        filePath = File(taskDir, name).absolutePath,
                    )
                }
                val repository = repositoryProvider()
                val stored = repository.saveTask(task, rows)
                // Resumes by the id of the task saveTask returned, not by the locally built
                // taskId.
                repository.resumeTask(stored.id)
                listener.onProgress(100, "下载任务已创建")
                listener.onSuccess(stored)
            } catch (e: Exception) {
                Log.e(TAG, "创建下载任务失败", e)
                listener.onError("创建下载任务失败: ${e.message}")
            }
        }
    }

    /** The quality to use when [selectedQuality] is not offered: the nearest lower, else the best. */
    internal fun selectFallbackQuality(qualityUrls: Map<String, String>, selectedQuality: String): String {
        // Example: 1080P wanted, and 4K, 720P and 480P offered, are ranked 2160, 720 and 480, so
        // 720P is picked. With 360P wanted, nothing ranks lower, so 4K is returned. An empty map
        // gives "". Names without a number rank 0 and come last.
        val wanted = qualityRank(selectedQuality)
        val ranked = qualityUrls.keys.sortedByDescending { qualityRank(it) }
        return ranked.firstOrNull { qualityRank(it) <= wanted } ?: ranked.firstOrNull().orEmpty()
    }

    /**
     * The player's current address when it plays the episode being resolved; it is known to play,
     * so the download starts from it (its playlist still offers the qualities to choose from).
     */
    internal fun selectRuntimeQuality(target: Target, headers: Map<String, String>, selectedQuality: String): RuntimePlayback? {
        val player = playerStateProvider()
        // Returns null unless the player has valid playback of this same episode and its address
        // looks like an m3u8 playlist.
        if (!player.hasValidPlayback() || !player.matchesSource(target.vodId, target.sourceIndex, target.urlIndex)) {
            return null
        }
        if (resourceTypeOf(player.playUrl) != DownloadResourceType.MASTER_M3U8) return null
        // The headers argument only shows up in the log; the result carries the player's own
        // headers.
        Log.d(TAG, "使用播放器当前地址下载: quality=$selectedQuality, headers=${headers.keys}")
        return RuntimePlayback(player.playUrl, player.headers.orEmpty())
    }

    /** Judges a URL by its path: an m3u8 playlist (its kind is read later), a media file, or unknown. */
    internal fun resourceTypeOf(url: String): DownloadResourceType {
        // Query and fragment are cut off and case is ignored, so ".../Index.M3U8?t=1" is read as
        // an m3u8 path.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        return when {
            // Every m3u8 path is reported as a master playlist, since contains also covers
            // endsWith. withPlaylistKind then reads the body to tell the kinds apart.
            path.endsWith(".m3u8") || path.contains(".m3u8") -> DownloadResourceType.MASTER_M3U8
            MEDIA_EXTENSIONS.any { path.endsWith(it) } -> DownloadResourceType.DIRECT_MEDIA
            else -> DownloadResourceType.UNKNOWN
        }
    }

    /** The size of [url] from a HEAD request, or null when the server does not say. */
    internal suspend fun probeContentLength(url: String, requestHeaders: Map<String, String>): Long? =
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(url).head()
                // Pairs with a blank key or value are skipped, keys are trimmed, and a later pair
                // with the same name replaces an earlier one.
                requestHeaders.forEach { (key, value) -> if (key.isNotBlank() && value.isNotBlank()) builder.header(key.trim(), value) }
                // A non-2xx status, or a missing or non-numeric Content-Length, gives null; any
                // exception is logged and also gives null.
                client.newCall(builder.build()).execute().use { response ->
                    if (!response.isSuccessful) null else response.header("Content-Length")?.toLongOrNull()
                }
            } catch (e: Exception) {
                Log.w(TAG, "获取分片大小失败: $url", e)
                null
            }
        }

    /** The size assumed for one segment when neither sizes nor durations are known. */
    internal fun fallbackSegmentBytes(): Long = FALLBACK_SEGMENT_BYTES

    /**
     * A blocking call; it is reached only from the IO coroutine in withPlaylistKind.
     */
    private fun fetchText(url: String, requestHeaders: Map<String, String>): String {
        val builder = Request.Builder().url(url)
        requestHeaders.forEach { (key, value) -> if (key.isNotBlank() && value.isNotBlank()) builder.header(key.trim(), value) }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            // A missing body reads as "", which holds no stream tag and so counts as an index
            // playlist.
            return response.body?.string().orEmpty()
        }
    }

    /**
     * Takes the first run of 3 or 4 digits: "1080P" gives 1080 and "720p" gives 720. Without such
     * a run, a name containing "4K" gives 2160 and anything else gives 0.
     */
    private fun qualityRank(quality: String): Int =
        Regex("(\\d{3,4})").find(quality)?.groupValues?.get(1)?.toIntOrNull()
            ?: if (quality.contains("4K", ignoreCase = true)) 2160 else 0

    /**
     * Lower-case hex of the MD5 digest, two characters per byte, 32 characters in all.
     */
    private fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "MovieDownloadManager"
        /**
         * 2 MiB, returned by fallbackSegmentBytes.
         */
        private const val FALLBACK_SEGMENT_BYTES = 2L * 1024 * 1024
        private val MEDIA_EXTENSIONS = listOf(".mp4", ".mkv", ".flv", ".avi", ".mov", ".webm", ".ts")
        private val DEFAULT_HEADERS = mapOf("Referer" to "https://www.zhuzhumeiju.com/")

        /**
         * One client is shared by every request; a connect or read stalled for 15 seconds fails
         * with an exception.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        @Volatile
        private var instance: MovieDownloadManager? = null

        /**
         * Double-checked locking on the companion keeps the manager to one instance. It holds only
         * the application context, and the context passed on later calls is ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): MovieDownloadManager =
            instance ?: synchronized(this) {
                instance ?: MovieDownloadManager(context).also { instance = it }
            }
    }
}
