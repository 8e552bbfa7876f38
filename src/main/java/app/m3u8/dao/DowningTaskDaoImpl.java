/*
 * Implements DowningTaskDao over a Room database for table t_m3u8_downing, mapping each row to a
 * DowningInfo through seven columns: four text fields, task_state and task_size, and id, which
 * comes last in every column list. Three adapters built in the constructor hold the insert, delete
 * and update SQL with their bind routines. Each write method runs its adapter in a transaction of
 * its own. Both reads fill a new list from a pooled query's cursor and return the cursor and query
 * in a finally block.
 */
package app.m3u8.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.DowningInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DowningTaskDaoImpl implements DowningTaskDao {
      /**
       * The single database instance that every adapter and query here is bound to.
       */
      public final RoomDatabase __db;

      /**
       * Constructed once, then reused for every insert; its bind order follows the column list in
       * its SQL.
       */
      public final EntityInsertionAdapter<DowningInfo> __insertionAdapterOfDowningInfo;

      public final EntityDeletionOrUpdateAdapter<DowningInfo> __deletionAdapterOfDowningInfo;

      public final EntityDeletionOrUpdateAdapter<DowningInfo> __updateAdapterOfDowningInfo;

      public DowningTaskDaoImpl(final RoomDatabase __db) {
            this.__db = __db;
            this.__insertionAdapterOfDowningInfo = new EntityInsertionAdapter<DowningInfo>(__db) {
                  @Override
                  public String createQuery() {
                        // id is the seventh column, so its value goes to placeholder 7. nullif(?,
                        // 0) stores NULL for an id of 0, letting SQLite choose the id, while a
                        // non-zero id such as 12 is kept, and an existing 12 makes OR ABORT throw.
                        return "INSERT OR ABORT INTO `t_m3u8_downing` (`task_id`,`task_name`,`task_poster`,`task_state`,`task_size`,`task_data`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
                  }

                  @Override
                  public void bind(final SupportSQLiteStatement statement, final DowningInfo entity) {
                        if (entity.getTaskId() == null) {
                              statement.bindNull(1);
                        } else {
                              statement.bindString(1, entity.getTaskId());
                        }
                        if (entity.getTaskName() == null) {
                              statement.bindNull(2);
                        } else {
                              statement.bindString(2, entity.getTaskName());
                        }
                        if (entity.getTaskPoster() == null) {
                              statement.bindNull(3);
                        } else {
                              statement.bindString(3, entity.getTaskPoster());
                        }
                        // task_state and task_size are bound without a null check, widened to long
                        // by bindLong.
                        statement.bindLong(4, entity.getTaskState());
                        statement.bindLong(5, entity.getTaskSize());
                        if (entity.getTaskData() == null) {
                              statement.bindNull(6);
                        } else {
                              statement.bindString(6, entity.getTaskData());
                        }
                        // Last placeholder, matching the trailing id in the column list.
                        statement.bindLong(7, entity.getId());
                  }
            };
            this.__deletionAdapterOfDowningInfo = new EntityDeletionOrUpdateAdapter<DowningInfo>(__db) {
                  @Override
                  public String createQuery() {
                        // Matches on id alone, so the other DowningInfo fields play no part in
                        // which row is removed.
                        return "DELETE FROM `t_m3u8_downing` WHERE `id` = ?";
                  }

                  @Override
                  public void bind(final SupportSQLiteStatement statement, final DowningInfo entity) {
                        statement.bindLong(1, entity.getId());
                  }
            };
            this.__updateAdapterOfDowningInfo = new EntityDeletionOrUpdateAdapter<DowningInfo>(__db) {
                  @Override
                  public String createQuery() {
                        // The SET list mirrors the insert's column order and ends with id,
                        // followed by one more placeholder for the WHERE clause, eight in all.
                        return "UPDATE OR ABORT `t_m3u8_downing` SET `task_id` = ?,`task_name` = ?,`task_poster` = ?,`task_state` = ?,`task_size` = ?,`task_data` = ?,`id` = ? WHERE `id` = ?";
                  }

                  @Override
                  public void bind(final SupportSQLiteStatement statement, final DowningInfo entity) {
                        if (entity.getTaskId() == null) {
                              statement.bindNull(1);
                        } else {
                              statement.bindString(1, entity.getTaskId());
                        }
                        if (entity.getTaskName() == null) {
                              statement.bindNull(2);
                        } else {
                              statement.bindString(2, entity.getTaskName());
                        }
                        if (entity.getTaskPoster() == null) {
                              statement.bindNull(3);
                        } else {
                              statement.bindString(3, entity.getTaskPoster());
                        }
                        statement.bindLong(4, entity.getTaskState());
                        statement.bindLong(5, entity.getTaskSize());
                        if (entity.getTaskData() == null) {
                              statement.bindNull(6);
                        } else {
                              statement.bindString(6, entity.getTaskData());
                        }
                        // Placeholders 7 and 8 both take the entity's id, so for id 3 the row with
                        // id 3 is rewritten and keeps id 3; an update never moves the key.
                        statement.bindLong(7, entity.getId());
                        statement.bindLong(8, entity.getId());
                  }
            };
      }

      public static List<Class<?>> getRequiredConverters() {
            // Nothing to convert: every column is a String or an int.
            return Collections.emptyList();
      }

      @Override
      public List<DowningInfo> findByTaskId(final String taskId) {
            // Acquires a pooled query with room for one argument, bound at index 1 below.
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM T_M3U8_DOWNING WHERE task_id=? ", 1);
            int _argIndex = 1;
            // With a null taskId the WHERE clause compares against NULL, which SQL never treats as
            // equal, so the list comes back empty.
            if (taskId == null) {
                  _statement.bindNull(_argIndex);
            } else {
                  _statement.bindString(_argIndex, taskId);
            }
            // Blocking reads are rejected when the calling coroutine context comes from a
            // suspending Room transaction.
            __db.assertNotSuspendingTransaction();
            // The cursor is used in place, not copied, and cannot be cancelled because no signal
            // is given.
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                  // Indexes are resolved by column name, so SELECT * may return the seven columns
                  // in any order; a renamed or dropped column fails here with
                  // IllegalArgumentException.
                  final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
                  final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "task_name");
                  final int _cursorIndexOfTaskPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "task_poster");
                  final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "task_state");
                  final int _cursorIndexOfTaskSize = CursorUtil.getColumnIndexOrThrow(_cursor, "task_size");
                  final int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "task_data");
                  final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                  // Capacity is taken from the cursor's row count; zero rows give an empty list.
                  final List<DowningInfo> _result = new ArrayList<DowningInfo>(_cursor.getCount());
                  while (_cursor.moveToNext()) {
                        final DowningInfo _item;
                        _item = new DowningInfo();
                        final String _tmpTaskId;
                        // Text columns go through isNull, so a NULL written by the insert adapter
                        // comes back as a null field.
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                              _tmpTaskId = null;
                        } else {
                              _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        _item.setTaskId(_tmpTaskId);
                        final String _tmpTaskName;
                        if (_cursor.isNull(_cursorIndexOfTaskName)) {
                              _tmpTaskName = null;
                        } else {
                              _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
                        }
                        _item.setTaskName(_tmpTaskName);
                        final String _tmpTaskPoster;
                        if (_cursor.isNull(_cursorIndexOfTaskPoster)) {
                              _tmpTaskPoster = null;
                        } else {
                              _tmpTaskPoster = _cursor.getString(_cursorIndexOfTaskPoster);
                        }
                        _item.setTaskPoster(_tmpTaskPoster);
                        final int _tmpState;
                        // The two numeric columns are read with getInt and have no NULL check.
                        _tmpState = _cursor.getInt(_cursorIndexOfTaskState);
                        _item.setTaskState(_tmpState);
                        final int _tmpSize;
                        _tmpSize = _cursor.getInt(_cursorIndexOfTaskSize);
                        _item.setTaskSize(_tmpSize);
                        final String _tmpTask_data;
                        if (_cursor.isNull(_cursorIndexOfTaskData)) {
                              _tmpTask_data = null;
                        } else {
                              _tmpTask_data = _cursor.getString(_cursorIndexOfTaskData);
                        }
                        _item.setTaskData(_tmpTask_data);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        // Each row yields a new DowningInfo, appended in cursor order.
                        _result.add(_item);
                  }
                  return _result;
            } finally {
                  // Always runs. The cursor is closed before the query is released, because
                  // release hands the query object back to the shared pool.
                  _cursor.close();
                  _statement.release();
            }
      }

      @Override
      public void delete(final DowningInfo downloadingInfo) {
            // The delete runs in its own transaction and is committed only when handle returns. A
            // thrown exception skips setTransactionSuccessful, so endTransaction undoes the delete
            // and the exception propagates.
            __db.assertNotSuspendingTransaction();
            __db.beginTransaction();
            try {
                  // The count of deleted rows is not returned; an id with no row is silently
                  // ignored.
                  __deletionAdapterOfDowningInfo.handle(downloadingInfo);
                  __db.setTransactionSuccessful();
            } finally {
                  __db.endTransaction();
            }
      }

      @Override
      public void update(final DowningInfo downloadingInfo) {
            __db.assertNotSuspendingTransaction();
            __db.beginTransaction();
            try {
                  // A failing UPDATE OR ABORT, such as a constraint clash, throws before the
                  // success mark, so the change is rolled back.
                  __updateAdapterOfDowningInfo.handle(downloadingInfo);
                  __db.setTransactionSuccessful();
            } finally {
                  __db.endTransaction();
            }
      }

      @Override
      public void insert(final DowningInfo downloadingInfo) {
            __db.assertNotSuspendingTransaction();
            __db.beginTransaction();
            try {
                  // insert does not report the new id, so a DowningInfo inserted with id 0 keeps
                  // id 0 in memory. Since update and delete key on id, the object must be re-read,
                  // for instance with findByTaskId, before they can reach the stored row.
                  __insertionAdapterOfDowningInfo.insert(downloadingInfo);
                  __db.setTransactionSuccessful();
            } finally {
                  __db.endTransaction();
            }
      }

      @Override
      public List<DowningInfo> getAll() {
            // No arguments to bind; the whole table is read.
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM T_M3U8_DOWNING", 0);
            __db.assertNotSuspendingTransaction();
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                  final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
                  final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "task_name");
                  final int _cursorIndexOfTaskPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "task_poster");
                  final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "task_state");
                  final int _cursorIndexOfTaskSize = CursorUtil.getColumnIndexOrThrow(_cursor, "task_size");
                  final int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "task_data");
                  final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                  // Same row mapping as findByTaskId; an empty table gives an empty list.
                  final List<DowningInfo> _result = new ArrayList<DowningInfo>(_cursor.getCount());
                  while (_cursor.moveToNext()) {
                        final DowningInfo _item;
                        _item = new DowningInfo();
                        final String _tmpTaskId;
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                              _tmpTaskId = null;
                        } else {
                              _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        _item.setTaskId(_tmpTaskId);
                        final String _tmpTaskName;
                        if (_cursor.isNull(_cursorIndexOfTaskName)) {
                              _tmpTaskName = null;
                        } else {
                              _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
                        }
                        _item.setTaskName(_tmpTaskName);
                        final String _tmpTaskPoster;
                        if (_cursor.isNull(_cursorIndexOfTaskPoster)) {
                              _tmpTaskPoster = null;
                        } else {
                              _tmpTaskPoster = _cursor.getString(_cursorIndexOfTaskPoster);
                        }
                        _item.setTaskPoster(_tmpTaskPoster);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfTaskState);
                        _item.setTaskState(_tmpState);
                        final int _tmpSize;
                        _tmpSize = _cursor.getInt(_cursorIndexOfTaskSize);
                        _item.setTaskSize(_tmpSize);
                        final String _tmpTask_data;
                        if (_cursor.isNull(_cursorIndexOfTaskData)) {
                              _tmpTask_data = null;
                        } else {
                              _tmpTask_data = _cursor.getString(_cursorIndexOfTaskData);
                        }
                        _item.setTaskData(_tmpTask_data);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                  }
                  return _result;
            } finally {
                  // Closes the cursor and returns the query to the pool whether the loop finished
                  // or threw.
                  _cursor.close();
                  _statement.release();
            }
      }
}
