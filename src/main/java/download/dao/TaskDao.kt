/*
 * Room access to download_tasks rows, addressed by their string id. It offers whole-row writes,
 * deletion by id or of every row, and one-shot or observed lists that put the newest createTime
 * first. The observed variants are Flows that Room re-queries whenever the table changes, split by
 * state into completed and active views. getQueuedTasks instead returns the oldest queued tasks
 * first.
 */
package download.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import download.entity.DownloadTaskEntity
import kotlinx.coroutines.flow.Flow

/**
 * Rows of download_tasks. Room generates the implementation; DownloadTaskDao beside it is the
 * pre-generated copy of the same queries.
 */
@Dao
interface TaskDao {

    /**
     * An existing id is replaced rather than rejected; the result is the rowid of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: DownloadTaskEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tasks: List<DownloadTaskEntity>)

    @Update
    suspend fun update(task: DownloadTaskEntity): Int

    @Delete
    suspend fun delete(task: DownloadTaskEntity): Int

    @Query("DELETE FROM download_tasks WHERE id = :taskId")
    suspend fun deleteById(taskId: String): Int

    @Query("DELETE FROM download_tasks")
    suspend fun deleteAll(): Int

    @Query("SELECT * FROM download_tasks ORDER BY createTime DESC")
    suspend fun getAll(): List<DownloadTaskEntity>

    @Query("SELECT * FROM download_tasks ORDER BY createTime DESC")
    fun observeAll(): Flow<List<DownloadTaskEntity>>

    /**
     * These rows are ordered by updateTime, so the most recently updated ones come first.
     */
    @Query("SELECT * FROM download_tasks WHERE state = 'completed' ORDER BY updateTime DESC")
    fun observeCompleted(): Flow<List<DownloadTaskEntity>>

    /**
     * Only these three states count as active; a task in any other state appears in neither this
     * list nor observeCompleted.
     */
    @Query("SELECT * FROM download_tasks WHERE state IN ('queued', 'preparing', 'downloading') ORDER BY createTime DESC")
    fun observeActive(): Flow<List<DownloadTaskEntity>>

    /**
     * The result is null when no task has this url; when several do, Room returns the first row
     * the query yields.
     */
    @Query("SELECT * FROM download_tasks WHERE url = :url")
    suspend fun findByUrl(url: String): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE id = :taskId")
    suspend fun findById(taskId: String): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE id = :taskId")
    fun observeById(taskId: String): Flow<DownloadTaskEntity?>

    /**
     * For example, limit 2 with queued tasks created at times 10, 20 and 30 returns the tasks from
     * 10 and 20.
     */
    @Query("SELECT * FROM download_tasks WHERE state = 'queued' ORDER BY createTime ASC LIMIT :limit")
    suspend fun getQueuedTasks(limit: Int): List<DownloadTaskEntity>
}
