package app.download

import download.dao.SegmentDao
import download.dao.TaskDao

/**
 * The DAOs of the download database (DatabaseProvider's instance), for code outside the
 * repository.
 */
object DownloadDbHelper {
    val taskDao: TaskDao
        get() = DatabaseProvider().getTaskDao()

    val segmentDao: SegmentDao
        get() = DatabaseProvider().getSegmentDao()
}
