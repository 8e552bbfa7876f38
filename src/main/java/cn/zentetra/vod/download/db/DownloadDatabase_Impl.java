package cn.zentetra.vod.download.db;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import download.dao.DownloadTaskDao;
import download.dao.SegmentDao;
import download.dao.SegmentDaoImpl;
import download.dao.TaskDao;

import h2.o0_2;
import h2.u2_2;
import h2.x2_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import l2.h_2;

public final class DownloadDatabase_Impl extends DownloadDatabase {
  public volatile TaskDao taskDao;
  public volatile SegmentDao segmentDao;

  @Override
  public void f() {
    super.c();
    n2.e_2 writableDatabase = super.p().getWritableDatabase();
    try {
      super.e();
      // Foreign key checks wait until commit, so deleting tasks before their segments does not
      // fail partway through the transaction.
      writableDatabase.w("PRAGMA defer_foreign_keys = TRUE");
      writableDatabase.w("DELETE FROM `download_tasks`");
      writableDatabase.w("DELETE FROM `download_segments`");
      super.K();
    } finally {
      super.k();
      // The checkpoint runs after the transaction has ended, and its result is closed at once.
      writableDatabase.w1("PRAGMA wal_checkpoint(FULL)").close();
      if (!writableDatabase.M1()) {
        // VACUUM rebuilds the file to release the pages the deletes freed, and SQLite rejects it
        // inside an open transaction.
        writableDatabase.w("VACUUM");
      }
    }
  }

  @Override
  public androidx.room.c_2 i() {
    return new androidx.room.c_2(this, new HashMap(0), new HashMap(0), "download_tasks", "download_segments");
  }

  @Override
  public SupportSQLiteOpenHelper j(o0_2 configuration) {
    x2_2 openHelper = new x2_2(configuration, new x2_2.a_2(4) {
      @Override
      public void a(n2.e_2 db) {
        // Every column here, with its type and NOT NULL flag, must match the expected map in g, or
        // the check on open fails.
        db.w("CREATE TABLE IF NOT EXISTS `download_tasks` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `groupTitle` TEXT, `posterUrl` TEXT, `requestHeaders` TEXT, `resolverVodId` INTEGER, `resolverSourceIndex` INTEGER, `resolverUrlIndex` INTEGER, `resolverVodJson` TEXT, `resolverPlayFromJson` TEXT, `resolverPlaySessionId` TEXT, `state` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `filePath` TEXT, `isM3U8` INTEGER NOT NULL, `totalSegments` INTEGER NOT NULL, `completedSegments` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // ON DELETE CASCADE removes a task's segments along with the task, but only on connections
        // where foreign keys are switched on.
        db.w("CREATE TABLE IF NOT EXISTS `download_segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` TEXT NOT NULL, `index` INTEGER NOT NULL, `url` TEXT NOT NULL, `filePath` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, `encryptKey` TEXT, `retryCount` INTEGER NOT NULL, FOREIGN KEY(`taskId`) REFERENCES `download_tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.w("CREATE INDEX IF NOT EXISTS `index_download_segments_taskId` ON `download_segments` (`taskId`)");
        // A task cannot hold two segments with the same index, so inserting a duplicate (taskId,
        // index) pair fails.
        db.w("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_segments_taskId_index` ON `download_segments` (`taskId`, `index`)");
        db.w("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash is the same string passed as the first hash at the end of this helper's
        // construction, so keep the two equal.
        db.w("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '208b071a5848b7b327af6d6d7baf13db')");
      }

      @Override
      public void b(n2.e_2 db) {
        // Both tables are dropped with all their rows before the callbacks run.
        db.w("DROP TABLE IF EXISTS `download_tasks`");
        db.w("DROP TABLE IF EXISTS `download_segments`");
        if (DownloadDatabase_Impl.this.h != null) {
          int size = DownloadDatabase_Impl.this.h.size();
          for (int i = 0; i < size; i++) {
            ((u2_2.b_2) DownloadDatabase_Impl.this.h.get(i)).b(db);
          }
        }
      }

      @Override
      public void c(n2.e_2 db) {
        if (DownloadDatabase_Impl.this.h != null) {
          int size = DownloadDatabase_Impl.this.h.size();
          for (int i = 0; i < size; i++) {
            ((u2_2.b_2) DownloadDatabase_Impl.this.h.get(i)).a(db);
          }
        }
      }

      @Override
      public void d(n2.e_2 db) {
        // Keep the opened database and start tracking it before notifying the callbacks
        DownloadDatabase_Impl.this.a = db;
        // SQLite leaves foreign keys off on each new connection, so the cascade from tasks to
        // segments depends on this line running on every open.
        db.w("PRAGMA foreign_keys = ON");
        DownloadDatabase_Impl.this.A(db);
        if (DownloadDatabase_Impl.this.h != null) {
          int size = DownloadDatabase_Impl.this.h.size();
          for (int i = 0; i < size; i++) {
            ((u2_2.b_2) DownloadDatabase_Impl.this.h.get(i)).c(db);
          }
        }
      }

      @Override
      public void e(n2.e_2 db) {
      }

      @Override
      public void f(n2.e_2 db) {
        l2.c_2.b(db);
      }

      @Override
      public x2_2.b_2 g(n2.e_2 db) {
        // Exactly 22 columns, matching the CREATE statement for download_tasks, and id is the only
        // one with primary key position 1.
        HashMap<String, h_2.a_2> map = new HashMap<>(22);
        map.put("id", new h_2.a_2("id", "TEXT", true, 1, null, 1));
        map.put("url", new h_2.a_2("url", "TEXT", true, 0, null, 1));
        map.put("title", new h_2.a_2("title", "TEXT", true, 0, null, 1));
        map.put("groupTitle", new h_2.a_2("groupTitle", "TEXT", false, 0, null, 1));
        map.put("posterUrl", new h_2.a_2("posterUrl", "TEXT", false, 0, null, 1));
        map.put("requestHeaders", new h_2.a_2("requestHeaders", "TEXT", false, 0, null, 1));
        map.put("resolverVodId", new h_2.a_2("resolverVodId", "INTEGER", false, 0, null, 1));
        map.put("resolverSourceIndex", new h_2.a_2("resolverSourceIndex", "INTEGER", false, 0, null, 1));
        map.put("resolverUrlIndex", new h_2.a_2("resolverUrlIndex", "INTEGER", false, 0, null, 1));
        map.put("resolverVodJson", new h_2.a_2("resolverVodJson", "TEXT", false, 0, null, 1));
        map.put("resolverPlayFromJson", new h_2.a_2("resolverPlayFromJson", "TEXT", false, 0, null, 1));
        map.put("resolverPlaySessionId", new h_2.a_2("resolverPlaySessionId", "TEXT", false, 0, null, 1));
        map.put("state", new h_2.a_2("state", "TEXT", true, 0, null, 1));
        map.put("totalBytes", new h_2.a_2("totalBytes", "INTEGER", true, 0, null, 1));
        map.put("downloadedBytes", new h_2.a_2("downloadedBytes", "INTEGER", true, 0, null, 1));
        map.put("speed", new h_2.a_2("speed", "INTEGER", true, 0, null, 1));
        map.put("createTime", new h_2.a_2("createTime", "INTEGER", true, 0, null, 1));
        map.put("updateTime", new h_2.a_2("updateTime", "INTEGER", true, 0, null, 1));
        map.put("filePath", new h_2.a_2("filePath", "TEXT", false, 0, null, 1));
        map.put("isM3U8", new h_2.a_2("isM3U8", "INTEGER", true, 0, null, 1));
        map.put("totalSegments", new h_2.a_2("totalSegments", "INTEGER", true, 0, null, 1));
        map.put("completedSegments", new h_2.a_2("completedSegments", "INTEGER", true, 0, null, 1));
        h_2 expectedTasks = new h_2("download_tasks", map, new HashSet(0), new HashSet(0));
        h_2 existingTasks = h_2.a(db, "download_tasks");
        // A mismatch is returned as a failed result carrying both table descriptions, and the
        // segments table is not checked.
        if (!expectedTasks.equals(existingTasks)) {
          return new x2_2.b_2(false, "download_tasks(cn.zentetra.vod.download.db.entity.DownloadTaskEntity).\n Expected:\n" + expectedTasks + "\n Found:\n" + existingTasks);
        }
        HashMap<String, h_2.a_2> map2 = new HashMap<>(13);
        map2.put("id", new h_2.a_2("id", "INTEGER", true, 1, null, 1));
        map2.put("taskId", new h_2.a_2("taskId", "TEXT", true, 0, null, 1));
        map2.put("index", new h_2.a_2("index", "INTEGER", true, 0, null, 1));
        map2.put("url", new h_2.a_2("url", "TEXT", true, 0, null, 1));
        map2.put("filePath", new h_2.a_2("filePath", "TEXT", true, 0, null, 1));
        map2.put("totalBytes", new h_2.a_2("totalBytes", "INTEGER", true, 0, null, 1));
        map2.put("downloadedBytes", new h_2.a_2("downloadedBytes", "INTEGER", true, 0, null, 1));
        map2.put("status", new h_2.a_2("status", "INTEGER", true, 0, null, 1));
        map2.put("createTime", new h_2.a_2("createTime", "INTEGER", true, 0, null, 1));
        map2.put("updateTime", new h_2.a_2("updateTime", "INTEGER", true, 0, null, 1));
        map2.put("isEncrypted", new h_2.a_2("isEncrypted", "INTEGER", true, 0, null, 1));
        map2.put("encryptKey", new h_2.a_2("encryptKey", "TEXT", false, 0, null, 1));
        map2.put("retryCount", new h_2.a_2("retryCount", "INTEGER", true, 0, null, 1));
        HashSet<h_2.b_2> hashSet = new HashSet<>(1);
        // This mirrors the foreign key in the CREATE statement: CASCADE on delete and NO ACTION on
        // update, from taskId to id.
        hashSet.add(new h_2.b_2("download_tasks", "CASCADE", "NO ACTION", Arrays.asList("taskId"), Arrays.asList("id")));
        HashSet<h_2.d_2> hashSet2 = new HashSet<>(2);
        // Both indexes must exist with the same uniqueness, columns and ascending order as the
        // CREATE INDEX statements.
        hashSet2.add(new h_2.d_2("index_download_segments_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        hashSet2.add(new h_2.d_2("index_download_segments_taskId_index", true, Arrays.asList("taskId", "index"), Arrays.asList("ASC", "ASC")));
        h_2 expectedSegments = new h_2("download_segments", map2, hashSet, hashSet2);
        h_2 existingSegments = h_2.a(db, "download_segments");
        // Success is reported only when both tables match.
        if (expectedSegments.equals(existingSegments)) {
          return new x2_2.b_2(true, null);
        }
        return new x2_2.b_2(false, "download_segments(cn.zentetra.vod.download.db.entity.DownloadSegmentEntity).\n Expected:\n" + expectedSegments + "\n Found:\n" + existingSegments);
      }
    }, "208b071a5848b7b327af6d6d7baf13db", "8a79c78961480731a5d93e3789166be0");
    return configuration.a.a(SupportSQLiteOpenHelper.Configuration.a(configuration.b).c(configuration.c).b(openHelper).a());
  }

  @Override
  public List<j2.b_2> l(@d.o0_2 Map<Class<? extends j2.a_2>, j2.a_2> autoMigrationSpecsMap) {
    return Arrays.asList(new j2.b_2[0]);
  }

  @Override
  public Set<Class<? extends j2.a_2>> r() {
    return new HashSet();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> s() {
    HashMap map = new HashMap();
    map.put(TaskDao.class, DownloadTaskDao.getRequiredConverters());
    map.put(SegmentDao.class, SegmentDaoImpl.emptyClassList());
    return map;
  }

  @Override
  public TaskDao getTaskDao() {
    TaskDao newTaskDao;
    // The volatile field is read without the lock first, so callers after the first one never
    // block.
    if (this.taskDao != null) {
      return this.taskDao;
    }
    synchronized (this) {
      // A second check under the lock stops two racing threads from each creating a DAO, so only
      // one instance is ever stored.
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
    // Same double-checked creation as getTaskDao, so only one segment DAO is ever stored.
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
