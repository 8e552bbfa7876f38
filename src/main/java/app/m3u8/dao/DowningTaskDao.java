/*
 * Declares the Room data-access operations on table T_M3U8_DOWNING. It can list all rows or the
 * rows whose task_id equals a given value, and insert, update or delete a single DowningInfo.
 */
package app.m3u8.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import entity.DowningInfo;

import java.util.List;

@Dao
public interface DowningTaskDao {
    @Query("SELECT * FROM T_M3U8_DOWNING")
    List<DowningInfo> getAll();

    @Query("SELECT * FROM T_M3U8_DOWNING WHERE task_id=:taskId ")
    List<DowningInfo> findByTaskId(String taskId);

    @Insert
    void insert(DowningInfo downloadingInfo);

    @Update
    void update(DowningInfo downloadingInfo);

    @Delete
    void delete(DowningInfo downloadingInfo);
}
