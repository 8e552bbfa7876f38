/*
 * Stores, changes and reads download tasks as rows of the download_tasks table through Room. The
 * constructor builds insert, update and delete adapters plus shared statements for delete by id
 * and delete all. Each write runs one of them in its own begin, mark-successful, end transaction
 * inside CoroutinesRoom.execute. One-shot reads bind their arguments, walk a cursor and release
 * their query in finally. The observe methods give the same mapping to CoroutinesRoom.createFlow,
 * which re-runs it when download_tasks changes and frees the query in finalize. All readers use
 * one 22-argument constructor, so SQL column lists, bind slots and constructor order must change
 * together.
 */
package download.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import download.entity.DownloadTaskEntity;
import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * Reads and writes DownloadTaskEntity rows in the download_tasks table. All SQL lives in this
 * class. Methods that take a Continuation return Object. The observe methods return the flow Flow type and
 * pass the table name to CoroutinesRoom.createFlow with the query.
 */
public final class DownloadTaskDao implements TaskDao {
  /**
   * Every adapter, shared statement and query in this class runs against this database. Each write
   * method also uses it directly to begin, mark and end its own transaction, so all writes here
   * share its transaction handling.
   */
  public final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and its bind logic for one entity. insert uses it for a
   * single row and insertAll for a whole list, so both paths write rows with identical column
   * handling.
   */
  public final EntityInsertionAdapter<DownloadTaskEntity> __insertionAdapterOfDownloadTaskEntity;

  /**
   * Deletes by the entity's id alone. Every other field of the passed entity is ignored, so an
   * outdated copy of a task still removes the row that currently carries its id.
   */
  public final EntityDeletionOrUpdateAdapter<DownloadTaskEntity> __deletionAdapterOfDownloadTaskEntity;

  /**
   * Rewrites all 22 columns of the row whose id matches the entity. Only update uses it. Fields
   * the caller did not mean to change are overwritten with whatever the passed entity holds, so
   * callers should pass a fully loaded entity.
   */
  public final EntityDeletionOrUpdateAdapter<DownloadTaskEntity> __updateAdapterOfDownloadTaskEntity;

  /**
   * Reusable compiled DELETE keyed on a bare id string, used only by deleteById. Each use takes it
   * with acquire and returns it with release, so the same compiled statement serves successive
   * calls.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Reusable compiled DELETE with no WHERE clause and no arguments, used only by deleteAll. It is
   * acquired and released around each call like the statement above.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds every adapter and shared statement against the same database, so the write methods need
   * no setup of their own. The SQL text of each lives in its createQuery override and the slot
   * filling in its bind override.
   */
  public DownloadTaskDao(final RoomDatabase __db) {
    this.__db = __db;
    // Pairs the INSERT SQL with the bind step that fills its 22 placeholders from one entity. The
    // same pair serves both insert and insertAll.
    this.__insertionAdapterOfDownloadTaskEntity = new EntityInsertionAdapter<DownloadTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a new row that clashes with an existing row on a unique or
        // primary key constraint makes SQLite delete the old row and insert this one. Inserting
        // the same task again therefore overwrites it instead of failing. The column order here
        // fixes placeholder numbers 1 to 22, which bind below relies on.
        return "INSERT OR REPLACE INTO `download_tasks` (`id`,`url`,`title`,`groupTitle`,`posterUrl`,`requestHeaders`,`resolverVodId`,`resolverSourceIndex`,`resolverUrlIndex`,`resolverVodJson`,`resolverPlayFromJson`,`resolverPlaySessionId`,`state`,`totalBytes`,`downloadedBytes`,`speed`,`createTime`,`updateTime`,`filePath`,`isM3U8`,`totalSegments`,`completedSegments`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DownloadTaskEntity entity) {
        // Placeholder numbers follow the column list in createQuery(). Adding, removing or reordering a
        // column means renumbering every bind below and the copy in the update adapter. Each
        // nullable field takes one call when null and another when it has a value.
        if (entity.getId() == null) {
          // Binding NULL rather than leaving the slot alone matters because the compiled statement
          // is reused from call to call. Each call writes all 22 slots, so no value left over from
          // the previous entity can slip into this row.
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getGroupTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getGroupTitle());
        }
        if (entity.getPosterUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPosterUrl());
        }
        if (entity.getRequestHeaders() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRequestHeaders());
        }
        if (entity.getResolverVodIdValue() == null) {
          statement.bindNull(7);
        } else {
          // This nullable integer goes in through bindLong. Every reader in this class takes it
          // back with getInt into an Integer, so a stored value comes back unchanged only within
          // the int range.
          statement.bindLong(7, entity.getResolverVodIdValue());
        }
        if (entity.getResolverSourceIndex() == null) {
          statement.bindNull(8);
        } else {
          // Source and URL indexes follow the same nullable pattern. A null stays SQL NULL, and
          // the readers map that NULL back to a null Integer rather than to 0, so "unset" and
          // "index zero" stay distinct.
          statement.bindLong(8, entity.getResolverSourceIndex());
        }
        if (entity.getResolverUrlIndex() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getResolverUrlIndex());
        }
        if (entity.getResolverVodJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getResolverVodJson());
        }
        if (entity.getResolverPlayFromJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getResolverPlayFromJson());
        }
        if (entity.getResolverPlaySessionId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getResolverPlaySessionId());
        }
        if (entity.getState() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getState());
        }
        // From here through slot 18 the values go in without a null branch. The byte counts, speed
        // and both times therefore land in the row as whatever numbers the entity holds at the
        // moment of the call.
        statement.bindLong(14, entity.getTotalBytes());
        statement.bindLong(15, entity.getDownloadedBytes());
        statement.bindLong(16, entity.getSpeed());
        // createTime is the sort key for getAll, observeAll, observeActive and getQueuedTasks. The
        // value bound here decides where the task appears in each of those lists: newest first in
        // the first three, oldest first in the queue.
        statement.bindLong(17, entity.getCreateTimeValue());
        // updateTime is the sort key only for observeCompleted, which lists finished tasks with
        // the most recently updated first.
        statement.bindLong(18, entity.getUpdateTime());
        if (entity.getFilePath() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFilePath());
        }
        // SQLite has no separate boolean storage class, so the flag is stored as the integer 1 for
        // true and 0 for false. Every reader turns any nonzero integer back into true.
        final int _tmp = entity.isM3U8() ? 1 : 0;
        statement.bindLong(20, _tmp);
        // The two segment counts fill slots 21 and 22, the end of the list. A 23rd column would
        // need a new placeholder in createQuery, a bind here, the same in the update adapter and a
        // new argument in every reader's constructor call.
        statement.bindLong(21, entity.getTotalSegments());
        statement.bindLong(22, entity.getCompletedSegmentsValue());
      }
    };
    // DELETE keyed only on id. handle binds that one value, runs the statement and passes the
    // number of removed rows back to delete.
    this.__deletionAdapterOfDownloadTaskEntity = new EntityDeletionOrUpdateAdapter<DownloadTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // Matching uses `=`, so an entity whose id is null matches no row: in SQL, NULL = NULL is
        // not true. delete then reports 0 without throwing.
        return "DELETE FROM `download_tasks` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DownloadTaskEntity entity) {
        // This statement has a single placeholder, so this id bind is the whole binding step; no
        // other field of the entity is read.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    // Binds the same 22 values as the insert adapter plus a 23rd for the WHERE clause. Editing the
    // column list means updating both adapters and keeping the extra id slot last.
    this.__updateAdapterOfDownloadTaskEntity = new EntityDeletionOrUpdateAdapter<DownloadTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint failure stop this statement, undo its own change and
        // throw. That throw skips setTransactionSuccessful in update. A missing row is not an
        // error: nothing matches the WHERE clause and handle reports 0.
        return "UPDATE OR ABORT `download_tasks` SET `id` = ?,`url` = ?,`title` = ?,`groupTitle` = ?,`posterUrl` = ?,`requestHeaders` = ?,`resolverVodId` = ?,`resolverSourceIndex` = ?,`resolverUrlIndex` = ?,`resolverVodJson` = ?,`resolverPlayFromJson` = ?,`resolverPlaySessionId` = ?,`state` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`speed` = ?,`createTime` = ?,`updateTime` = ?,`filePath` = ?,`isM3U8` = ?,`totalSegments` = ?,`completedSegments` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DownloadTaskEntity entity) {
        // Slot 1 sets id to the entity's own id. Slot 23 matches on the same value, so a row's key
        // does not change through this path; renaming a task's id cannot be done with update.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getGroupTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getGroupTitle());
        }
        if (entity.getPosterUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPosterUrl());
        }
        if (entity.getRequestHeaders() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRequestHeaders());
        }
        if (entity.getResolverVodIdValue() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getResolverVodIdValue());
        }
        if (entity.getResolverSourceIndex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getResolverSourceIndex());
        }
        if (entity.getResolverUrlIndex() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getResolverUrlIndex());
        }
        if (entity.getResolverVodJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getResolverVodJson());
        }
        if (entity.getResolverPlayFromJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getResolverPlayFromJson());
        }
        if (entity.getResolverPlaySessionId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getResolverPlaySessionId());
        }
        if (entity.getState() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getState());
        }
        // As in the insert adapter, the numeric columns are bound with no null branch. The stored
        // values are exactly the entity's current numbers, including a speed or byte count the
        // caller did not intend to change.
        statement.bindLong(14, entity.getTotalBytes());
        statement.bindLong(15, entity.getDownloadedBytes());
        statement.bindLong(16, entity.getSpeed());
        statement.bindLong(17, entity.getCreateTimeValue());
        statement.bindLong(18, entity.getUpdateTime());
        if (entity.getFilePath() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFilePath());
        }
        // Same 1 and 0 mapping as inserts, so a row reads back the same isM3U8 whether it was last
        // written by insert or by update.
        final int _tmp = entity.isM3U8() ? 1 : 0;
        statement.bindLong(20, _tmp);
        statement.bindLong(21, entity.getTotalSegments());
        statement.bindLong(22, entity.getCompletedSegmentsValue());
        // Slot 23 feeds the WHERE clause. A null id here yields `id = NULL`, which matches no row,
        // so updating an entity without an id changes nothing and returns 0.
        if (entity.getId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getId());
        }
      }
    };
    // Unlike the deletion adapter, this needs only the id string, so a caller can remove a row
    // without first loading its entity.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM download_tasks WHERE id = ?";
      }
    };
    // No WHERE clause, so a single execution clears the whole table. The Flows returned by the
    // observe methods re-query afterwards and see empty results.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM download_tasks";
      }
    };
  }

  /**
   * Empty because every column maps straight to a String, an integer or a boolean field. No
   * TypeConverter classes have to be registered for this class to work.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Writes one task and returns the rowid SQLite gives the written row. That number is separate
   * from the task's string id, so callers needing the id should keep using the entity's own field.
   */
  @Override
  public Object insert(final DownloadTaskEntity task,
      final Continuation<? super Long> $completion) {
    // The true argument tells CoroutinesRoom.execute that this callable runs a transaction. The
    // suspending caller resumes with the Long once the commit has finished or the exception has
    // propagated.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // setTransactionSuccessful runs only after the write returned without throwing. endTransaction runs in the finally block on
        // every path, including when the write throws and setTransactionSuccessful is skipped.
        __db.beginTransaction();
        try {
          // With OR REPLACE, a clash on a unique or primary key does not throw here. The old row
          // is removed and the returned id belongs to the row just written.
          final long _result = __insertionAdapterOfDownloadTaskEntity.insertAndReturnId(task);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * The result type is Unit, so a caller learns of a failed batch only through the exception. No
   * count or per-row id comes back.
   */
  @Override
  public Object insertAll(final List<DownloadTaskEntity> tasks,
      final Continuation<? super Unit> $completion) {
    // The list goes to the adapter inside a single transaction opened below. An empty list still
    // begins and commits a transaction that writes nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // One beginTransaction/setTransactionSuccessful/endTransaction span covers the whole list. If any element throws, setTransactionSuccessful is skipped for the
          // entire batch, not just the failing element.
          __insertionAdapterOfDownloadTaskEntity.insert(tasks);
          __db.setTransactionSuccessful();
          // The caller gets Unit.INSTANCE rather than any per-row result from insert.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Returns how many rows the UPDATE changed. The count is 0 when no row has the entity's id, and
   * otherwise the number of rows with that id, which callers can test to detect a missing task.
   */
  @Override
  public Object update(final DownloadTaskEntity task, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          // _total starts at 0, so the returned value is exactly what handle reports for this one
          // entity.
          _total +=__updateAdapterOfDownloadTaskEntity.handle(task);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes the row or rows whose id equals the entity's id and returns the count. It is 0 when
   * the row was already gone, so deleting the same entity twice gives 0 the second time instead of
   * failing.
   */
  @Override
  public Object delete(final DownloadTaskEntity task, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          // Same pattern as update: the returned value is exactly what handle reports for this entity.
          _total +=__deletionAdapterOfDownloadTaskEntity.handle(task);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Same effect as delete but keyed by a bare id string. The Integer is the row count from
   * executeUpdateDelete: 0 for an unknown id and for a null id.
   */
  @Override
  public Object deleteById(final String taskId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The statement is taken before beginTransaction() and handed back through release in the finally block, after
        // endTransaction(). It therefore returns even when executeUpdateDelete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        // A null taskId is bound as NULL. Because `id = NULL` is not true for any row, such a call
        // deletes nothing.
        if (taskId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, taskId);
        }
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of changed rows as an int, boxed here to fit
          // Callable<Integer>.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties download_tasks and returns the number of rows removed. Flows from observeAll,
   * observeCompleted and observeActive then emit empty lists, and observeById emits null.
   */
  @Override
  public Object deleteAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // There is no WHERE clause, so every row in download_tasks is affected. The statement is
        // handed back through release after endTransaction(), as in deleteById.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        // The statement was acquired before the transaction began, so release in finally runs
        // after endTransaction whether the delete committed or threw.
        __db.beginTransaction();
        try {
          // An already empty table gives a result of 0, not an error.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * One-shot snapshot of every task, newest createTime first. Unlike observeAll it reads once and
   * does not follow later changes, so the list it returns can go stale.
   */
  @Override
  public Object getAll(final Continuation<? super List<DownloadTaskEntity>> $completion) {
    // The select names every column with an alias in a fixed order. That is what lets the loop
    // below use hard-coded positions 0 to 21 instead of looking each column up by name.
    final String _sql = "SELECT `download_tasks`.`id` AS `id`, `download_tasks`.`url` AS `url`, `download_tasks`.`title` AS `title`, `download_tasks`.`groupTitle` AS `groupTitle`, `download_tasks`.`posterUrl` AS `posterUrl`, `download_tasks`.`requestHeaders` AS `requestHeaders`, `download_tasks`.`resolverVodId` AS `resolverVodId`, `download_tasks`.`resolverSourceIndex` AS `resolverSourceIndex`, `download_tasks`.`resolverUrlIndex` AS `resolverUrlIndex`, `download_tasks`.`resolverVodJson` AS `resolverVodJson`, `download_tasks`.`resolverPlayFromJson` AS `resolverPlayFromJson`, `download_tasks`.`resolverPlaySessionId` AS `resolverPlaySessionId`, `download_tasks`.`state` AS `state`, `download_tasks`.`totalBytes` AS `totalBytes`, `download_tasks`.`downloadedBytes` AS `downloadedBytes`, `download_tasks`.`speed` AS `speed`, `download_tasks`.`createTime` AS `createTime`, `download_tasks`.`updateTime` AS `updateTime`, `download_tasks`.`filePath` AS `filePath`, `download_tasks`.`isM3U8` AS `isM3U8`, `download_tasks`.`totalSegments` AS `totalSegments`, `download_tasks`.`completedSegments` AS `completedSegments` FROM download_tasks ORDER BY createTime DESC";
    // Zero bind arguments. The acquired query object is given back by release in the finally block
    // once the rows are copied.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal goes to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled while the read is pending.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read rather than a transaction, so the query runs without a transaction
    // wrapper.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadTaskEntity>>() {
      @Override
      public List<DownloadTaskEntity> call() throws Exception {
        // The third argument false asks DBUtil.query for the cursor as returned, not a copy. The
        // fourth, null, passes no cancellation signal to the query itself.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Positions follow the alias order in _sql: id is 0 and completedSegments is 21.
          // Reordering the select without renumbering these would put values into the wrong fields
          // without any error being raised.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfUrl = 1;
          final int _cursorIndexOfTitle = 2;
          final int _cursorIndexOfGroupTitle = 3;
          final int _cursorIndexOfPosterUrl = 4;
          final int _cursorIndexOfRequestHeaders = 5;
          final int _cursorIndexOfResolverVodId = 6;
          final int _cursorIndexOfResolverSourceIndex = 7;
          final int _cursorIndexOfResolverUrlIndex = 8;
          final int _cursorIndexOfResolverVodJson = 9;
          final int _cursorIndexOfResolverPlayFromJson = 10;
          final int _cursorIndexOfResolverPlaySessionId = 11;
          final int _cursorIndexOfState = 12;
          final int _cursorIndexOfTotalBytes = 13;
          final int _cursorIndexOfDownloadedBytes = 14;
          final int _cursorIndexOfSpeed = 15;
          final int _cursorIndexOfCreateTime = 16;
          final int _cursorIndexOfUpdateTime = 17;
          final int _cursorIndexOfFilePath = 18;
          final int _cursorIndexOfIsM3U8 = 19;
          final int _cursorIndexOfTotalSegments = 20;
          final int _cursorIndexOfCompletedSegments = 21;
          // Presized with getCount so the list does not grow while rows are copied. An empty table
          // yields an empty list, never null.
          final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row once in the ORDER
          // BY createTime DESC order.
          while (_cursor.moveToNext()) {
            final DownloadTaskEntity _item;
            final String _tmpId;
            // Text columns are checked with isNull first, so a stored NULL becomes a Java null
            // instead of depending on what getString returns for NULL.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            // Nullable integer columns are read into Integer: NULL stays null, and any other
            // stored value is read with getInt.
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            // Byte counts, speed and both times are read with getLong and no isNull check. This
            // matches the writers in this class, which never bind NULL in these columns.
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            // isM3U8 comes back from its stored integer: 0 gives false, and 1, or any other
            // nonzero value, gives true.
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            // Arguments follow the constructor's order, which here matches the column order.
            // Swapping two fields of the same type in this call would still compile and quietly
            // mix those fields up.
            _item = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally frees both even when building a
          // row throws. After release the query object is not used again, which fits a read that
          // runs only once.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Same rows and order as getAll, but returned as a Flow that emits a fresh list each time
   * download_tasks is written. Collectors get the current contents on collection and again after
   * every change.
   */
  @Override
  public kotlinx.coroutines.flow.Flow<List<DownloadTaskEntity>> observeAll() {
    final String _sql = "SELECT `download_tasks`.`id` AS `id`, `download_tasks`.`url` AS `url`, `download_tasks`.`title` AS `title`, `download_tasks`.`groupTitle` AS `groupTitle`, `download_tasks`.`posterUrl` AS `posterUrl`, `download_tasks`.`requestHeaders` AS `requestHeaders`, `download_tasks`.`resolverVodId` AS `resolverVodId`, `download_tasks`.`resolverSourceIndex` AS `resolverSourceIndex`, `download_tasks`.`resolverUrlIndex` AS `resolverUrlIndex`, `download_tasks`.`resolverVodJson` AS `resolverVodJson`, `download_tasks`.`resolverPlayFromJson` AS `resolverPlayFromJson`, `download_tasks`.`resolverPlaySessionId` AS `resolverPlaySessionId`, `download_tasks`.`state` AS `state`, `download_tasks`.`totalBytes` AS `totalBytes`, `download_tasks`.`downloadedBytes` AS `downloadedBytes`, `download_tasks`.`speed` AS `speed`, `download_tasks`.`createTime` AS `createTime`, `download_tasks`.`updateTime` AS `updateTime`, `download_tasks`.`filePath` AS `filePath`, `download_tasks`.`isM3U8` AS `isM3U8`, `download_tasks`.`totalSegments` AS `totalSegments`, `download_tasks`.`completedSegments` AS `completedSegments` FROM download_tasks ORDER BY createTime DESC";
    // Acquired once per Flow, not once per emission. Each re-query reuses this statement, which is
    // why it is not released inside call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells createFlow which table's changes trigger a re-query. A query that
    // also read another table would need that table listed here to notice its changes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"download_tasks"}, new Callable<List<DownloadTaskEntity>>() {
      @Override
      public List<DownloadTaskEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same fixed positions as getAll. They stay valid because this select lists the same
          // aliases in the same order.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfUrl = 1;
          final int _cursorIndexOfTitle = 2;
          final int _cursorIndexOfGroupTitle = 3;
          final int _cursorIndexOfPosterUrl = 4;
          final int _cursorIndexOfRequestHeaders = 5;
          final int _cursorIndexOfResolverVodId = 6;
          final int _cursorIndexOfResolverSourceIndex = 7;
          final int _cursorIndexOfResolverUrlIndex = 8;
          final int _cursorIndexOfResolverVodJson = 9;
          final int _cursorIndexOfResolverPlayFromJson = 10;
          final int _cursorIndexOfResolverPlaySessionId = 11;
          final int _cursorIndexOfState = 12;
          final int _cursorIndexOfTotalBytes = 13;
          final int _cursorIndexOfDownloadedBytes = 14;
          final int _cursorIndexOfSpeed = 15;
          final int _cursorIndexOfCreateTime = 16;
          final int _cursorIndexOfUpdateTime = 17;
          final int _cursorIndexOfFilePath = 18;
          final int _cursorIndexOfIsM3U8 = 19;
          final int _cursorIndexOfTotalSegments = 20;
          final int _cursorIndexOfCompletedSegments = 21;
          // Each emission builds a new list, so a list a collector already received is not changed
          // by later emissions.
          final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadTaskEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            // Same constructor call as in getAll. A field added to the entity must be added here
            // and in every other reader.
            _item = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query has to outlive this call because the Flow
          // runs call again after every change to download_tasks.
          _cursor.close();
        }
      }

      // finalize releases the query when the callable is garbage-collected. This ties the
      // statement's lifetime to the Flow rather than to a single emission.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the tasks whose state is exactly 'completed', most recently updated first. Rows with a
   * NULL state or any other spelling are left out.
   */
  @Override
  public kotlinx.coroutines.flow.Flow<List<DownloadTaskEntity>> observeCompleted() {
    // Sorted by updateTime, not createTime. Example: task A created at 10 and updated at 50, and
    // task B created at 20 and updated at 30, list as A then B even though B is newer by creation.
    final String _sql = "SELECT `download_tasks`.`id` AS `id`, `download_tasks`.`url` AS `url`, `download_tasks`.`title` AS `title`, `download_tasks`.`groupTitle` AS `groupTitle`, `download_tasks`.`posterUrl` AS `posterUrl`, `download_tasks`.`requestHeaders` AS `requestHeaders`, `download_tasks`.`resolverVodId` AS `resolverVodId`, `download_tasks`.`resolverSourceIndex` AS `resolverSourceIndex`, `download_tasks`.`resolverUrlIndex` AS `resolverUrlIndex`, `download_tasks`.`resolverVodJson` AS `resolverVodJson`, `download_tasks`.`resolverPlayFromJson` AS `resolverPlayFromJson`, `download_tasks`.`resolverPlaySessionId` AS `resolverPlaySessionId`, `download_tasks`.`state` AS `state`, `download_tasks`.`totalBytes` AS `totalBytes`, `download_tasks`.`downloadedBytes` AS `downloadedBytes`, `download_tasks`.`speed` AS `speed`, `download_tasks`.`createTime` AS `createTime`, `download_tasks`.`updateTime` AS `updateTime`, `download_tasks`.`filePath` AS `filePath`, `download_tasks`.`isM3U8` AS `isM3U8`, `download_tasks`.`totalSegments` AS `totalSegments`, `download_tasks`.`completedSegments` AS `completedSegments` FROM download_tasks WHERE state = 'completed' ORDER BY updateTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Any write to download_tasks triggers a re-query, even one that touches only active tasks, so
    // an unchanged completed list can be emitted again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"download_tasks"}, new Callable<List<DownloadTaskEntity>>() {
      @Override
      public List<DownloadTaskEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Positions match this select's aliases, the same as in getAll. Only the WHERE and ORDER
          // BY clauses differ between the two queries.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfUrl = 1;
          final int _cursorIndexOfTitle = 2;
          final int _cursorIndexOfGroupTitle = 3;
          final int _cursorIndexOfPosterUrl = 4;
          final int _cursorIndexOfRequestHeaders = 5;
          final int _cursorIndexOfResolverVodId = 6;
          final int _cursorIndexOfResolverSourceIndex = 7;
          final int _cursorIndexOfResolverUrlIndex = 8;
          final int _cursorIndexOfResolverVodJson = 9;
          final int _cursorIndexOfResolverPlayFromJson = 10;
          final int _cursorIndexOfResolverPlaySessionId = 11;
          final int _cursorIndexOfState = 12;
          final int _cursorIndexOfTotalBytes = 13;
          final int _cursorIndexOfDownloadedBytes = 14;
          final int _cursorIndexOfSpeed = 15;
          final int _cursorIndexOfCreateTime = 16;
          final int _cursorIndexOfUpdateTime = 17;
          final int _cursorIndexOfFilePath = 18;
          final int _cursorIndexOfIsM3U8 = 19;
          final int _cursorIndexOfTotalSegments = 20;
          final int _cursorIndexOfCompletedSegments = 21;
          final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadTaskEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            // Because of the WHERE clause, every row this query returns holds 'completed' here.
            // The column is still read so the entity matches what the other readers build.
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            _item = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each emission. The statement is kept for the next re-query
          // and freed in finalize below.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the tasks in any of three states, queued, preparing or downloading, newest created
   * first. A task leaves this list on the first emission after its state changes to anything else.
   */
  @Override
  public kotlinx.coroutines.flow.Flow<List<DownloadTaskEntity>> observeActive() {
    // IN matches exact strings only. A task appears here only while its state column holds one of
    // these three values, so a state written in different case or spelling drops it from the list.
    final String _sql = "SELECT `download_tasks`.`id` AS `id`, `download_tasks`.`url` AS `url`, `download_tasks`.`title` AS `title`, `download_tasks`.`groupTitle` AS `groupTitle`, `download_tasks`.`posterUrl` AS `posterUrl`, `download_tasks`.`requestHeaders` AS `requestHeaders`, `download_tasks`.`resolverVodId` AS `resolverVodId`, `download_tasks`.`resolverSourceIndex` AS `resolverSourceIndex`, `download_tasks`.`resolverUrlIndex` AS `resolverUrlIndex`, `download_tasks`.`resolverVodJson` AS `resolverVodJson`, `download_tasks`.`resolverPlayFromJson` AS `resolverPlayFromJson`, `download_tasks`.`resolverPlaySessionId` AS `resolverPlaySessionId`, `download_tasks`.`state` AS `state`, `download_tasks`.`totalBytes` AS `totalBytes`, `download_tasks`.`downloadedBytes` AS `downloadedBytes`, `download_tasks`.`speed` AS `speed`, `download_tasks`.`createTime` AS `createTime`, `download_tasks`.`updateTime` AS `updateTime`, `download_tasks`.`filePath` AS `filePath`, `download_tasks`.`isM3U8` AS `isM3U8`, `download_tasks`.`totalSegments` AS `totalSegments`, `download_tasks`.`completedSegments` AS `completedSegments` FROM download_tasks WHERE state IN ('queued', 'preparing', 'downloading') ORDER BY createTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"download_tasks"}, new Callable<List<DownloadTaskEntity>>() {
      @Override
      public List<DownloadTaskEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfUrl = 1;
          final int _cursorIndexOfTitle = 2;
          final int _cursorIndexOfGroupTitle = 3;
          final int _cursorIndexOfPosterUrl = 4;
          final int _cursorIndexOfRequestHeaders = 5;
          final int _cursorIndexOfResolverVodId = 6;
          final int _cursorIndexOfResolverSourceIndex = 7;
          final int _cursorIndexOfResolverUrlIndex = 8;
          final int _cursorIndexOfResolverVodJson = 9;
          final int _cursorIndexOfResolverPlayFromJson = 10;
          final int _cursorIndexOfResolverPlaySessionId = 11;
          final int _cursorIndexOfState = 12;
          final int _cursorIndexOfTotalBytes = 13;
          final int _cursorIndexOfDownloadedBytes = 14;
          final int _cursorIndexOfSpeed = 15;
          final int _cursorIndexOfCreateTime = 16;
          final int _cursorIndexOfUpdateTime = 17;
          final int _cursorIndexOfFilePath = 18;
          final int _cursorIndexOfIsM3U8 = 19;
          final int _cursorIndexOfTotalSegments = 20;
          final int _cursorIndexOfCompletedSegments = 21;
          final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>(_cursor.getCount());
          // Rows of all three states arrive mixed in one createTime order; nothing here groups
          // them by state.
          while (_cursor.moveToNext()) {
            final DownloadTaskEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            // state is the only field that tells the collector which of the three active kinds
            // each row is, since the list is ordered by createTime alone.
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            _item = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same release-on-finalize rule as the other Flows, so the statement lives as long as this
      // Flow's callable.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up a task by its URL and returns the first matching row, or null when no row has that
   * URL.
   */
  @Override
  public Object findByUrl(final String url, final Continuation<? super DownloadTaskEntity> $completion) {
    // No ORDER BY and no LIMIT. If several rows share a URL, the cursor may hold them all, but
    // only the first is read, and which one comes first is not fixed by the query.
    final String _sql = "SELECT * FROM download_tasks WHERE url = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null url binds NULL, and `url = NULL` is never true, so a null lookup always returns null.
    if (url == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, url);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadTaskEntity>() {
      @Override
      public DownloadTaskEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * has no column order written in this class, so each index comes from CursorUtil.getColumnIndexOrThrow
          // with the column name instead of a fixed position.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // getColumnIndexOrThrow throws if a needed column is missing from the result, so a
          // schema without one of these columns fails here instead of reading from a wrong
          // position.
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTitle");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfRequestHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "requestHeaders");
          final int _cursorIndexOfResolverVodId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodId");
          final int _cursorIndexOfResolverSourceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverSourceIndex");
          final int _cursorIndexOfResolverUrlIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverUrlIndex");
          final int _cursorIndexOfResolverVodJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodJson");
          final int _cursorIndexOfResolverPlayFromJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlayFromJson");
          final int _cursorIndexOfResolverPlaySessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlaySessionId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfIsM3U8 = CursorUtil.getColumnIndexOrThrow(_cursor, "isM3U8");
          final int _cursorIndexOfTotalSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSegments");
          final int _cursorIndexOfCompletedSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "completedSegments");
          final DownloadTaskEntity _result;
          // moveToFirst returns false on an empty cursor, which is the only path that produces the
          // null result.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            // Same integer-to-boolean rule as the list readers: only a stored 0 gives false.
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            // Built from the first row only. Any further rows are left in the cursor and closed
            // unread.
            _result = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
          } else {
            // An unknown URL produces null rather than an exception, so callers must check the
            // result before using it.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Fetches one task by id, or null if none exists. The SQL and mapping match findByUrl except for
   * the key column.
   */
  @Override
  public Object findById(final String taskId, final Continuation<? super DownloadTaskEntity> $completion) {
    // id is matched exactly with `=`. A null taskId binds NULL and finds nothing.
    final String _sql = "SELECT * FROM download_tasks WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (taskId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, taskId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadTaskEntity>() {
      @Override
      public DownloadTaskEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // These lookups run once per call, before the first row is read, so looking up 22 names
          // by name does not add cost per row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTitle");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfRequestHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "requestHeaders");
          final int _cursorIndexOfResolverVodId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodId");
          final int _cursorIndexOfResolverSourceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverSourceIndex");
          final int _cursorIndexOfResolverUrlIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverUrlIndex");
          final int _cursorIndexOfResolverVodJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodJson");
          final int _cursorIndexOfResolverPlayFromJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlayFromJson");
          final int _cursorIndexOfResolverPlaySessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlaySessionId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfIsM3U8 = CursorUtil.getColumnIndexOrThrow(_cursor, "isM3U8");
          final int _cursorIndexOfTotalSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSegments");
          final int _cursorIndexOfCompletedSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "completedSegments");
          final DownloadTaskEntity _result;
          // Only the first row is read. If the table held two rows with the same id, the second
          // would be ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            // Same constructor order as every other reader. A column added to the table must be
            // added to this call in all eight readers.
            _result = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
          } else {
            // null here means no row carries this id, for example after delete, deleteById or
            // deleteAll.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Flow of one task by id. It emits the current row, or null while no such row exists, and emits
   * again after every write to download_tasks.
   */
  @Override
  public kotlinx.coroutines.flow.Flow<DownloadTaskEntity> observeById(final String taskId) {
    // Bound once below, so the Flow watches this one id for its whole life. Watching a different
    // id needs a new Flow.
    final String _sql = "SELECT * FROM download_tasks WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (taskId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, taskId);
    }
    // The trigger is the whole table, so writes to other tasks also cause a re-query and a
    // repeated emission of this task even when its row did not change.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"download_tasks"}, new Callable<DownloadTaskEntity>() {
      @Override
      public DownloadTaskEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A new cursor comes from each re-query, so the name lookups repeat on every emission.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTitle");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfRequestHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "requestHeaders");
          final int _cursorIndexOfResolverVodId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodId");
          final int _cursorIndexOfResolverSourceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverSourceIndex");
          final int _cursorIndexOfResolverUrlIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverUrlIndex");
          final int _cursorIndexOfResolverVodJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodJson");
          final int _cursorIndexOfResolverPlayFromJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlayFromJson");
          final int _cursorIndexOfResolverPlaySessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlaySessionId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfIsM3U8 = CursorUtil.getColumnIndexOrThrow(_cursor, "isM3U8");
          final int _cursorIndexOfTotalSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSegments");
          final int _cursorIndexOfCompletedSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "completedSegments");
          final DownloadTaskEntity _result;
          // An empty cursor, as after this task is deleted, makes this emission null rather than
          // ending the Flow. If the id is inserted again later, the next emission carries the new
          // row.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            _result = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after each emission. The statement stays bound to this id until
          // finalize below.
          _cursor.close();
        }
      }

      // Released on finalize because each re-query reuses the id bound when the Flow was built;
      // releasing earlier would break later emissions.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns up to limit tasks in state 'queued', oldest created first, so callers take queued
   * tasks in the order they were added.
   */
  @Override
  public Object getQueuedTasks(final int limit, final Continuation<? super List<DownloadTaskEntity>> $completion) {
    // ASC is the reverse of the DESC lists. Example: queued tasks with createTime 5, 9 and 7 and a
    // limit of 2 return 5 then 7. SQLite treats a negative LIMIT as no limit and LIMIT 0 as an
    // empty result.
    final String _sql = "SELECT * FROM download_tasks WHERE state = 'queued' ORDER BY createTime ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The limit is this query's only argument and fills slot 1 as a long.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadTaskEntity>>() {
      @Override
      public List<DownloadTaskEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Name lookups are needed here too because of SELECT *. Their cost is paid once per
          // call, not once per row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTitle");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfRequestHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "requestHeaders");
          final int _cursorIndexOfResolverVodId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodId");
          final int _cursorIndexOfResolverSourceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverSourceIndex");
          final int _cursorIndexOfResolverUrlIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverUrlIndex");
          final int _cursorIndexOfResolverVodJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverVodJson");
          final int _cursorIndexOfResolverPlayFromJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlayFromJson");
          final int _cursorIndexOfResolverPlaySessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "resolverPlaySessionId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfIsM3U8 = CursorUtil.getColumnIndexOrThrow(_cursor, "isM3U8");
          final int _cursorIndexOfTotalSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSegments");
          final int _cursorIndexOfCompletedSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "completedSegments");
          // The list holds at most limit entries, and fewer when fewer tasks are queued; with none
          // queued it is empty, not null.
          final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>(_cursor.getCount());
          // Rows arrive oldest first, so index 0 of the result is the task that has waited
          // longest.
          while (_cursor.moveToNext()) {
            final DownloadTaskEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpGroupTitle;
            if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
              _tmpGroupTitle = null;
            } else {
              _tmpGroupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpRequestHeaders;
            if (_cursor.isNull(_cursorIndexOfRequestHeaders)) {
              _tmpRequestHeaders = null;
            } else {
              _tmpRequestHeaders = _cursor.getString(_cursorIndexOfRequestHeaders);
            }
            final Integer _tmpResolverVodId;
            if (_cursor.isNull(_cursorIndexOfResolverVodId)) {
              _tmpResolverVodId = null;
            } else {
              _tmpResolverVodId = _cursor.getInt(_cursorIndexOfResolverVodId);
            }
            final Integer _tmpResolverSourceIndex;
            if (_cursor.isNull(_cursorIndexOfResolverSourceIndex)) {
              _tmpResolverSourceIndex = null;
            } else {
              _tmpResolverSourceIndex = _cursor.getInt(_cursorIndexOfResolverSourceIndex);
            }
            final Integer _tmpResolverUrlIndex;
            if (_cursor.isNull(_cursorIndexOfResolverUrlIndex)) {
              _tmpResolverUrlIndex = null;
            } else {
              _tmpResolverUrlIndex = _cursor.getInt(_cursorIndexOfResolverUrlIndex);
            }
            final String _tmpResolverVodJson;
            if (_cursor.isNull(_cursorIndexOfResolverVodJson)) {
              _tmpResolverVodJson = null;
            } else {
              _tmpResolverVodJson = _cursor.getString(_cursorIndexOfResolverVodJson);
            }
            final String _tmpResolverPlayFromJson;
            if (_cursor.isNull(_cursorIndexOfResolverPlayFromJson)) {
              _tmpResolverPlayFromJson = null;
            } else {
              _tmpResolverPlayFromJson = _cursor.getString(_cursorIndexOfResolverPlayFromJson);
            }
            final String _tmpResolverPlaySessionId;
            if (_cursor.isNull(_cursorIndexOfResolverPlaySessionId)) {
              _tmpResolverPlaySessionId = null;
            } else {
              _tmpResolverPlaySessionId = _cursor.getString(_cursorIndexOfResolverPlaySessionId);
            }
            // Because of the WHERE clause, this holds 'queued' for every row returned.
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpSpeed;
            _tmpSpeed = _cursor.getLong(_cursorIndexOfSpeed);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final boolean _tmpIsM3U8;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsM3U8);
            _tmpIsM3U8 = _tmp != 0;
            final int _tmpTotalSegments;
            _tmpTotalSegments = _cursor.getInt(_cursorIndexOfTotalSegments);
            final int _tmpCompletedSegments;
            _tmpCompletedSegments = _cursor.getInt(_cursorIndexOfCompletedSegments);
            _item = new DownloadTaskEntity(_tmpId,_tmpUrl,_tmpTitle,_tmpGroupTitle,_tmpPosterUrl,_tmpRequestHeaders,_tmpResolverVodId,_tmpResolverSourceIndex,_tmpResolverUrlIndex,_tmpResolverVodJson,_tmpResolverPlayFromJson,_tmpResolverPlaySessionId,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpSpeed,_tmpCreateTime,_tmpUpdateTime,_tmpFilePath,_tmpIsM3U8,_tmpTotalSegments,_tmpCompletedSegments);
            _result.add(_item);
          }
          return _result;
        } finally {
          // A one-shot read, like getAll: the cursor and the query are both freed here, on the
          // normal path and when building a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
