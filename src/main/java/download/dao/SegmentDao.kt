/*
 * Room access to the segment rows of downloads, where each row is addressed by its taskId and
 * index. Writes come either as whole rows (insert with replace, update, delete) or as
 * single-column updates matched by taskId and index. Reads return segments in index order and can
 * pick the next pending batch, count segments and sum their bytes for progress. The status column
 * ties these together: pending rows feed getPendingSegments, and resetRunning moves running rows
 * back to pending.
 */
package download.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import download.entity.DownloadSegmentEntity
import kotlinx.coroutines.flow.Flow

/**
 * Rows of download_segments. [status] is 0 pending, 1 running, 2 done (3 failed). Room generates
 * the implementation; SegmentDaoImpl beside it is the pre-generated copy of the same queries.
 */
@Dao
interface SegmentDao {

    /**
     * With REPLACE, a row whose key already exists is deleted and written again, so re-inserting a
     * task's segments overwrites their stored progress instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSegments(segments: List<DownloadSegmentEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSegment(segment: DownloadSegmentEntity): Long

    /**
     * Rows are matched by primary key, and the result is the number of rows changed; 0 means the
     * row no longer exists.
     */
    @Update
    suspend fun updateSegment(segment: DownloadSegmentEntity): Int

    @Update
    suspend fun updateSegments(segments: List<DownloadSegmentEntity>): Int

    @Delete
    suspend fun deleteSegment(segment: DownloadSegmentEntity): Int

    @Query("DELETE FROM download_segments WHERE taskId = :taskId")
    suspend fun deleteByTaskId(taskId: String): Int

    /**
     * `index` is quoted because INDEX is an SQL keyword. The returned count is 0 when no segment
     * has this taskId and index.
     */
    @Query("UPDATE download_segments SET status = :status, updateTime = :updateTime WHERE taskId = :taskId AND `index` = :index")
    suspend fun updateStatus(taskId: String, index: Int, status: Int, updateTime: Long): Int

    @Query("UPDATE download_segments SET downloadedBytes = :downloadedBytes, updateTime = :updateTime WHERE taskId = :taskId AND `index` = :index")
    suspend fun updateDownloadedBytes(taskId: String, index: Int, downloadedBytes: Long, updateTime: Long): Int

    /**
     * Room re-runs the query and emits a new list whenever download_segments changes, including
     * writes that belong to other tasks.
     */
    @Query("SELECT * FROM download_segments WHERE taskId = :taskId ORDER BY `index`")
    fun observeSegments(taskId: String): Flow<List<DownloadSegmentEntity>>

    @Query("SELECT * FROM download_segments WHERE taskId = :taskId ORDER BY `index`")
    suspend fun getSegments(taskId: String): List<DownloadSegmentEntity>

    /**
     * For example, limit 3 with pending indexes 2, 5, 7 and 9 returns 2, 5 and 7.
     */
    @Query("SELECT * FROM download_segments WHERE taskId = :taskId AND status = 0 ORDER BY `index` LIMIT :limit")
    suspend fun getPendingSegments(taskId: String, limit: Int): List<DownloadSegmentEntity>

    @Query("SELECT * FROM download_segments WHERE taskId = :taskId AND status = 1")
    suspend fun getRunningSegments(taskId: String): List<DownloadSegmentEntity>

    @Query("SELECT * FROM download_segments WHERE taskId = :taskId AND `index` = :index")
    suspend fun getSegment(taskId: String, index: Int): DownloadSegmentEntity?

    @Query("SELECT COUNT(*) FROM download_segments WHERE taskId = :taskId")
    suspend fun countSegments(taskId: String): Int

    /**
     * Only rows with status 2 are counted; comparing the result with countSegments gives
     * segment-level progress.
     */
    @Query("SELECT COUNT(*) FROM download_segments WHERE taskId = :taskId AND status = 2")
    suspend fun countCompletedSegments(taskId: String): Int

    @Query("SELECT SUM(downloadedBytes) FROM download_segments WHERE taskId = :taskId")
    suspend fun sumDownloadedBytes(taskId: String): Long

    @Query("SELECT SUM(totalBytes) FROM download_segments WHERE taskId = :taskId")
    suspend fun sumTotalBytes(taskId: String): Long

    /**
     * Running segments go back to pending with their byte count set to 0, so getPendingSegments
     * hands them out again and they start from zero bytes.
     */
    @Query("UPDATE download_segments SET status = 0, downloadedBytes = 0, updateTime = :updateTime WHERE taskId = :taskId AND status = 1")
    suspend fun resetRunning(taskId: String, updateTime: Long): Int
}
