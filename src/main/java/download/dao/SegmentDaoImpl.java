/*
 * Stores and reads download segments in the download_segments table, one row per segment, keyed by
 * a row id and also addressed by the pair of taskId and index. Each write suspends the caller
 * through CoroutinesRoom.execute and runs in its own database transaction. Some writes go through
 * entity adapters that bind every column of a DownloadSegmentEntity; others go through shared
 * statements that touch a few columns of the rows that match a taskId. Reads build entities back
 * from cursor columns looked up by name, and observeSegments returns a Flow that runs its query
 * again whenever the table changes. All members share the one RoomDatabase passed to the
 * constructor, and the adapters and statements created there are reused by every call.
 */
package download.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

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

import download.entity.DownloadSegmentEntity;

/**
 * The constructor is the only place state is set up: every field is final and is reused by each
 * call on this instance, so two coroutines calling the same method share the same adapter or
 * shared statement.
 */
public final class SegmentDaoImpl implements SegmentDao {
	/**
	 * Each transaction is begun, marked successful and ended on this database, and every adapter,
	 * shared statement and query cursor goes through it.
	 */
	public final RoomDatabase __db;

	/**
	 * Used by both insertSegments and insertSegment, so a change to its column list or binding
	 * order changes both.
	 */
	public final EntityInsertionAdapter<DownloadSegmentEntity> __insertionAdapterOfDownloadSegmentEntity;

	/**
	 * Matches rows by id alone, so deleteSegment removes at most the row whose id equals the
	 * entity's id, whatever its other fields hold.
	 */
	public final EntityDeletionOrUpdateAdapter<DownloadSegmentEntity> __deletionAdapterOfDownloadSegmentEntity;

	/**
	 * Rewrites every column of the row whose id matches, so a caller must pass a full entity; any
	 * field left at a default value overwrites the stored one.
	 */
	public final EntityDeletionOrUpdateAdapter<DownloadSegmentEntity> __updateAdapterOfDownloadSegmentEntity;

	/**
	 * Shared statements are handed out by acquire() and must be given back with release(); the
	 * write methods below do this in a finally block.
	 */
	public final SharedSQLiteStatement __preparedStmtOfDeleteByTaskId;

	public final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

	public final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

	public final SharedSQLiteStatement __preparedStmtOfResetRunning;

	/**
	 * No rows are read or written here; the anonymous classes only supply SQL text and binding
	 * code that later calls use.
	 */
	public SegmentDaoImpl(final RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfDownloadSegmentEntity = new EntityInsertionAdapter<DownloadSegmentEntity>(__db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) turns a bound id of 0 into NULL, so an entity whose id is still 0
				// is stored without claiming id 0, while any other id is written as given. With OR
				// REPLACE, a row that clashes with an existing one on a unique key is deleted and
				// the new row takes its place instead of the insert failing.
				return "INSERT OR REPLACE INTO `download_segments` (`id`,`taskId`,`index`,`url`,`filePath`,`totalBytes`,`downloadedBytes`,`status`,`createTime`,`updateTime`,`isEncrypted`,`encryptKey`,`retryCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(final SupportSQLiteStatement stmt,
					final DownloadSegmentEntity value) {
				// Positions 1 to 13 follow the column list in the INSERT text one for one;
				// reordering either side without the other would store values in the wrong
				// columns.
				stmt.bindLong(1, value.getIdValue());
				// Nullable strings are bound with bindNull rather than bindString, which would not
				// accept a null value; the same pattern repeats for url, filePath and encryptKey.
				if (value.getTaskIdValue() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getTaskIdValue());
				}
				stmt.bindLong(3, value.getIndexValue());
				if (value.getUrl() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getUrl());
				}
				if (value.getFilePathValue() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getFilePathValue());
				}
				stmt.bindLong(6, value.getTotalBytesValue());
				stmt.bindLong(7, value.getDownloadedBytesValue());
				stmt.bindLong(8, value.getStatusValue());
				stmt.bindLong(9, value.getCreateTimeValue());
				stmt.bindLong(10, value.getUpdateTimeValue());
				// SQLite has no boolean type, so isEncrypted is stored as 1 for true and 0 for
				// false; the readers below turn any non-zero value back into true.
				final int _tmp = value.isEncrypted() ? 1 : 0;
				stmt.bindLong(11, _tmp);
				if (value.getEncryptKeyValue() == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, value.getEncryptKeyValue());
				}
				stmt.bindLong(13, value.getRetryCountValue());
			}
		};
		this.__deletionAdapterOfDownloadSegmentEntity = new EntityDeletionOrUpdateAdapter<DownloadSegmentEntity>(__db) {
			@Override
			public String createQuery() {
				// Only the id placeholder is bound, so the delete is a match on the primary column
				// and ignores every other field of the entity.
				return "DELETE FROM `download_segments` WHERE `id` = ?";
			}

			@Override
			public void bind(final SupportSQLiteStatement stmt,
					final DownloadSegmentEntity value) {
				stmt.bindLong(1, value.getIdValue());
			}
		};
		this.__updateAdapterOfDownloadSegmentEntity = new EntityDeletionOrUpdateAdapter<DownloadSegmentEntity>(__db) {
			@Override
			public String createQuery() {
				// OR ABORT makes a constraint violation fail the statement and throw, which then
				// skips setTransactionSuccessful in the calling method and rolls back the
				// transaction.
				return "UPDATE OR ABORT `download_segments` SET `id` = ?,`taskId` = ?,`index` = ?,`url` = ?,`filePath` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`status` = ?,`createTime` = ?,`updateTime` = ?,`isEncrypted` = ?,`encryptKey` = ?,`retryCount` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(final SupportSQLiteStatement stmt,
					final DownloadSegmentEntity value) {
				// The SET list also writes id, and it is bound to the same value as the WHERE
				// clause, so the row keeps its id.
				stmt.bindLong(1, value.getIdValue());
				if (value.getTaskIdValue() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getTaskIdValue());
				}
				stmt.bindLong(3, value.getIndexValue());
				if (value.getUrl() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getUrl());
				}
				if (value.getFilePathValue() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getFilePathValue());
				}
				stmt.bindLong(6, value.getTotalBytesValue());
				stmt.bindLong(7, value.getDownloadedBytesValue());
				stmt.bindLong(8, value.getStatusValue());
				stmt.bindLong(9, value.getCreateTimeValue());
				stmt.bindLong(10, value.getUpdateTimeValue());
				final int _tmp = value.isEncrypted() ? 1 : 0;
				stmt.bindLong(11, _tmp);
				if (value.getEncryptKeyValue() == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, value.getEncryptKeyValue());
				}
				stmt.bindLong(13, value.getRetryCountValue());
				// The fourteenth placeholder is the WHERE id; if no row has this id the statement
				// changes nothing and handle() reports 0.
				stmt.bindLong(14, value.getIdValue());
			}
		};
		this.__preparedStmtOfDeleteByTaskId = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Removes every segment of one task in a single statement, no matter how many rows
				// match.
				final String _query = "DELETE FROM download_segments WHERE taskId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Matches by taskId and index, not by id, so callers that only know a segment's
				// position in a task can change its status; every row with that pair is updated.
				final String _query = "UPDATE download_segments SET status = ?, updateTime = ? WHERE taskId = ? AND `index` = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Stores the value passed in as the new downloadedBytes, so progress is written as
				// a running total rather than added to what is stored.
				final String _query = "UPDATE download_segments SET downloadedBytes = ?, updateTime = ? WHERE taskId = ? AND `index` = ?";
				return _query;
			}
		};
		this.__preparedStmtOfResetRunning = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Only rows whose status is 1 are touched; each of them gets status 0 and
				// downloadedBytes 0, while rows with other status values keep their bytes.
				final String _query = "UPDATE download_segments SET status = 0, downloadedBytes = 0, updateTime = ? WHERE taskId = ? AND status = 1";
				return _query;
			}
		};
	}

	public static List<Class<?>> emptyClassList() {
		return Collections.emptyList();
	}

	/**
	 * The transaction makes the batch all-or-nothing: if the third of five inserts throws, the
	 * first two are rolled back as well and the exception reaches the caller.
	 */
	@Override
	public Object insertSegments(final List<DownloadSegmentEntity> segments,
			final kotlin.coroutines.Continuation<? super Unit> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				// endTransaction() in the finally block runs whether or not the write threw. setTransactionSuccessful() is reached
				// only when the write returns normally.
				__db.beginTransaction();
				try {
					// insert(list) runs the insert statement once per element in list order; an
					// empty list runs no insert and still commits an empty transaction.
					__insertionAdapterOfDownloadSegmentEntity.insert(segments);
					__db.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					__db.endTransaction();
				}
			}
		}, $completion);
	}

	/**
	 * Returns the rowid SQLite reports for the inserted row, which is how a caller learns the id
	 * assigned to an entity whose id was 0.
	 */
	@Override
	public Object insertSegment(final DownloadSegmentEntity segment,
			final kotlin.coroutines.Continuation<? super Long> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				__db.beginTransaction();
				try {
					final long _result = __insertionAdapterOfDownloadSegmentEntity.insertAndReturnId(segment);
					__db.setTransactionSuccessful();
					return _result;
				} finally {
					__db.endTransaction();
				}
			}
		}, $completion);
	}

	/**
	 * The result is the number of rows changed: 1 when a row with the entity's id exists, 0 when
	 * none does.
	 */
	@Override
	public Object updateSegment(final DownloadSegmentEntity segment,
			final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				__db.beginTransaction();
				try {
					int _total = 0;
					// handle() binds the entity into the update statement and returns the change
					// count, which is added to a total starting at 0.
					_total += __updateAdapterOfDownloadSegmentEntity.handle(segment);
					__db.setTransactionSuccessful();
					return _total;
				} finally {
					__db.endTransaction();
				}
			}
		}, $completion);
	}

	/**
	 * All updates commit together or not at all, because the whole list is handled inside one
	 * transaction.
	 */
	@Override
	public Object updateSegments(final List<DownloadSegmentEntity> segments,
			final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				__db.beginTransaction();
				try {
					int _total = 0;
					// handleMultiple adds up the change count of each element, so for three
					// entities where one id has no row the result is 2.
					_total += __updateAdapterOfDownloadSegmentEntity.handleMultiple(segments);
					__db.setTransactionSuccessful();
					return _total;
				} finally {
					__db.endTransaction();
				}
			}
		}, $completion);
	}

	/**
	 * Returns 1 when a row with the entity's id was deleted and 0 when there was none.
	 */
	@Override
	public Object deleteSegment(final DownloadSegmentEntity segment,
			final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				__db.beginTransaction();
				try {
					int _total = 0;
					_total += __deletionAdapterOfDownloadSegmentEntity.handle(segment);
					__db.setTransactionSuccessful();
					return _total;
				} finally {
					__db.endTransaction();
				}
			}
		}, $completion);
	}

	/**
	 * In SQL, taskId = NULL is never true, so a null taskId deletes nothing and the result is 0.
	 */
	@Override
	public Object deleteByTaskId(final String taskId, final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				// Parameters are bound before beginTransaction() is called. The statement from acquire() is handed back
				// through release(_stmt) in the finally block, after endTransaction(), so it is returned even when
				// the write throws.
				final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTaskId.acquire();
				if (taskId == null) {
					_stmt.bindNull(1);
				} else {
					_stmt.bindString(1, taskId);
				}
				__db.beginTransaction();
				try {
					// executeUpdateDelete returns the number of rows the DELETE removed, which
					// becomes the method's result.
					final Integer _result = _stmt.executeUpdateDelete();
					__db.setTransactionSuccessful();
					return _result;
				} finally {
					__db.endTransaction();
					__preparedStmtOfDeleteByTaskId.release(_stmt);
				}
			}
		}, $completion);
	}

	/**
	 * The result is the number of rows whose status changed; 0 means no segment has this taskId
	 * and index, or taskId was null.
	 */
	@Override
	public Object updateStatus(final String taskId, final int index, final int status,
			final long updateTime, final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
				// The bind positions follow the placeholder order in the UPDATE text: status,
				// updateTime, taskId, then index.
				_stmt.bindLong(1, status);
				_stmt.bindLong(2, updateTime);
				if (taskId == null) {
					_stmt.bindNull(3);
				} else {
					_stmt.bindString(3, taskId);
				}
				_stmt.bindLong(4, index);
				__db.beginTransaction();
				try {
					final Integer _result = _stmt.executeUpdateDelete();
					__db.setTransactionSuccessful();
					return _result;
				} finally {
					__db.endTransaction();
					__preparedStmtOfUpdateStatus.release(_stmt);
				}
			}
		}, $completion);
	}

	/**
	 * Calling this twice with 4096 leaves downloadedBytes at 4096, not 8192, since the value
	 * replaces the stored one.
	 */
	@Override
	public Object updateDownloadedBytes(final String taskId, final int index,
			final long downloadedBytes, final long updateTime,
			final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
				// Positions follow the UPDATE text: downloadedBytes, updateTime, taskId, index.
				_stmt.bindLong(1, downloadedBytes);
				_stmt.bindLong(2, updateTime);
				if (taskId == null) {
					_stmt.bindNull(3);
				} else {
					_stmt.bindString(3, taskId);
				}
				_stmt.bindLong(4, index);
				__db.beginTransaction();
				try {
					final Integer _result = _stmt.executeUpdateDelete();
					__db.setTransactionSuccessful();
					return _result;
				} finally {
					__db.endTransaction();
					__preparedStmtOfUpdateProgress.release(_stmt);
				}
			}
		}, $completion);
	}

	/**
	 * The returned Flow runs the query when collected and again each time the invalidation tracker
	 * reports a change to download_segments, emitting the task's segments sorted by index each
	 * time.
	 */
	@Override
	public kotlinx.coroutines.flow.Flow<List<DownloadSegmentEntity>> observeSegments(
			final String taskId) {
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? ORDER BY `index`";
		// The query is bound once here and the same bound statement is reused by every run of the
		// callable, so taskId stays fixed for the life of the Flow.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		// The table-name array tells Room which table's changes should trigger a new run; writes
		// through any of the methods above to download_segments cause a new emission.
		return CoroutinesRoom.createFlow(__db, false, new String[] {"download_segments"}, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				// The cursor is opened on each run and closed in the finally block, so no cursor
				// outlives one emission.
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					// Columns are found by name, so the order SELECT * returns them in does not
					// matter; getColumnIndexOrThrow throws if a column is absent from the result.
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
					final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
					final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
					final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
					final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
					// getCount sizes the list up front; a task with no segments gives an empty
					// list, not null.
					final List<DownloadSegmentEntity> _result = new ArrayList<DownloadSegmentEntity>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final DownloadSegmentEntity _item;
						final long _tmpId;
						// getLong and getInt read numeric columns directly; a NULL stored there
						// would come back as 0 rather than being reported.
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final String _tmpTaskId;
						// The isNull check keeps a NULL column as a null string instead of relying
						// on what getString would do.
						if (_cursor.isNull(_cursorIndexOfTaskId)) {
							_tmpTaskId = null;
						} else {
							_tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
						}
						final int _tmpIndex;
						_tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
						final String _tmpUrl;
						if (_cursor.isNull(_cursorIndexOfUrl)) {
							_tmpUrl = null;
						} else {
							_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
						}
						final String _tmpFilePath;
						if (_cursor.isNull(_cursorIndexOfFilePath)) {
							_tmpFilePath = null;
						} else {
							_tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
						}
						final long _tmpTotalBytes;
						_tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
						final long _tmpDownloadedBytes;
						_tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
						final int _tmpStatus;
						_tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
						final long _tmpCreateTime;
						_tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
						final long _tmpUpdateTime;
						_tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
						final boolean _tmpIsEncrypted;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfIsEncrypted);
						// Any non-zero stored value reads as true, matching the 1 or 0 written by
						// the adapters.
						_tmpIsEncrypted = _tmp != 0;
						final String _tmpEncryptKey;
						if (_cursor.isNull(_cursorIndexOfEncryptKey)) {
							_tmpEncryptKey = null;
						} else {
							_tmpEncryptKey = _cursor.getString(_cursorIndexOfEncryptKey);
						}
						final int _tmpRetryCount;
						_tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
						// Arguments go to the entity constructor in the same order as the table's
						// columns, so a change to the constructor's parameter order must be
						// mirrored here.
						_item = new DownloadSegmentEntity(_tmpId,_tmpTaskId,_tmpIndex,_tmpUrl,_tmpFilePath,_tmpTotalBytes,_tmpDownloadedBytes,_tmpStatus,_tmpCreateTime,_tmpUpdateTime,_tmpIsEncrypted,_tmpEncryptKey,_tmpRetryCount);
						_result.add(_item);
					}
					return _result;
				} finally {
					_cursor.close();
				}
			}

			// The pooled query bound above is given back only here, when the callable object is
			// finalized, because every emission of the Flow reuses it.
			@Override
			public void finalize() {
				_statement.release();
			}
		});
	}

	/**
	 * A one-shot read of the same query as observeSegments: it returns the task's segments sorted
	 * by index once, and an empty list when the task has none.
	 */
	@Override
	public Object getSegments(final String taskId,
			final kotlin.coroutines.Continuation<? super List<DownloadSegmentEntity>> $completion) {
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? ORDER BY `index`";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		// A new cancellation signal is created for each call and handed to execute along with the
		// callable.
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				// The false argument means the cursor is not copied into memory first, so rows are
				// read straight from it before it is closed.
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
					final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
					final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
					final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
					final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
					final List<DownloadSegmentEntity> _result = new ArrayList<DownloadSegmentEntity>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final DownloadSegmentEntity _item;
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final String _tmpTaskId;
						if (_cursor.isNull(_cursorIndexOfTaskId)) {
							_tmpTaskId = null;
						} else {
							_tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
						}
						final int _tmpIndex;
						_tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
						final String _tmpUrl;
						if (_cursor.isNull(_cursorIndexOfUrl)) {
							_tmpUrl = null;
						} else {
							_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
						}
						final String _tmpFilePath;
						if (_cursor.isNull(_cursorIndexOfFilePath)) {
							_tmpFilePath = null;
						} else {
							_tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
						}
						final long _tmpTotalBytes;
						_tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
						final long _tmpDownloadedBytes;
						_tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
						final int _tmpStatus;
						_tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
						final long _tmpCreateTime;
						_tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
						final long _tmpUpdateTime;
						_tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
						final boolean _tmpIsEncrypted;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfIsEncrypted);
						_tmpIsEncrypted = _tmp != 0;
						final String _tmpEncryptKey;
						if (_cursor.isNull(_cursorIndexOfEncryptKey)) {
							_tmpEncryptKey = null;
						} else {
							_tmpEncryptKey = _cursor.getString(_cursorIndexOfEncryptKey);
						}
						final int _tmpRetryCount;
						_tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
						_item = new DownloadSegmentEntity(_tmpId,_tmpTaskId,_tmpIndex,_tmpUrl,_tmpFilePath,_tmpTotalBytes,_tmpDownloadedBytes,_tmpStatus,_tmpCreateTime,_tmpUpdateTime,_tmpIsEncrypted,_tmpEncryptKey,_tmpRetryCount);
						_result.add(_item);
					}
					return _result;
				} finally {
					// The cursor is closed before the query is released, and both happen even when
					// reading a row throws, so each call uses its query once.
					_cursor.close();
					_statement.release();
				}
			}
		}, $completion);
	}

	/**
	 * Returns up to limit rows of the task whose status is 0, lowest index first; with status-0
	 * indexes 0, 2, 5 and 7 and a limit of 3, the result holds the rows for 0, 2 and 5.
	 */
	@Override
	public Object getPendingSegments(final String taskId, final int limit,
			final kotlin.coroutines.Continuation<? super List<DownloadSegmentEntity>> $completion) {
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? AND status = 0 ORDER BY `index` LIMIT ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		// The limit is bound as a parameter; a limit of 0 returns an empty list, and SQLite treats
		// a negative limit as no limit.
		_statement.bindLong(2, limit);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
					final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
					final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
					final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
					final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
					final List<DownloadSegmentEntity> _result = new ArrayList<DownloadSegmentEntity>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final DownloadSegmentEntity _item;
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final String _tmpTaskId;
						if (_cursor.isNull(_cursorIndexOfTaskId)) {
							_tmpTaskId = null;
						} else {
							_tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
						}
						final int _tmpIndex;
						_tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
						final String _tmpUrl;
						if (_cursor.isNull(_cursorIndexOfUrl)) {
							_tmpUrl = null;
						} else {
							_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
						}
						final String _tmpFilePath;
						if (_cursor.isNull(_cursorIndexOfFilePath)) {
							_tmpFilePath = null;
						} else {
							_tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
						}
						final long _tmpTotalBytes;
						_tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
						final long _tmpDownloadedBytes;
						_tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
						final int _tmpStatus;
						_tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
						final long _tmpCreateTime;
						_tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
						final long _tmpUpdateTime;
						_tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
						final boolean _tmpIsEncrypted;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfIsEncrypted);
						_tmpIsEncrypted = _tmp != 0;
						final String _tmpEncryptKey;
						if (_cursor.isNull(_cursorIndexOfEncryptKey)) {
							_tmpEncryptKey = null;
						} else {
							_tmpEncryptKey = _cursor.getString(_cursorIndexOfEncryptKey);
						}
						final int _tmpRetryCount;
						_tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
						_item = new DownloadSegmentEntity(_tmpId,_tmpTaskId,_tmpIndex,_tmpUrl,_tmpFilePath,_tmpTotalBytes,_tmpDownloadedBytes,_tmpStatus,_tmpCreateTime,_tmpUpdateTime,_tmpIsEncrypted,_tmpEncryptKey,_tmpRetryCount);
						_result.add(_item);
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
	 * Returns every row of the task whose status is 1; the query has no ORDER BY, so the order of
	 * the list is whatever SQLite returns.
	 */
	@Override
	public Object getRunningSegments(final String taskId,
			final kotlin.coroutines.Continuation<? super List<DownloadSegmentEntity>> $completion) {
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? AND status = 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
					final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
					final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
					final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
					final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
					final List<DownloadSegmentEntity> _result = new ArrayList<DownloadSegmentEntity>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final DownloadSegmentEntity _item;
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final String _tmpTaskId;
						if (_cursor.isNull(_cursorIndexOfTaskId)) {
							_tmpTaskId = null;
						} else {
							_tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
						}
						final int _tmpIndex;
						_tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
						final String _tmpUrl;
						if (_cursor.isNull(_cursorIndexOfUrl)) {
							_tmpUrl = null;
						} else {
							_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
						}
						final String _tmpFilePath;
						if (_cursor.isNull(_cursorIndexOfFilePath)) {
							_tmpFilePath = null;
						} else {
							_tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
						}
						final long _tmpTotalBytes;
						_tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
						final long _tmpDownloadedBytes;
						_tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
						final int _tmpStatus;
						_tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
						final long _tmpCreateTime;
						_tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
						final long _tmpUpdateTime;
						_tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
						final boolean _tmpIsEncrypted;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfIsEncrypted);
						_tmpIsEncrypted = _tmp != 0;
						final String _tmpEncryptKey;
						if (_cursor.isNull(_cursorIndexOfEncryptKey)) {
							_tmpEncryptKey = null;
						} else {
							_tmpEncryptKey = _cursor.getString(_cursorIndexOfEncryptKey);
						}
						final int _tmpRetryCount;
						_tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
						_item = new DownloadSegmentEntity(_tmpId,_tmpTaskId,_tmpIndex,_tmpUrl,_tmpFilePath,_tmpTotalBytes,_tmpDownloadedBytes,_tmpStatus,_tmpCreateTime,_tmpUpdateTime,_tmpIsEncrypted,_tmpEncryptKey,_tmpRetryCount);
						_result.add(_item);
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
	 * Returns the segment at one index of a task, or null when no row matches; if several rows
	 * share the pair, only the first the cursor yields is returned.
	 */
	@Override
	public Object getSegment(final String taskId, final int index,
			final kotlin.coroutines.Continuation<? super DownloadSegmentEntity> $completion) {
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? AND `index` = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		_statement.bindLong(2, index);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadSegmentEntity>() {
			@Override
			public DownloadSegmentEntity call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
					final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
					final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
					final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
					final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
					final DownloadSegmentEntity _result;
					// moveToFirst is false on an empty result, which takes the else branch and
					// yields null instead of reading from an empty cursor.
					if (_cursor.moveToFirst()) {
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final String _tmpTaskId;
						if (_cursor.isNull(_cursorIndexOfTaskId)) {
							_tmpTaskId = null;
						} else {
							_tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
						}
						final int _tmpIndex;
						_tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
						final String _tmpUrl;
						if (_cursor.isNull(_cursorIndexOfUrl)) {
							_tmpUrl = null;
						} else {
							_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
						}
						final String _tmpFilePath;
						if (_cursor.isNull(_cursorIndexOfFilePath)) {
							_tmpFilePath = null;
						} else {
							_tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
						}
						final long _tmpTotalBytes;
						_tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
						final long _tmpDownloadedBytes;
						_tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
						final int _tmpStatus;
						_tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
						final long _tmpCreateTime;
						_tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
						final long _tmpUpdateTime;
						_tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
						final boolean _tmpIsEncrypted;
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfIsEncrypted);
						_tmpIsEncrypted = _tmp != 0;
						final String _tmpEncryptKey;
						if (_cursor.isNull(_cursorIndexOfEncryptKey)) {
							_tmpEncryptKey = null;
						} else {
							_tmpEncryptKey = _cursor.getString(_cursorIndexOfEncryptKey);
						}
						final int _tmpRetryCount;
						_tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
						_result = new DownloadSegmentEntity(_tmpId,_tmpTaskId,_tmpIndex,_tmpUrl,_tmpFilePath,_tmpTotalBytes,_tmpDownloadedBytes,_tmpStatus,_tmpCreateTime,_tmpUpdateTime,_tmpIsEncrypted,_tmpEncryptKey,_tmpRetryCount);
					} else {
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
	 * COUNT(*) always yields one non-null row, so the result is 0 for a task with no segments
	 * rather than null.
	 */
	@Override
	public Object countSegments(final String taskId, final kotlin.coroutines.Continuation<? super Integer> $completion) {
		final String _sql = "SELECT COUNT(*) FROM download_segments WHERE taskId = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final Integer _result;
					if (_cursor.moveToFirst()) {
						final Integer _tmp;
						// The null branches guard the single column; for COUNT(*) they are not
						// taken, since SQLite returns an integer here.
						if (_cursor.isNull(0)) {
							_tmp = null;
						} else {
							_tmp = _cursor.getInt(0);
						}
						_result = _tmp;
					} else {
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
	 * Counts only the task's rows whose status is 2; for four segments with statuses 2, 2, 1 and 0
	 * the result is 2.
	 */
	@Override
	public Object countCompletedSegments(final String taskId,
			final kotlin.coroutines.Continuation<? super Integer> $completion) {
		final String _sql = "SELECT COUNT(*) FROM download_segments WHERE taskId = ? AND status = 2";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final Integer _result;
					if (_cursor.moveToFirst()) {
						final Integer _tmp;
						if (_cursor.isNull(0)) {
							_tmp = null;
						} else {
							_tmp = _cursor.getInt(0);
						}
						_result = _tmp;
					} else {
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
	 * SUM over no rows gives NULL in SQL, so a task without segments yields null, not 0; rows
	 * holding 100 and 250 bytes give 350.
	 */
	@Override
	public Object sumDownloadedBytes(final String taskId, final kotlin.coroutines.Continuation<? super Long> $completion) {
		final String _sql = "SELECT SUM(downloadedBytes) FROM download_segments WHERE taskId = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final Long _result;
					if (_cursor.moveToFirst()) {
						final Long _tmp;
						// This branch is where an empty task turns into a null Long; callers that
						// add to the result need to handle it.
						if (_cursor.isNull(0)) {
							_tmp = null;
						} else {
							_tmp = _cursor.getLong(0);
						}
						_result = _tmp;
					} else {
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
	 * Same shape as sumDownloadedBytes but over totalBytes: null for a task with no rows,
	 * otherwise the sum of the column across its segments.
	 */
	@Override
	public Object sumTotalBytes(final String taskId, final kotlin.coroutines.Continuation<? super Long> $completion) {
		final String _sql = "SELECT SUM(totalBytes) FROM download_segments WHERE taskId = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (taskId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, taskId);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
				try {
					final Long _result;
					if (_cursor.moveToFirst()) {
						final Long _tmp;
						if (_cursor.isNull(0)) {
							_tmp = null;
						} else {
							_tmp = _cursor.getLong(0);
						}
						_result = _tmp;
					} else {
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
	 * Returns how many rows were reset; with three rows in status 1 and two in status 2, it
	 * returns 3, and only those three now have status 0, zero downloaded bytes and the new
	 * updateTime.
	 */
	@Override
	public Object resetRunning(final String taskId, final long updateTime,
			final kotlin.coroutines.Continuation<? super Integer> $completion) {
		return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final SupportSQLiteStatement _stmt = __preparedStmtOfResetRunning.acquire();
				// status and downloadedBytes are written as literals in the SQL, so only two
				// placeholders exist: updateTime at 1 and taskId at 2.
				_stmt.bindLong(1, updateTime);
				if (taskId == null) {
					_stmt.bindNull(2);
				} else {
					_stmt.bindString(2, taskId);
				}
				__db.beginTransaction();
				try {
					// The count comes from executeUpdateDelete and is 0 when the task has no rows
					// in status 1 or taskId was null.
					final Integer _result = _stmt.executeUpdateDelete();
					__db.setTransactionSuccessful();
					return _result;
				} finally {
					__db.endTransaction();
					__preparedStmtOfResetRunning.release(_stmt);
				}
			}
		}, $completion);
	}
}
