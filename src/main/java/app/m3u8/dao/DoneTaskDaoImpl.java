/*
 * Implements DoneTaskDao over a Room database for table t_m3u8_done, whose rows map to DoneInfo
 * through five columns: id, task_id, task_data, task_name and task_poster. The constructor builds
 * an insert, a delete and an update adapter, each holding its SQL and a routine that fills the
 * placeholders from a DoneInfo. Each write method wraps its adapter call in its own transaction on
 * the shared database. The two reads take a pooled query, turn the cursor's rows into a new list,
 * and hand back the cursor and query in a finally block.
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

import entity.DoneInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DoneTaskDaoImpl implements DoneTaskDao {
      /**
       * Shared by all three adapters and both queries; every write begins and ends its transaction
       * on this instance.
       */
      public final RoomDatabase __db;

      public final EntityInsertionAdapter<DoneInfo> __insertionAdapterOfDoneInfo;

      public final EntityDeletionOrUpdateAdapter<DoneInfo> __deletionAdapterOfDoneInfo;

      public final EntityDeletionOrUpdateAdapter<DoneInfo> __updateAdapterOfDoneInfo;

      public DoneTaskDaoImpl(final RoomDatabase __db) {
            this.__db = __db;
            this.__insertionAdapterOfDoneInfo = new EntityInsertionAdapter<DoneInfo>(__db) {
                  @Override
                  public String createQuery() {
                        // nullif(?, 0) stores NULL when the bound id is 0, so SQLite assigns the
                        // id itself: a DoneInfo with id 0 gets a fresh id, while one with id 7 is
                        // stored as 7. Under OR ABORT, an id already present throws and undoes
                        // this statement.
                        return "INSERT OR ABORT INTO `t_m3u8_done` (`id`,`task_id`,`task_data`,`task_name`,`task_poster`) VALUES (nullif(?, 0),?,?,?,?)";
                  }

                  @Override
                  public void bind(final SupportSQLiteStatement statement, final DoneInfo entity) {
                        // Placeholder numbers follow the column list in the SQL, so id goes to 1
                        // and task_poster to 5; reordering the columns or these binds means
                        // changing both together.
                        statement.bindLong(1, entity.getId());
                        // Each string field is checked first and bound as SQL NULL when null, so
                        // bindString only ever receives a non-null value.
                        if (entity.getTaskId() == null) {
                              statement.bindNull(2);
                        } else {
                              statement.bindString(2, entity.getTaskId());
                        }
                        if (entity.getTaskData() == null) {
                              statement.bindNull(3);
                        } else {
                              statement.bindString(3, entity.getTaskData());
                        }
                        if (entity.getTaskName() == null) {
                              statement.bindNull(4);
                        } else {
                              statement.bindString(4, entity.getTaskName());
                        }
                        if (entity.getTaskPoster() == null) {
                              statement.bindNull(5);
                        } else {
                              statement.bindString(5, entity.getTaskPoster());
                        }
                  }
            };
            this.__deletionAdapterOfDoneInfo = new EntityDeletionOrUpdateAdapter<DoneInfo>(__db) {
                  @Override
                  public String createQuery() {
                        // Only the id is compared, so the passed DoneInfo's other fields play no
                        // part in which row goes; an id with no row deletes nothing and raises no
                        // error.
                        return "DELETE FROM `t_m3u8_done` WHERE `id` = ?";
                  }

                  @Override
                  public void bind(final SupportSQLiteStatement statement, final DoneInfo entity) {
                        statement.bindLong(1, entity.getId());
                  }
            };
            this.__updateAdapterOfDoneInfo = new EntityDeletionOrUpdateAdapter<DoneInfo>(__db) {
                  @Override
                  public String createQuery() {
                        // id is both set and matched, and gets the same value at placeholders 1
                        // and 6, so the key never changes. For id 5 the statement reads SET id =
                        // 5, ... WHERE id = 5; with no such row nothing is updated.
                        return "UPDATE OR ABORT `t_m3u8_done` SET `id` = ?,`task_id` = ?,`task_data` = ?,`task_name` = ?,`task_poster` = ? WHERE `id` = ?";
                  }

                  @Override
                  public void bind(final SupportSQLiteStatement statement, final DoneInfo entity) {
                        statement.bindLong(1, entity.getId());
                        if (entity.getTaskId() == null) {
                              statement.bindNull(2);
                        } else {
                              statement.bindString(2, entity.getTaskId());
                        }
                        if (entity.getTaskData() == null) {
                              statement.bindNull(3);
                        } else {
                              statement.bindString(3, entity.getTaskData());
                        }
                        if (entity.getTaskName() == null) {
                              statement.bindNull(4);
                        } else {
                              statement.bindString(4, entity.getTaskName());
                        }
                        if (entity.getTaskPoster() == null) {
                              statement.bindNull(5);
                        } else {
                              statement.bindString(5, entity.getTaskPoster());
                        }
                        statement.bindLong(6, entity.getId());
                  }
            };
      }

      public static List<Class<?>> getRequiredConverters() {
            // Every column is read and written as a plain int or String, so no type converters are
            // needed.
            return Collections.emptyList();
      }

      @Override
      public List<DoneInfo> findByTaskId(final String taskId) {
            // Takes a query object from Room's shared pool, sized for one argument; it goes back
            // to the pool in the finally block below.
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM T_M3U8_DONE WHERE task_id=? ", 1);
            int _argIndex = 1;
            // A null taskId binds SQL NULL, and task_id = NULL is never true in SQL, so such a
            // call returns an empty list even if rows hold a NULL task_id.
            if (taskId == null) {
                  _statement.bindNull(_argIndex);
            } else {
                  _statement.bindString(_argIndex, taskId);
            }
            // Room check that throws when this blocking read runs in a coroutine context inherited
            // from a suspending transaction.
            __db.assertNotSuspendingTransaction();
            // false asks Room not to copy the cursor into memory, and null passes no cancellation
            // signal, so rows are read straight from the open cursor.
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                  // Column positions are looked up by name once, before the loop, so the order in
                  // which SELECT * returns them does not matter; a missing column throws
                  // IllegalArgumentException here.
                  final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                  final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
                  final int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "task_data");
                  final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "task_name");
                  final int _cursorIndexOfTaskPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "task_poster");
                  // Pre-sized to the row count; with no matching rows the loop never runs and an
                  // empty list, not null, is returned.
                  final List<DoneInfo> _result = new ArrayList<DoneInfo>(_cursor.getCount());
                  while (_cursor.moveToNext()) {
                        final DoneInfo _item;
                        _item = new DoneInfo();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpTaskId;
                        // Text columns are tested for NULL first, so a value stored through
                        // bindNull comes back as a null field.
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                              _tmpTaskId = null;
                        } else {
                              _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        _item.setTaskId(_tmpTaskId);
                        final String _tmpTask_data;
                        if (_cursor.isNull(_cursorIndexOfTaskData)) {
                              _tmpTask_data = null;
                        } else {
                              _tmpTask_data = _cursor.getString(_cursorIndexOfTaskData);
                        }
                        _item.setTaskData(_tmpTask_data);
                        final String _tmpTask_name;
                        if (_cursor.isNull(_cursorIndexOfTaskName)) {
                              _tmpTask_name = null;
                        } else {
                              _tmpTask_name = _cursor.getString(_cursorIndexOfTaskName);
                        }
                        _item.setTaskName(_tmpTask_name);
                        final String _tmpTask_poster;
                        if (_cursor.isNull(_cursorIndexOfTaskPoster)) {
                              _tmpTask_poster = null;
                        } else {
                              _tmpTask_poster = _cursor.getString(_cursorIndexOfTaskPoster);
                        }
                        _item.setTaskPoster(_tmpTask_poster);
                        _result.add(_item);
                  }
                  return _result;
            } finally {
                  // Runs on success and on exceptions. The cursor is closed first, then the query
                  // is released to the pool, after which it must not be touched.
                  _cursor.close();
                  _statement.release();
            }
      }

      @Override
      public void update(final DoneInfo doneInfo) {
            // update, insert and delete all take this shape: the transaction is marked successful
            // only if the adapter call returns. If the call throws, endTransaction rolls the
            // change back and the exception reaches the caller.
            __db.assertNotSuspendingTransaction();
            __db.beginTransaction();
            try {
                  // handle runs the UPDATE once, and its count of changed rows is not passed back,
                  // so updating an id with no row is silent.
                  __updateAdapterOfDoneInfo.handle(doneInfo);
                  __db.setTransactionSuccessful();
            } finally {
                  __db.endTransaction();
            }
      }

      @Override
      public void insert(final DoneInfo doneInfo) {
            __db.assertNotSuspendingTransaction();
            __db.beginTransaction();
            try {
                  // The id SQLite assigns is not written back into doneInfo. An object inserted
                  // with id 0 still holds 0, so update or delete on it match no row until it is
                  // re-read, for example through findByTaskId.
                  __insertionAdapterOfDoneInfo.insert(doneInfo);
                  __db.setTransactionSuccessful();
            } finally {
                  __db.endTransaction();
            }
      }

      @Override
      public void delete(final DoneInfo doneInfo) {
            __db.assertNotSuspendingTransaction();
            __db.beginTransaction();
            try {
                  __deletionAdapterOfDoneInfo.handle(doneInfo);
                  __db.setTransactionSuccessful();
            } finally {
                  __db.endTransaction();
            }
      }

      @Override
      public List<DoneInfo> getAll() {
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM T_M3U8_DONE", 0);
            __db.assertNotSuspendingTransaction();
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                  final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                  final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
                  final int _cursorIndexOfTaskData = CursorUtil.getColumnIndexOrThrow(_cursor, "task_data");
                  final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "task_name");
                  final int _cursorIndexOfTaskPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "task_poster");
                  final List<DoneInfo> _result = new ArrayList<DoneInfo>(_cursor.getCount());
                  while (_cursor.moveToNext()) {
                        final DoneInfo _item;
                        _item = new DoneInfo();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpTaskId;
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                              _tmpTaskId = null;
                        } else {
                              _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        _item.setTaskId(_tmpTaskId);
                        final String _tmpTask_data;
                        if (_cursor.isNull(_cursorIndexOfTaskData)) {
                              _tmpTask_data = null;
                        } else {
                              _tmpTask_data = _cursor.getString(_cursorIndexOfTaskData);
                        }
                        _item.setTaskData(_tmpTask_data);
                        final String _tmpTask_name;
                        if (_cursor.isNull(_cursorIndexOfTaskName)) {
                              _tmpTask_name = null;
                        } else {
                              _tmpTask_name = _cursor.getString(_cursorIndexOfTaskName);
                        }
                        _item.setTaskName(_tmpTask_name);
                        final String _tmpTask_poster;
                        if (_cursor.isNull(_cursorIndexOfTaskPoster)) {
                              _tmpTask_poster = null;
                        } else {
                              _tmpTask_poster = _cursor.getString(_cursorIndexOfTaskPoster);
                        }
                        _item.setTaskPoster(_tmpTask_poster);
                        _result.add(_item);
                  }
                  return _result;
            } finally {
                  _cursor.close();
                  // Returns the query object to the pool only after the cursor is closed.
                  _statement.release();
            }
      }
}
