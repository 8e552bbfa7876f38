/*
 * Shows Android notifications for download tasks. The two channels are registered when the object
 * is built, then updateNotification maps each DownloadState to a notify or cancel call under one
 * id per task, taken from the task id's hash plus NOTIFICATION_ID_OFFSET. Downloading posts an
 * ongoing progress notification, Error replaces it with a dismissible failure notice, and Paused
 * removes it. Completed removes it and, 200 ms later, posts a completion notice on the sounding
 * channel under the same id. Tapping any of the three opens AllDownloadActivity.
 */
package cn.zentetra.vod.download.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.zentetra.vod.R
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.ui.down.AllDownloadActivity

/**
 * 下载通知管理器
 * 显示下载进度和状态通知
 */
class DownloadNotificationService(private val context: Context) {

    private val notificationManager = NotificationManagerCompat.from(context)

    init {
        // Channels are registered before anything is posted, because on Android 8.0 and later a
        // notification on a channel that does not exist is not shown.
        createNotificationChannels()
    }

    /**
     * 更新下载进度通知
     */
    fun updateNotification(task: DownloadTask, state: DownloadState) {
        val notificationId = notificationId(task.id)

        when (state) {
            is DownloadState.Downloading -> {
                val notification = buildProgressNotification(task, state)
                notificationManager.notify(notificationId, notification)
            }
            is DownloadState.Completed -> {
                // The progress notification is removed at once; the completion notice is posted
                // 200 ms later on the main looper under the same id, so the task ends with a
                // notice the user can dismiss.
                cancel(notificationId)
                // 延迟发送完成通知
                Handler(Looper.getMainLooper()).postDelayed({
                    notificationManager.notify(notificationId, buildCompletedNotification(task))
                }, 200)
            }
            is DownloadState.Error -> {
                // A null error message is replaced by a fixed failure text; posting under the same
                // id replaces the progress notification.
                val notification = buildErrorNotification(task, state.error.message ?: "下载失败")
                notificationManager.notify(notificationId, notification)
            }
            is DownloadState.Paused -> {
                // Nothing is shown while paused; the next Downloading update posts a fresh
                // progress notification.
                cancel(notificationId)
            }
            else -> {
                // 其他状态不显示通知
            }
        }
    }

    /**
     * 格式化速度
     */
    private fun formatSpeed(speed: Long): String {
        // Picks the largest unit the value reaches, in binary multiples: 1536000 gives 1536000 /
        // 1048576 ≈ 1.46, shown as "1.5 MB/s"; 2048 gives "2.0 KB/s"; 500 stays "500 B/s".
        return when {
            speed >= 1024 * 1024 -> String.format("%.1f MB/s", speed / (1024.0 * 1024))
            speed >= 1024 -> String.format("%.1f KB/s", speed / 1024.0)
            else -> "$speed B/s"
        }
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannels() {
        // Channels are registered through the framework NotificationManager; registering an id
        // that already exists keeps the settings the user changed, so running this on every
        // construction does not reset them.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // 下载中通知渠道（无声音）
        val downloadChannel = NotificationChannel(
            DOWNLOAD_CHANNEL_ID,
            DOWNLOAD_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            // Low importance with sound, lights and vibration off keeps the frequent progress
            // updates silent.
            description = CHANNEL_DESCRIPTION
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
        }

        // 下载完成通知渠道（有声音）
        val completedChannel = NotificationChannel(
            COMPLETED_CHANNEL_ID,
            COMPLETED_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Default importance with badge, lights and vibration; the default sound stays because
            // it is not cleared.
            description = COMPLETED_CHANNEL_DESCRIPTION
            setShowBadge(true)
            enableLights(true)
            enableVibration(true)
        }

        notificationManager.createNotificationChannel(downloadChannel)
        notificationManager.createNotificationChannel(completedChannel)
    }

    /**
     * 构建下载进度通知
     */
    private fun buildProgressNotification(
        task: DownloadTask,
        state: DownloadState.Downloading
    ): Notification {
        // Progress is treated as a fraction and truncated: 0.456 gives 45, shown as "45%" and as
        // 45 of a 100-step bar.
        val progress = (state.progress * 100).toInt()
        val speedText = formatSpeed(state.speed)

        // 创建打开下载页面的 PendingIntent
        val intent = Intent(context, AllDownloadActivity::class.java)
        // The request code is the task id's hash, so tasks with distinct hashes get separate
        // PendingIntent records, and FLAG_UPDATE_CURRENT refreshes an existing one rather than
        // adding another.
        val pendingIntent = PendingIntent.getActivity(
            context,
            task.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing and not auto-cancelled, so the user cannot swipe it away; it leaves only through
        // cancel or by being replaced under the same id.
        return NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
            .setContentTitle("正在下载: ${task.title}")
            .setContentText("$speedText - $progress%")
            .setProgress(100, progress, false)
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * 构建下载完成通知
     */
    private fun buildCompletedNotification(task: DownloadTask): Notification {
        // 创建打开下载页面的 PendingIntent
        val intent = Intent(context, AllDownloadActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            task.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(context, COMPLETED_CHANNEL_ID)
            .setContentTitle("下载完成")
            .setContentText("${task.title} 下载完成")
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(Notification.DEFAULT_ALL) // 使用默认声音、震动等
            .build()
    }

    /**
     * 构建下载失败通知
     */
    private fun buildErrorNotification(task: DownloadTask, errorMessage: String): Notification {
        // 创建打开下载页面的 PendingIntent
        val intent = Intent(context, AllDownloadActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            task.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Failures go on the silent download channel, not the completed one, so they make no
        // sound.
        return NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
            .setContentTitle("下载失败")
            .setContentText("${task.title}: $errorMessage")
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    /**
     * 获取通知 ID
     */
    private fun notificationId(taskId: String): Int {
        // Example: a task id whose hashCode is -5 gets notification id 995; the Int addition wraps
        // on overflow.
        return taskId.hashCode() + NOTIFICATION_ID_OFFSET
    }

    /**
     * 取消通知
     */
    fun cancel(notificationId: Int) {
        // Takes the notification id, not the task id, so callers must pass a value derived the way
        // notificationId derives it.
        notificationManager.cancel(notificationId)
    }

    /**
     * 取消所有通知
     */
    fun cancelAll() {
        notificationManager.cancelAll()
    }

    companion object {
        const val DOWNLOAD_CHANNEL_ID = "download_channel"
        const val COMPLETED_CHANNEL_ID = "download_completed_channel"
        const val DOWNLOAD_CHANNEL_NAME = "下载通知"
        const val COMPLETED_CHANNEL_NAME = "下载完成通知"
        const val NOTIFICATION_ID_OFFSET = 1000
        const val CHANNEL_DESCRIPTION = "显示下载进度和状态"
        const val COMPLETED_CHANNEL_DESCRIPTION = "下载完成通知，包含声音提醒"
    }
}
