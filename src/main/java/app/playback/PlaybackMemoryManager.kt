/*
 * Keeps the playback history row for the title being watched and counts total watch time, backed
 * by LitePal. Callers take the shared instance from getInstance, call initRecord when an episode
 * starts, pass positions to updateProgress, and send player states to onPlayerStateChanged. Play
 * starts the timer, and pause or error stops it and saves the row. The row is written to the
 * database only when initRecord creates it and in saveRecord, so progress held in currentRecord
 * stays in memory until then.
 */
package app.playback

import android.util.Log
import app.player.PlayerPlaybackPaused
import app.player.PlayerPlaybackPlaying
import app.player.PlayerPlaybackError
import app.player.PlaybackState
import cn.zentetra.vod.bean.PlayScoreBean
import cn.zentetra.vod.bean.UrlBean
import cn.zentetra.vod.bean.VodBean
import org.litepal.LitePal
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class PlaybackMemoryManager {
    
    /**
     * Set by initRecord and reset by clearRecord; while it is null, updateProgress and saveRecord
     * do nothing.
     */
    var currentRecord: PlayScoreBean? = null
        private set
    private val watching = AtomicBoolean(false)
    private val watchStartMillis = AtomicLong(0)
    /**
     * Sum of closed watch intervals in milliseconds; an interval still open is added only when
     * stopWatchTiming runs.
     */
    private val totalWatchMillis = AtomicLong(0)
    
    companion object {
        private const val TAG = "PlaybackMemoryManager"
        
        @Volatile
        private var INSTANCE: PlaybackMemoryManager? = null
        
        fun getInstance(): PlaybackMemoryManager {
            // The volatile field lets the unlocked read see a published instance, and the second
            // check inside the lock keeps two racing threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PlaybackMemoryManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 初始化当前播放记录
     * 先按 vodId 查找本地数据库，未命中再按 vodName + playSourceIndex + urlIndex 查找
     */
    fun initRecord(vod: VodBean, playSourceIndex: Int, urlIndex: Int, allUrls: List<UrlBean>?) {
        try {
            val selectedTitle = buildSelectedWorks(vod, urlIndex, allUrls)
            Log.d(TAG, "初始化播放记录: ${vod.vodName}, 选集文案: $selectedTitle")
            
            // First lookup compares vod.vodId with the record's vodId column; a matched record's
            // vodId is not rewritten below.
            currentRecord = LitePal.where("vodId = ?", vod.vodId.toString())
                .findFirst(PlayScoreBean::class.java)
            
            // 如果没找到，使用 vodName + playSourceIndex + urlIndex 查找
            if (currentRecord == null) {
                // Fallback when no vodId matches; it also requires the same source and episode
                // indexes, so the same title at another episode misses here and gets a new row
                // below.
                currentRecord = LitePal.where("vodName = ? and playSourceIndex = ? and urlIndex = ?", 
                    vod.vodName, playSourceIndex.toString(), urlIndex.toString())
                    .findFirst(PlayScoreBean::class.java)
            }
            
            if (currentRecord == null) {
                // 创建新记录
                currentRecord = PlayScoreBean().apply {
                    vodId = vod.vodId
                    typeId = vod.typeId
                    vodName = vod.vodName
                    vodImgUrl = vod.vodImgUrl
                    percentage = 0f
                    curProgress = 0L
                    this.playSourceIndex = playSourceIndex
                    this.urlIndex = urlIndex
                    vodSelectedWorks = selectedTitle
                }
                // A new row is stored at once with zero progress, while changes to an existing row
                // below stay in memory until saveRecord.
                currentRecord?.save()
                Log.d(TAG, "创建新的播放记录")
            } else {
                // 更新现有记录的基本信息，但保留播放进度等信息
                currentRecord?.apply {
                    // A row found by vodId gets the current source and episode indexes, so it
                    // follows whichever episode was opened last; stored curProgress and percentage
                    // are kept.
                    vodName = vod.vodName
                    vodImgUrl = vod.vodImgUrl
                    this.playSourceIndex = playSourceIndex
                    this.urlIndex = urlIndex
                    vodSelectedWorks = selectedTitle
                }
                Log.d(TAG, "更新现有播放记录")
            }
            
            Log.d(TAG, "播放记录初始化完成: ${currentRecord?.vodName}, 选集文案: ${currentRecord?.vodSelectedWorks}")
        } catch (e: Exception) {
            // Failures are only logged, and currentRecord keeps whatever the lookups assigned
            // before the exception, possibly null.
            Log.e(TAG, "初始化播放记录失败", e)
        }
    }
    
    /**
     * 通过 vod + 上下文查找已有记录
     * 先按 vodId 查，未命中再退到 vodName + playSourceIndex + urlIndex
     */
    fun findRecordByVod(vod: VodBean, playSourceIndex: Int, urlIndex: Int): PlayScoreBean? {
        // Same two-step lookup as initRecord but read-only: nothing is created or changed, and a
        // database error returns null just like a miss.
        return try {
            var record = LitePal.where("vodId = ?", vod.vodId.toString())
                .findFirst(PlayScoreBean::class.java)
            if (record == null) {
                record = LitePal.where("vodName = ? and playSourceIndex = ? and urlIndex = ?",
                    vod.vodName, playSourceIndex.toString(), urlIndex.toString())
                    .findFirst(PlayScoreBean::class.java)
            }
            record
        } catch (e: Exception) {
            Log.e(TAG, "按上下文获取播放记录失败", e)
            null
        }
    }
    
    /**
     * 根据ID获取播放记录
     */
    fun findRecordById(id: Int): PlayScoreBean? {
        return try {
            LitePal.where("id = ?", id.toString())
                .findFirst(PlayScoreBean::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "按 id 获取播放记录失败", e)
            null
        }
    }

    private fun buildSelectedWorks(vod: VodBean, urlIndex: Int, allUrls: List<UrlBean>?): String {
        return TitleNormalizer.deriveEpisodeLabel(vod, urlIndex, allUrls)
    }
    
    /**
     * 开始观看计时
     */
    fun startWatchTiming() {
        // A second call while timing keeps the earlier start time, so repeated Playing states do
        // not throw away time already elapsed.
        if (!watching.get()) {
            watching.set(true)
            watchStartMillis.set(System.currentTimeMillis())
            Log.d(TAG, "开始观看计时")
        }
    }
    
    /**
     * 停止观看计时
     */
    fun stopWatchTiming() {
        if (watching.get()) {
            watching.set(false)
            // Example: started at 10,000 ms and stopped at 25,000 ms, this adds 15,000 ms to the
            // total.
            val duration = System.currentTimeMillis() - watchStartMillis.get()
            totalWatchMillis.addAndGet(duration)
            Log.d(TAG, "停止观看计时，本次观看时长: ${duration}ms")
        }
    }
    
    /**
     * 更新播放进度
     */
    fun updateProgress(percentage: Float, currentPosition: Long) {
        try {
            currentRecord?.apply {
                // Only the in-memory row changes; the database sees it at the next saveRecord,
                // such as on pause or error.
                this.percentage = percentage
                this.curProgress = currentPosition
                Log.d(TAG, "更新播放进度: $percentage%, ${currentPosition}ms")
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新播放进度失败", e)
        }
    }
    
    /**
     * 保存到本地数据库
     */
    fun saveRecord() {
        try {
            // Rows with zero progress are skipped; otherwise saveOrUpdate updates rows whose
            // vodName, playSourceIndex and urlIndex equal this record's, or inserts one if none
            // match.
            currentRecord?.let { record ->
                if (record.curProgress > 0) {
                    // 使用 saveOrUpdate 按 vodName + playSourceIndex + urlIndex 保存
                    record.saveOrUpdate("vodName = ? and playSourceIndex = ? and urlIndex = ?",
                        record.vodName, record.playSourceIndex.toString(), record.urlIndex.toString())
                    Log.d(TAG, "保存到本地数据库: ${record.vodName}, 进度: ${record.curProgress}ms")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存到本地数据库失败", e)
        }
    }
    
    /**
     * 处理播放器状态变化
     */
    fun onPlayerStateChanged(state: PlaybackState) {
        // Pause and error both close the timing interval before saving, so the saved row and the
        // total agree; states other than these three are ignored.
        when (state) {
            is PlayerPlaybackPlaying -> {
                startWatchTiming()
            }
            is PlayerPlaybackPaused -> {
                stopWatchTiming()
                saveRecord() // 暂停时保存
            }
            is PlayerPlaybackError -> {
                // 错误时也保存一次
                stopWatchTiming()
                saveRecord()
            }
            else -> {
                // 其他状态不处理
            }
        }
    }
    
    /**
     * 清理当前记录
     */
    fun clearRecord() {
        // Nothing is saved here, so callers wanting the latest progress stored must call
        // saveRecord first; an open timing interval is dropped rather than added.
        currentRecord = null
        watching.set(false)
        watchStartMillis.set(0)
        totalWatchMillis.set(0)
        Log.d(TAG, "清理当前播放记录")
    }
    
    /**
     * 获取总观看时长
     */
    fun getTotalWatchMillis(): Long {
        return totalWatchMillis.get()
    }
}
