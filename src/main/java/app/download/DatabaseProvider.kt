/*
 * Function object that returns DownloadDatabase.getDatabase for the application context from
 * App.get on each invocation.
 */
package app.download

import cn.zentetra.vod.App
import cn.zentetra.vod.download.db.DownloadDatabase

/**
 * 数据库实例提供者
 */
object DatabaseProvider : () -> DownloadDatabase {
    override operator fun invoke(): DownloadDatabase {
        val context = App.get()
        return DownloadDatabase.getDatabase(context)
    }
}
