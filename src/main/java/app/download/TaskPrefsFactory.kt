/*
 * Function object returning the private "download_tasks" SharedPreferences from the application
 * context on each invocation.
 */
package app.download

import android.content.Context
import android.content.SharedPreferences
import cn.zentetra.vod.App

/**
 * SharedPreferences 工厂
 */
object TaskPrefsFactory : () -> SharedPreferences {
    override operator fun invoke(): SharedPreferences {
        val context = App.get()
        return context.getSharedPreferences("download_tasks", Context.MODE_PRIVATE)
    }
}
