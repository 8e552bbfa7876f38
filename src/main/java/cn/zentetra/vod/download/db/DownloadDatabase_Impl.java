/*
 * Implements the download database on Room: it declares the SQLite schema for download tasks and
 * their segments, checks an existing file against that schema when it opens, and hands out one
 * lazily built DAO of each kind. createOpenHelper wires a RoomOpenHelper delegate whose hooks
 * create, drop, open, migrate and validate the tables. On open, the database handle is stored,
 * foreign keys are switched on, and invalidation tracking starts before any registered callback
 * runs. clearAllTables empties both tables in one transaction, then checkpoints and vacuums. Both
 * DAO getters lock on the same instance monitor.
 */
package cn.zentetra.vod.download.db;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import download.dao.DownloadTaskDao;
import download.dao.SegmentDao;
import download.dao.SegmentDaoImpl;
import download.dao.TaskDao;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.TableInfo;

public final class DownloadDatabase_Impl extends DownloadDatabase {
  /**
   * Both DAO fields stay null until their getter first runs; volatile lets the unlocked fast path
   * in the getters see a DAO that another thread has published.
   */
  public volatile TaskDao taskDao;
  public volatile SegmentDao segmentDao;

  @Override
  public void clearAllTables() {
    // Deleting and VACUUM block, so the assertion rejects calls made on the main thread.
    super.assertNotMainThread();
    androidx.sqlite.db.SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks are deferred to commit, so deleting task rows while segment rows still
      // reference them does not fail mid-transaction; by commit both tables are empty and no
      // violation remains.
      writableDatabase.execSQL("PRAGMA defer_foreign_keys = TRUE");
      writableDatabase.execSQL("DELETE FROM `download_tasks`");
      writableDatabase.execSQL("DELETE FROM `download_segments`");
      super.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, ending the transaction rolls back both
      // deletes.
      super.endTransaction();
      // A full WAL checkpoint moves logged pages into the main file so that the following VACUUM
      // can reclaim the freed space.
      writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the step is skipped when an enclosing
      // transaction is still open on this connection.
      if (!writableDatabase.inTransaction()) {
        writableDatabase.execSQL("VACUUM");
      }
    }
  }

  @Override
  public androidx.room.InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean no shadow tables and no views; observers are notified when either
    // named table changes.
    return new androidx.room.InvalidationTracker(this, new HashMap(0), new HashMap(0), "download_tasks", "download_segments");
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 4; the two hash strings passed after it are
    // compared with the stored value in room_master_table when the database opens.
    RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Tasks are keyed by a text id; the resolver, poster, header and file path columns may be
        // null, and every count and time column is NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `groupTitle` TEXT, `posterUrl` TEXT, `requestHeaders` TEXT, `resolverVodId` INTEGER, `resolverSourceIndex` INTEGER, `resolverUrlIndex` INTEGER, `resolverVodJson` TEXT, `resolverPlayFromJson` TEXT, `resolverPlaySessionId` TEXT, `state` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `filePath` TEXT, `isM3U8` INTEGER NOT NULL, `totalSegments` INTEGER NOT NULL, `completedSegments` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // ON DELETE CASCADE removes a task's segments when its row is deleted, but only while
        // foreign keys are on, which onOpen enables for each connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS `download_segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` TEXT NOT NULL, `index` INTEGER NOT NULL, `url` TEXT NOT NULL, `filePath` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, `encryptKey` TEXT, `retryCount` INTEGER NOT NULL, FOREIGN KEY(`taskId`) REFERENCES `download_tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_download_segments_taskId` ON `download_segments` (`taskId`)");
        // The unique (taskId, index) pair allows one row per segment position in a task, so a
        // second row with the same pair is rejected unless the insert carries a conflict clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_segments_taskId_index` ON `download_segments` (`taskId`, `index`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash that later opens compare against the expected one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '208b071a5848b7b327af6d6d7baf13db')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `download_tasks`");
        db.execSQL("DROP TABLE IF EXISTS `download_segments`");
        // Once both tables are dropped, every registered callback is told that a destructive
        // migration happened.
        if (DownloadDatabase_Impl.this.mCallbacks != null) {
          int size = DownloadDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < size; i++) {
            ((RoomDatabase.Callback) DownloadDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        if (DownloadDatabase_Impl.this.mCallbacks != null) {
          int size = DownloadDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < size; i++) {
            ((RoomDatabase.Callback) DownloadDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Keep the opened database and start tracking it before notifying the callbacks
        DownloadDatabase_Impl.this.mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // The tracker is started only after mDatabase is set, so user callbacks below see a fully
        // tracked database.
        DownloadDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (DownloadDatabase_Impl.this.mCallbacks != null) {
          int size = DownloadDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < size; i++) {
            ((RoomDatabase.Callback) DownloadDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Room's FTS sync triggers are dropped before any migration runs.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Column arguments are name, declared type, not-null flag, primary key position (0 for
        // none), default value and origin; "id" is the only key column, at position 1.
        HashMap<String, TableInfo.Column> map = new HashMap<>(22);
        map.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        map.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        map.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        map.put("groupTitle", new TableInfo.Column("groupTitle", "TEXT", false, 0, null, 1));
        map.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", false, 0, null, 1));
        map.put("requestHeaders", new TableInfo.Column("requestHeaders", "TEXT", false, 0, null, 1));
        map.put("resolverVodId", new TableInfo.Column("resolverVodId", "INTEGER", false, 0, null, 1));
        map.put("resolverSourceIndex", new TableInfo.Column("resolverSourceIndex", "INTEGER", false, 0, null, 1));
        map.put("resolverUrlIndex", new TableInfo.Column("resolverUrlIndex", "INTEGER", false, 0, null, 1));
        map.put("resolverVodJson", new TableInfo.Column("resolverVodJson", "TEXT", false, 0, null, 1));
        map.put("resolverPlayFromJson", new TableInfo.Column("resolverPlayFromJson", "TEXT", false, 0, null, 1));
        map.put("resolverPlaySessionId", new TableInfo.Column("resolverPlaySessionId", "TEXT", false, 0, null, 1));
        map.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
        map.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", true, 0, null, 1));
        map.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, 1));
        map.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0, null, 1));
        map.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
        map.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, 1));
        map.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, 1));
        map.put("isM3U8", new TableInfo.Column("isM3U8", "INTEGER", true, 0, null, 1));
        map.put("totalSegments", new TableInfo.Column("totalSegments", "INTEGER", true, 0, null, 1));
        map.put("completedSegments", new TableInfo.Column("completedSegments", "INTEGER", true, 0, null, 1));
        TableInfo expectedTasks = new TableInfo("download_tasks", map, new HashSet(0), new HashSet(0));
        TableInfo existingTasks = TableInfo.read(db, "download_tasks");
        // On a mismatch the result carries the expected and found layouts, and Room fails the open
        // with that message instead of using a stale schema.
        if (!expectedTasks.equals(existingTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "download_tasks(cn.zentetra.vod.download.db.entity.DownloadTaskEntity).\n Expected:\n" + expectedTasks + "\n Found:\n" + existingTasks);
        }
        HashMap<String, TableInfo.Column> map2 = new HashMap<>(13);
        map2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        map2.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 0, null, 1));
        map2.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, 1));
        map2.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        map2.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
        map2.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", true, 0, null, 1));
        map2.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, 1));
        map2.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        map2.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
        map2.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, 1));
        map2.put("isEncrypted", new TableInfo.Column("isEncrypted", "INTEGER", true, 0, null, 1));
        map2.put("encryptKey", new TableInfo.Column("encryptKey", "TEXT", false, 0, null, 1));
        map2.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, 1));
        HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(1);
        // The referenced table, ON DELETE CASCADE and ON UPDATE NO ACTION mirror the segment
        // table's DDL; any difference there makes validation fail.
        hashSet.add(new TableInfo.ForeignKey("download_tasks", "CASCADE", "NO ACTION", Arrays.asList("taskId"), Arrays.asList("id")));
        HashSet<TableInfo.Index> hashSet2 = new HashSet<>(2);
        hashSet2.add(new TableInfo.Index("index_download_segments_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        hashSet2.add(new TableInfo.Index("index_download_segments_taskId_index", true, Arrays.asList("taskId", "index"), Arrays.asList("ASC", "ASC")));
        TableInfo expectedSegments = new TableInfo("download_segments", map2, hashSet, hashSet2);
        TableInfo existingSegments = TableInfo.read(db, "download_segments");
        // A valid result comes back only when both tables match; the task table was checked first
        // and returned early on a mismatch.
        if (expectedSegments.equals(existingSegments)) {
          return new RoomOpenHelper.ValidationResult(true, null);
        }
        return new RoomOpenHelper.ValidationResult(false, "download_segments(cn.zentetra.vod.download.db.entity.DownloadSegmentEntity).\n Expected:\n" + expectedSegments + "\n Found:\n" + existingSegments);
      }
    }, "208b071a5848b7b327af6d6d7baf13db", "8a79c78961480731a5d93e3789166be0");
    // The configured factory builds the real helper with the RoomOpenHelper as its callback, so
    // the version check and delegate hooks run on first open.
    return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build());
  }

  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(@androidx.annotation.NonNull Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, so any schema change depends on migrations supplied
    // elsewhere.
    return Arrays.asList(new androidx.room.migration.Migration[0]);
  }

  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface is mapped to the type converter classes it needs, so Room can check at
    // build time that those converters were provided.
    HashMap map = new HashMap();
    map.put(TaskDao.class, DownloadTaskDao.getRequiredConverters());
    map.put(SegmentDao.class, SegmentDaoImpl.emptyClassList());
    return map;
  }

  @Override
  public TaskDao getTaskDao() {
    TaskDao newTaskDao;
    // Fast path: once the DAO is published, no lock is taken.
    if (this.taskDao != null) {
      return this.taskDao;
    }
    synchronized (this) {
      // Re-checking under the lock ensures that two racing first calls build only one
      // DownloadTaskDao, and both return it.
      if (this.taskDao == null) {
        this.taskDao = new DownloadTaskDao(this);
      }
      newTaskDao = this.taskDao;
    }
    return newTaskDao;
  }

  @Override
  public SegmentDao getSegmentDao() {
    SegmentDao newSegmentDao;
    // Same double-checked pattern as getTaskDao, sharing the instance monitor.
    if (this.segmentDao != null) {
      return this.segmentDao;
    }
    synchronized (this) {
      if (this.segmentDao == null) {
        this.segmentDao = new SegmentDaoImpl(this);
      }
      newSegmentDao = this.segmentDao;
    }
    return newSegmentDao;
  }
}
