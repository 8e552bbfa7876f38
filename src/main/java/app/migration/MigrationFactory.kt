/*
 * Builds a CallbackMigration from versions and a callback; @JvmStatic lets Java callers call it
 * directly on MigrationFactory.
 */
package app.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 创建基于回调的 Migration
 */
object MigrationFactory {
    @JvmStatic
    fun createMigration(
        startVersion: Int,
        endVersion: Int,
        migrate: (SupportSQLiteDatabase) -> Unit
    ): Migration {
        return CallbackMigration(startVersion, endVersion, migrate)
    }
}
