/*
 * Declares the Room data-access operations on table T_M3U8_DONE. It can read every row or the rows
 * matching one task id, and insert, update or delete a single DoneInfo.
 */
package app.m3u8.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import entity.DoneInfo;

import java.util.List;

@Dao
public interface DoneTaskDao {
    @Query("SELECT * FROM T_M3U8_DONE")
    List<DoneInfo> getAll();

    @Query("SELECT * FROM T_M3U8_DONE WHERE task_id=:taskId ")
    List<DoneInfo> findByTaskId(String taskId);

    @Update
    void update(DoneInfo doneInfo);

    @Insert
    void insert(DoneInfo doneInfo);

    @Delete
    void delete(DoneInfo doneInfo);
}
