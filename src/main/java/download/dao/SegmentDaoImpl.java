package download.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import h2.c3_2;
import h2.k0_2;
import h2.u2_2;
import h2.w0_2;
import h2.x0_2;
import h2.y2_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import l2.b_2;
import l2.c_2;

import n2.i_2;

import nf.l2_2;

import download.entity.DownloadSegmentEntity;

/**
 * Data access for the download_segments table. Each DownloadSegmentEntity maps to 13 columns, and
 * the SQL here uses status values 0, 1 and 2. Every statement is built against the single __db
 * passed to the constructor.
 */
public final class SegmentDaoImpl implements SegmentDao {
	public final u2_2 __db;

	public final x0_2<DownloadSegmentEntity> __insertionAdapterOfDownloadSegmentEntity;

	public final w0_2<DownloadSegmentEntity> __deletionAdapterOfDownloadSegmentEntity;

	public final w0_2<DownloadSegmentEntity> __updateAdapterOfDownloadSegmentEntity;

	public final c3_2 __preparedStmtOfDeleteByTaskId;

	public final c3_2 __preparedStmtOfUpdateStatus;

	public final c3_2 __preparedStmtOfUpdateProgress;

	public final c3_2 __preparedStmtOfResetRunning;

	public SegmentDaoImpl(final u2_2 __db) {
		this.__db = __db;
		this.__insertionAdapterOfDownloadSegmentEntity = new x0_2<DownloadSegmentEntity>(__db) {
			@Override
			public String d() {
				// A zero id is bound as NULL through nullif, so a new segment created with id 0
				// never writes the literal key 0. OR REPLACE means a uniqueness conflict deletes
				// the existing row and inserts this one in full; fields are not merged.
				return "INSERT OR REPLACE INTO `download_segments` (`id`,`taskId`,`index`,`url`,`filePath`,`totalBytes`,`downloadedBytes`,`status`,`createTime`,`updateTime`,`isEncrypted`,`encryptKey`,`retryCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void g(final i_2 stmt,
					final DownloadSegmentEntity value) {
				// Positions 1 to 13 must follow the column list in the INSERT string exactly.
				// Reordering either one without the other writes values into the wrong columns.
				stmt.i1(1, value.getIdValue());
				if (value.getTaskIdValue() == null) {
					stmt.I1(2);
				} else {
					stmt.S0(2, value.getTaskIdValue());
				}
				stmt.i1(3, value.getIndexValue());
				if (value.getUrl() == null) {
					stmt.I1(4);
				} else {
					stmt.S0(4, value.getUrl());
				}
				if (value.getFilePathValue() == null) {
					stmt.I1(5);
				} else {
					stmt.S0(5, value.getFilePathValue());
				}
				stmt.i1(6, value.getTotalBytesValue());
				stmt.i1(7, value.getDownloadedBytesValue());
				stmt.i1(8, value.getStatusValue());
				stmt.i1(9, value.getCreateTimeValue());
				stmt.i1(10, value.getUpdateTimeValue());
				// The boolean is stored as 1 or 0. Readers below treat any nonzero value as true.
				final int _tmp = value.isEncrypted() ? 1 : 0;
				stmt.i1(11, _tmp);
				if (value.getEncryptKeyValue() == null) {
					stmt.I1(12);
				} else {
					stmt.S0(12, value.getEncryptKeyValue());
				}
				stmt.i1(13, value.getRetryCountValue());
			}
		};
		this.__deletionAdapterOfDownloadSegmentEntity = new w0_2<DownloadSegmentEntity>(__db) {
			@Override
			public String d() {
				// The row is matched on id alone, so only getIdValue() of the passed entity
				// matters here.
				return "DELETE FROM `download_segments` WHERE `id` = ?";
			}

			@Override
			public void g(final i_2 stmt,
					final DownloadSegmentEntity value) {
				stmt.i1(1, value.getIdValue());
			}
		};
		this.__updateAdapterOfDownloadSegmentEntity = new w0_2<DownloadSegmentEntity>(__db) {
			@Override
			public String d() {
				// Every column is overwritten from the entity, createTime included, so callers
				// must pass a fully populated entity. OR ABORT makes a constraint violation fail
				// this statement and undo its change.
				return "UPDATE OR ABORT `download_segments` SET `id` = ?,`taskId` = ?,`index` = ?,`url` = ?,`filePath` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`status` = ?,`createTime` = ?,`updateTime` = ?,`isEncrypted` = ?,`encryptKey` = ?,`retryCount` = ? WHERE `id` = ?";
			}

			@Override
			public void g(final i_2 stmt,
					final DownloadSegmentEntity value) {
				stmt.i1(1, value.getIdValue());
				if (value.getTaskIdValue() == null) {
					stmt.I1(2);
				} else {
					stmt.S0(2, value.getTaskIdValue());
				}
				stmt.i1(3, value.getIndexValue());
				if (value.getUrl() == null) {
					stmt.I1(4);
				} else {
					stmt.S0(4, value.getUrl());
				}
				if (value.getFilePathValue() == null) {
					stmt.I1(5);
				} else {
					stmt.S0(5, value.getFilePathValue());
				}
				stmt.i1(6, value.getTotalBytesValue());
				stmt.i1(7, value.getDownloadedBytesValue());
				stmt.i1(8, value.getStatusValue());
				stmt.i1(9, value.getCreateTimeValue());
				stmt.i1(10, value.getUpdateTimeValue());
				final int _tmp = value.isEncrypted() ? 1 : 0;
				stmt.i1(11, _tmp);
				if (value.getEncryptKeyValue() == null) {
					stmt.I1(12);
				} else {
					stmt.S0(12, value.getEncryptKeyValue());
				}
				stmt.i1(13, value.getRetryCountValue());
				// Position 14 feeds the WHERE clause with the same id bound at position 1, so the
				// row keeps its id.
				stmt.i1(14, value.getIdValue());
			}
		};
		this.__preparedStmtOfDeleteByTaskId = new c3_2(__db) {
			@Override
			public String d() {
				// Removes every segment of the task in one statement, whatever its status.
				final String _query = "DELETE FROM download_segments WHERE taskId = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateStatus = new c3_2(__db) {
			@Override
			public String d() {
				// `index` is quoted because INDEX is an SQL keyword. Only rows matching both
				// taskId and index change. The parameter order is status, updateTime, taskId,
				// index.
				final String _query = "UPDATE download_segments SET status = ?, updateTime = ? WHERE taskId = ? AND `index` = ?";
				return _query;
			}
		};
		this.__preparedStmtOfUpdateProgress = new c3_2(__db) {
			@Override
			public String d() {
				// downloadedBytes is overwritten with an absolute value, not added to. Callers
				// pass the running total for the segment.
				final String _query = "UPDATE download_segments SET downloadedBytes = ?, updateTime = ? WHERE taskId = ? AND `index` = ?";
				return _query;
			}
		};
		this.__preparedStmtOfResetRunning = new c3_2(__db) {
			@Override
			public String d() {
				// Only segments with status 1 are touched. They go back to status 0 with
				// downloadedBytes set to 0, so any partial progress on them is discarded. Rows in
				// other statuses keep their values.
				final String _query = "UPDATE download_segments SET status = 0, downloadedBytes = 0, updateTime = ? WHERE taskId = ? AND status = 1";
				return _query;
			}
		};
	}

	/**
	 * Returns an empty, immutable list.
	 */
	public static List<Class<?>> emptyClassList() {
		return Collections.emptyList();
	}

	@Override
	public Object insertSegments(final List<DownloadSegmentEntity> segments,
			final wf.d_2<? super l2_2> $completion) {
		return k0_2.c(__db, true, new Callable<l2_2>() {
			@Override
			public l2_2 call() throws Exception {
				// k() in the finally block runs whether or not the write threw. K() is reached
				// only when the write returns normally.
				__db.e();
				try {
					__insertionAdapterOfDownloadSegmentEntity.h(segments);
					__db.K();
					return l2_2.a;
				} finally {
					__db.k();
				}
			}
		}, $completion);
	}

	@Override
	public Object insertSegment(final DownloadSegmentEntity segment,
			final wf.d_2<? super Long> $completion) {
		return k0_2.c(__db, true, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				__db.e();
				try {
					final long _result = __insertionAdapterOfDownloadSegmentEntity.k(segment);
					__db.K();
					return _result;
				} finally {
					__db.k();
				}
			}
		}, $completion);
	}

	@Override
	public Object updateSegment(final DownloadSegmentEntity segment,
			final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				__db.e();
				try {
					int _total = 0;
					_total += __updateAdapterOfDownloadSegmentEntity.h(segment);
					__db.K();
					return _total;
				} finally {
					__db.k();
				}
			}
		}, $completion);
	}

	@Override
	public Object updateSegments(final List<DownloadSegmentEntity> segments,
			final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				__db.e();
				try {
					int _total = 0;
					_total += __updateAdapterOfDownloadSegmentEntity.i(segments);
					__db.K();
					return _total;
				} finally {
					__db.k();
				}
			}
		}, $completion);
	}

	@Override
	public Object deleteSegment(final DownloadSegmentEntity segment,
			final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				__db.e();
				try {
					int _total = 0;
					_total += __deletionAdapterOfDownloadSegmentEntity.h(segment);
					__db.K();
					return _total;
				} finally {
					__db.k();
				}
			}
		}, $completion);
	}

	@Override
	public Object deleteByTaskId(final String taskId, final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				// Parameters are bound before e() is called. The statement from a() is handed back
				// through f(_stmt) in the finally block, after k(), so it is returned even when
				// the write throws.
				final i_2 _stmt = __preparedStmtOfDeleteByTaskId.a();
				if (taskId == null) {
					_stmt.I1(1);
				} else {
					_stmt.S0(1, taskId);
				}
				__db.e();
				try {
					final Integer _result = _stmt.B();
					__db.K();
					return _result;
				} finally {
					__db.k();
					__preparedStmtOfDeleteByTaskId.f(_stmt);
				}
			}
		}, $completion);
	}

	@Override
	public Object updateStatus(final String taskId, final int index, final int status,
			final long updateTime, final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final i_2 _stmt = __preparedStmtOfUpdateStatus.a();
				// Binding order follows the placeholders: status, updateTime, taskId, index.
				_stmt.i1(1, status);
				_stmt.i1(2, updateTime);
				if (taskId == null) {
					_stmt.I1(3);
				} else {
					_stmt.S0(3, taskId);
				}
				_stmt.i1(4, index);
				__db.e();
				try {
					final Integer _result = _stmt.B();
					__db.K();
					return _result;
				} finally {
					__db.k();
					__preparedStmtOfUpdateStatus.f(_stmt);
				}
			}
		}, $completion);
	}

	@Override
	public Object updateDownloadedBytes(final String taskId, final int index,
			final long downloadedBytes, final long updateTime,
			final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final i_2 _stmt = __preparedStmtOfUpdateProgress.a();
				// Same placeholder order as updateStatus, with downloadedBytes in the first slot.
				_stmt.i1(1, downloadedBytes);
				_stmt.i1(2, updateTime);
				if (taskId == null) {
					_stmt.I1(3);
				} else {
					_stmt.S0(3, taskId);
				}
				_stmt.i1(4, index);
				__db.e();
				try {
					final Integer _result = _stmt.B();
					__db.K();
					return _result;
				} finally {
					__db.k();
					__preparedStmtOfUpdateProgress.f(_stmt);
				}
			}
		}, $completion);
	}

	@Override
	public kotlinx.coroutines.flow.Flow<List<DownloadSegmentEntity>> observeSegments(
			final String taskId) {
		// The statement is built and bound once, outside call(), so every run of call() queries
		// with the same taskId.
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? ORDER BY `index`";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		// The array names the one table this query reads.
		return k0_2.a(__db, false, new String[] {"download_segments"}, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
				try {
					// Column positions are looked up by name once, before the loop. The order of
					// columns returned by SELECT * therefore does not matter, but a renamed column
					// must be renamed here too.
					final int _cursorIndexOfId = b_2.e(_cursor, "id");
					final int _cursorIndexOfTaskId = b_2.e(_cursor, "taskId");
					final int _cursorIndexOfIndex = b_2.e(_cursor, "index");
					final int _cursorIndexOfUrl = b_2.e(_cursor, "url");
					final int _cursorIndexOfFilePath = b_2.e(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = b_2.e(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = b_2.e(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = b_2.e(_cursor, "status");
					final int _cursorIndexOfCreateTime = b_2.e(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = b_2.e(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = b_2.e(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = b_2.e(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = b_2.e(_cursor, "retryCount");
					// The list is presized to the row count, and no rows gives an empty list,
					// never null.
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
						// Any nonzero stored value reads as true, matching the 1 or 0 written on
						// insert and update.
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
				}
			}

			// The statement must outlive any single call(), so it is released here rather than in
			// the finally block above. The cursor is still closed after every run.
			@Override
			public void finalize() {
				_statement.release();
			}
		});
	}

	@Override
	public Object getSegments(final String taskId,
			final wf.d_2<? super List<DownloadSegmentEntity>> $completion) {
		// Rows come back ordered by `index`. This statement is released in the finally block after
		// one call(), so the Callable must not be run a second time.
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? ORDER BY `index`";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = b_2.e(_cursor, "id");
					final int _cursorIndexOfTaskId = b_2.e(_cursor, "taskId");
					final int _cursorIndexOfIndex = b_2.e(_cursor, "index");
					final int _cursorIndexOfUrl = b_2.e(_cursor, "url");
					final int _cursorIndexOfFilePath = b_2.e(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = b_2.e(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = b_2.e(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = b_2.e(_cursor, "status");
					final int _cursorIndexOfCreateTime = b_2.e(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = b_2.e(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = b_2.e(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = b_2.e(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = b_2.e(_cursor, "retryCount");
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

	@Override
	public Object getPendingSegments(final String taskId, final int limit,
			final wf.d_2<? super List<DownloadSegmentEntity>> $completion) {
		// Selects only status 0 rows, lowest `index` first, at most limit of them. A limit of 0
		// returns an empty list. In SQLite a negative LIMIT means no limit, so for example limit =
		// -1 returns every status 0 row of the task.
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? AND status = 0 ORDER BY `index` LIMIT ?";
		final y2_2 _statement = y2_2.b(_sql, 2);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		_statement.i1(2, limit);
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = b_2.e(_cursor, "id");
					final int _cursorIndexOfTaskId = b_2.e(_cursor, "taskId");
					final int _cursorIndexOfIndex = b_2.e(_cursor, "index");
					final int _cursorIndexOfUrl = b_2.e(_cursor, "url");
					final int _cursorIndexOfFilePath = b_2.e(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = b_2.e(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = b_2.e(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = b_2.e(_cursor, "status");
					final int _cursorIndexOfCreateTime = b_2.e(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = b_2.e(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = b_2.e(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = b_2.e(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = b_2.e(_cursor, "retryCount");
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

	@Override
	public Object getRunningSegments(final String taskId,
			final wf.d_2<? super List<DownloadSegmentEntity>> $completion) {
		// There is no ORDER BY, so the order of the returned rows is not defined. Callers that
		// need index order must sort the list themselves.
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? AND status = 1";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<List<DownloadSegmentEntity>>() {
			@Override
			public List<DownloadSegmentEntity> call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = b_2.e(_cursor, "id");
					final int _cursorIndexOfTaskId = b_2.e(_cursor, "taskId");
					final int _cursorIndexOfIndex = b_2.e(_cursor, "index");
					final int _cursorIndexOfUrl = b_2.e(_cursor, "url");
					final int _cursorIndexOfFilePath = b_2.e(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = b_2.e(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = b_2.e(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = b_2.e(_cursor, "status");
					final int _cursorIndexOfCreateTime = b_2.e(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = b_2.e(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = b_2.e(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = b_2.e(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = b_2.e(_cursor, "retryCount");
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

	@Override
	public Object getSegment(final String taskId, final int index,
			final wf.d_2<? super DownloadSegmentEntity> $completion) {
		// The result is null when no row matches. If several rows share taskId and `index`, only
		// the first one the cursor yields is returned.
		final String _sql = "SELECT * FROM download_segments WHERE taskId = ? AND `index` = ?";
		final y2_2 _statement = y2_2.b(_sql, 2);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		_statement.i1(2, index);
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<DownloadSegmentEntity>() {
			@Override
			public DownloadSegmentEntity call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
				try {
					final int _cursorIndexOfId = b_2.e(_cursor, "id");
					final int _cursorIndexOfTaskId = b_2.e(_cursor, "taskId");
					final int _cursorIndexOfIndex = b_2.e(_cursor, "index");
					final int _cursorIndexOfUrl = b_2.e(_cursor, "url");
					final int _cursorIndexOfFilePath = b_2.e(_cursor, "filePath");
					final int _cursorIndexOfTotalBytes = b_2.e(_cursor, "totalBytes");
					final int _cursorIndexOfDownloadedBytes = b_2.e(_cursor, "downloadedBytes");
					final int _cursorIndexOfStatus = b_2.e(_cursor, "status");
					final int _cursorIndexOfCreateTime = b_2.e(_cursor, "createTime");
					final int _cursorIndexOfUpdateTime = b_2.e(_cursor, "updateTime");
					final int _cursorIndexOfIsEncrypted = b_2.e(_cursor, "isEncrypted");
					final int _cursorIndexOfEncryptKey = b_2.e(_cursor, "encryptKey");
					final int _cursorIndexOfRetryCount = b_2.e(_cursor, "retryCount");
					final DownloadSegmentEntity _result;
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

	@Override
	public Object countSegments(final String taskId, final wf.d_2<? super Integer> $completion) {
		// COUNT(*) always produces exactly one non-null row, so a task with no segments yields 0.
		final String _sql = "SELECT COUNT(*) FROM download_segments WHERE taskId = ?";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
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

	@Override
	public Object countCompletedSegments(final String taskId,
			final wf.d_2<? super Integer> $completion) {
		// Counts only status 2 rows. With no match the result is 0, not null.
		final String _sql = "SELECT COUNT(*) FROM download_segments WHERE taskId = ? AND status = 2";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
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

	@Override
	public Object sumDownloadedBytes(final String taskId, final wf.d_2<? super Long> $completion) {
		// SUM over zero matching rows is NULL in SQL, so a task with no segments yields null, not
		// 0. Callers must handle null before doing arithmetic.
		final String _sql = "SELECT SUM(downloadedBytes) FROM download_segments WHERE taskId = ?";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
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

	@Override
	public Object sumTotalBytes(final String taskId, final wf.d_2<? super Long> $completion) {
		// Same NULL-on-empty rule as sumDownloadedBytes. For example, two segments with totalBytes
		// 100 and 250 give 350, and no segments give null.
		final String _sql = "SELECT SUM(totalBytes) FROM download_segments WHERE taskId = ?";
		final y2_2 _statement = y2_2.b(_sql, 1);
		if (taskId == null) {
			_statement.I1(1);
		} else {
			_statement.S0(1, taskId);
		}
		final CancellationSignal _cancellationSignal = c_2.a();
		return k0_2.b(__db, false, _cancellationSignal, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				final Cursor _cursor = c_2.f(__db, _statement, false, null);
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

	@Override
	public Object resetRunning(final String taskId, final long updateTime,
			final wf.d_2<? super Integer> $completion) {
		return k0_2.c(__db, true, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final i_2 _stmt = __preparedStmtOfResetRunning.a();
				// Placeholder order is updateTime, then taskId. The status and downloadedBytes
				// values are fixed in the SQL itself.
				_stmt.i1(1, updateTime);
				if (taskId == null) {
					_stmt.I1(2);
				} else {
					_stmt.S0(2, taskId);
				}
				__db.e();
				try {
					final Integer _result = _stmt.B();
					__db.K();
					return _result;
				} finally {
					__db.k();
					__preparedStmtOfResetRunning.f(_stmt);
				}
			}
		}, $completion);
	}
}
