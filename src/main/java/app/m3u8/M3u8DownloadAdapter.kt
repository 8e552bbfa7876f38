/*
 * Bridges download and delete requests to a DownloadManager set through setDownloadManager; until
 * one is set, every manager call is skipped. startDownload registers listeners per task ID from
 * UrlUtils.toTaskId. It also gives the manager a callback that turns each DownloadTask event into
 * a DownloadInfo for those listeners. completedUrls holds tasks that reported a start but no end,
 * which lets startDownload and removeCompleted cancel them.
 */
package app.m3u8

import android.content.Context
import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import model.DownloadInfo
import model.DownloadOptions
import util.UrlUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class M3u8DownloadAdapter private constructor() {
    private val tag = "M3U8DownloaderProAdapter"

    // 任务监听器管理（任务ID -> 监听器列表）
    private val listeners = ConcurrentHashMap<String, MutableList<DownloadListener>>()

    // 正在下载的任务（任务ID -> 原始URL）
    private val completedUrls = ConcurrentHashMap<String, String>()

    // M3U8下载管理器实例
    private var manager: DownloadManager? = null


    /**
     * 任务状态回调接口
     */
    interface DownloadCallback {
        /** 任务准备就绪 */
        fun onPrepared(task: DownloadTask)

        /** 下载失败 */
        fun onFailure(task: DownloadTask, e: Throwable)

        /** 下载开始 */
        fun onStarted(task: DownloadTask)

        /** 下载进度更新 */
        fun onProgress(task: DownloadTask, progress: Float, size: Long)

        /** 下载完成 */
        fun onComplete(task: DownloadTask)
    }

    /**
     * 任务数据类
     */
    data class DownloadTask(
        val id: String,
        val url: String,
        val title: String,
        val posterUrl: String?,
        val filePath: String?
    )

    /**
     * 下载管理器接口
     */
    interface DownloadManager {
        /** 开始下载任务 */
        fun startTask(url: String, name: String, posterUrl: String, callback: DownloadCallback)

        /** 取消任务 */
        fun cancelTask(taskId: String)

        /** 删除任务 */
        fun deleteTask(taskId: String)

        /** 获取任务对应的文件 */
        fun getTaskFile(taskId: String): File?

        /** 添加下载任务 */
        fun showNotification(context: Context, url: String, name: String, imgUrl: String)

        /** 标记任务已完成 */
        fun markCompleted(taskId: String)
    }

    /**
     * 交由下载管理器添加下载任务
     */
    fun showNotification(context: Context, url: String, name: String, imgUrl: String) {
        manager?.showNotification(context, url, name, imgUrl)
    }

    /**
     * 为任务添加下载监听器
     */
    fun addListener(taskUrl: String, listener: DownloadListener) {
        val taskId = UrlUtils.toTaskId(taskUrl)
        // getOrPut creates the list on first use; the contains check keeps an equal listener from
        // being added twice and getting every event twice.
        val taskListeners = listeners.getOrPut(taskId) { mutableListOf() }
        if (!taskListeners.contains(listener)) {
            taskListeners.add(listener)
        }
    }

    /**
     * 取消正在下载的任务
     */
    fun removeCompleted(url: String) {
        val taskId = UrlUtils.toTaskId(url)
        // Only tasks that reported a start are cancelled; for an unknown or finished URL this does
        // nothing.
        if (completedUrls.containsKey(taskId)) {
            manager?.cancelTask(taskId)
            completedUrls.remove(taskId)
        }
    }

    /**
     * 批量丢弃任务
     */
    fun discardTasks(urls: List<String>) {
        removeCompletedAll(urls)
    }

    /**
     * 丢弃单个任务
     */
    fun discardTask(url: String) {
        removeCompleted(url)
    }

    /**
     * 批量取消正在下载的任务
     */
    fun removeCompletedAll(urls: List<String>) {
        urls.forEach { removeCompleted(it) }
    }

    /**
     * 初始化适配器
     */
    fun initialize(context: Context) {
    }

    /**
     * 删除下载任务及相关资源
     */
    fun deleteTask(url: String, callback: DeleteListener?) {
        val taskId = UrlUtils.toTaskId(url)
        // Runs outside the try block, so an exception from cancelTask reaches the caller and the
        // callback gets no onError.
        removeCompleted(url)

        try {
            callback?.onStart()
            // On failure the callback gets onCancel then onError and the task's listeners stay
            // registered; with no manager set, the delete is skipped yet onSuccess is still
            // reported.
            manager?.deleteTask(taskId)
            listeners.remove(taskId)
            callback?.onSuccess()
        } catch (e: Exception) {
            Log.e(tag, "删除任务失败: ${e.message}", e)
            callback?.onCancel()
            callback?.onError(e)
        }
    }

    /**
     * 批量删除下载任务
     */
    fun deleteTasks(urls: List<String>, callback: DeleteListener?) {
        if (urls.isEmpty()) {
            callback?.onSuccess()
            return
        }

        // For [a, b, c] this deletes a with a chain holding [b, c]; on success the chain calls
        // back with [b, c], then [c], and the caller's onSuccess fires once, after c.
        deleteTask(urls[0], DeleteChainListener(callback, urls.subList(1, urls.size), this))
    }

    /**
     * 构建下载请求参数
     */
    private fun buildRequest(task: DownloadTask): DownloadInfo {
        val info = DownloadInfo(task.url)
        info.setName(task.title)
        info.setPoster(task.posterUrl)
        val options = DownloadOptions().apply {
            if (task.filePath != null) {
                setFilePath(task.filePath)
                // A null filePath leaves the options at their defaults; otherwise the directory is
                // the file's parent, e.g. /d/v/index.m3u8 gives /d/v.
                setDirectory(File(task.filePath).parent)
            }
        }
        info.setOptions(options)
        return info
    }

    /**
     * 删除本地文件
     */
    fun deleteLocalFile(url: String, callback: DeleteListener?) {
        val taskId = UrlUtils.toTaskId(url)

        try {
            callback?.onStart()
            manager?.getTaskFile(taskId)?.let { savePath ->
                if (savePath.exists()) {
                    val saveDir = savePath.parentFile
                    if (saveDir?.exists() == true) {
                        // Deletes the task file's whole parent directory, not just the file; if
                        // either is missing nothing is deleted, yet onSuccess is still reported.
                        FileUtils.delete(saveDir)
                    }
                }
            }
            callback?.onSuccess()
        } catch (e: Exception) {
            Log.e(tag, "删除本地文件失败: ${e.message}", e)
            callback?.onCancel()
            callback?.onError(e)
        }
    }

    /**
     * 启动下载任务（任务正在下载时改为取消）
     */
    fun startDownload(url: String, name: String, posterUrl: String, listener: DownloadListener?) {
        val taskId = UrlUtils.toTaskId(url)

        // A task that started and has not finished is cancelled instead, so a second call acts as
        // a toggle and its listener is not added.
        if (completedUrls.containsKey(taskId)) {
            removeCompleted(url)
            return
        }

        listener?.let { addListener(url, it) }

        manager?.startTask(url, name, posterUrl, object : DownloadCallback {
            override fun onPrepared(task: DownloadTask) {
                // Each event returns early when the task has no listeners, skipping its
                // bookkeeping too; in onStarted that leaves completedUrls unset, so the toggle
                // cannot cancel the task.
                val taskListeners = listeners[taskId] ?: return
                val request = buildRequest(task)
                taskListeners.forEach { it.onPrepared(request) }
                completedUrls.remove(taskId)
            }

            override fun onFailure(task: DownloadTask, e: Throwable) {
                val taskListeners = listeners[taskId] ?: return
                val request = buildRequest(task)
                taskListeners.forEach { it.onError(e) }
                completedUrls.remove(taskId)
            }

            override fun onStarted(task: DownloadTask) {
                val taskListeners = listeners[taskId] ?: return
                val downloadTask = buildRequest(task)
                taskListeners.forEach { it.onStatus(1, 0) }
                completedUrls[taskId] = url
            }

            override fun onProgress(task: DownloadTask, progress: Float, size: Long) {
                val taskListeners = listeners[taskId] ?: return
                val request = buildRequest(task)
                request.setProgress(progress)
                request.setTotal(size)
                taskListeners.forEach {
                    // Each listener gets onStart before every progress update, carrying a fresh
                    // DownloadInfo with the manager's progress and size.
                    it.onStart(request)
                    it.onProgress(request, 100, 1, 1, 1, task.url)
                }
            }

            override fun onComplete(task: DownloadTask) {
                val taskListeners = listeners[taskId] ?: return
                val request = buildRequest(task)
                request.setProgress(1.0f)
                taskListeners.forEach {
                    it.onStart(request)
                    it.onComplete(request.getFilePath())
                }
                completedUrls.remove(taskId)
                // After listeners are told, the task leaves the in-progress map and is marked
                // completed; the refresh broadcast is sent only when ContextProvider returns a
                // context.
                manager?.markCompleted(taskId)
                ContextProvider.get()?.sendBroadcast(Intent().apply { action = "acton_refresh" })
            }
        })
    }

    /**
     * 设置下载管理器
     */
    fun setDownloadManager(manager: DownloadManager) {
        this.manager = manager
    }

    /** 单例持有者 */
    private object SingletonHolder {
        /**
         * Built on first access to SingletonHolder, so getInstance always returns this one
         * instance.
         */
        val adapter = M3u8DownloadAdapter()
    }

    companion object {
        @JvmStatic
        fun getInstance(): M3u8DownloadAdapter {
            return SingletonHolder.adapter
        }
    }
}
