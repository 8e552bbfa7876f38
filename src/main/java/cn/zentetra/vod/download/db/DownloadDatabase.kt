package cn.zentetra.vod.download.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import download.dao.SegmentDao
import download.dao.TaskDao
import download.entity.DownloadSegmentEntity
import download.entity.DownloadTaskEntity

@Database(
    entities = [DownloadTaskEntity::class, DownloadSegmentEntity::class],
    version = 4,
    exportSchema = true
)
abstract class DownloadDatabase : RoomDatabase() {

    abstract fun getTaskDao(): TaskDao

    abstract fun getSegmentDao(): SegmentDao

    companion object {

        const val DATABASE_NAME = "download.db"


        @Volatile
        private var instance: DownloadDatabase? = null

        @JvmStatic
        fun getDatabase(context: Context): DownloadDatabase {
            // Once built, the cached instance is returned without taking the lock. Otherwise the
            // cache is checked again while holding the companion's lock, and only if it is still
            // empty is a new database built and cached.
            return instance ?: synchronized(this) {
                instance?.let { return it }
                // The application context is used, so the cached instance never holds an Activity.
                // Destructive fallback means that on a version change with no migration, all
                // stored tasks and segments are dropped.
                val newInstance = Room.databaseBuilder(
                    context.applicationContext,
                    DownloadDatabase::class.java,
                    DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .addCallback(DatabaseCallback())
                    .build()

                instance = newInstance
                newInstance
            }
        }
        class DatabaseCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
            }
        }
    }
}
