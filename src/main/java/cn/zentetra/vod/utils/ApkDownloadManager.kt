/*
 * Downloads an APK into an AppUpdates folder under the public Downloads directory on a background
 * coroutine, then reports the file path to a listener and can start installing it. startDownload
 * creates an ApkRangeDownloader and a job in a shared IO scope, passes progress percentages on,
 * and reports success or failure to DownloadListener. cancelDownload and release tear down that
 * downloader and job. installApk is a separate step the caller runs, for example with the path
 * from onDownloadSuccess or downloadedPath, and it reports its own failures through the same
 * onDownloadFailed callback.
 */
package cn.zentetra.vod.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import app.session.ApkRangeDownloader
import app.session.InstallPermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

/**
 * APK 下载管理器
 * 支持文件下载、安装、安装权限检查
 */
class ApkDownloadManager private constructor(private val context: Context) {
    private var downloadListener: DownloadListener? = null
    /**
     * SupervisorJob keeps one failed download from cancelling the whole scope, so later
     * startDownload calls can still launch. The job runs on the IO dispatcher, so success and
     * failure callbacks arrive off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var downloadJob: Job? = null
    private var downloader: ApkRangeDownloader? = null
    /**
     * Set only after a download ends with a non-empty file, and reset to null when each new
     * download starts, so a path from an earlier run is not exposed during a new one.
     */
    var downloadedPath: String? = null
        private set

    interface DownloadListener {
        fun onDownloadSuccess(path: String)  // 返回文件路径
        fun onDownloadFailed(message: String)
    }

    interface ProgressListener {
        /** 下载进度（百分比） */
        fun onProgress(percent: Int)
    }

    companion object {
        private const val TAG = "ApkDownloadManager"
        private const val DOWNLOAD_DIR = "AppUpdates"

        /**
         * 创建实例
         */
        fun create(context: Context): ApkDownloadManager {
            return ApkDownloadManager(context.applicationContext)
        }
    }

    private var progressListener: ProgressListener? = null

    fun cancelDownload() {
        // The downloader is cancelled before the job so a transfer blocked inside download is told
        // to stop. If that surfaces as an InterruptedException or a message containing 取消,
        // startDownload only logs it and calls no listener.
        downloader?.cancel()
        downloadJob?.cancel()
        downloadJob = null
        downloader = null
    }

    fun release() {
        cancelDownload()
        // Listeners are cleared after cancelling, so a coroutine that is still unwinding finds
        // null listeners and notifies nobody.
        downloadListener = null
        progressListener = null
    }

    fun installApk(filePath: String) {
        try {
            Log.d(TAG, "开始安装 APK: $filePath")
            val file = File(filePath)
            Log.d(TAG, "文件检查 - 存在: ${file.exists()}, 大小: ${file.length()}, 可读: ${file.canRead()}")
            
            if (!file.exists()) {
                Log.e(TAG, "APK 文件不存在: $filePath")
                downloadListener?.onDownloadFailed("APK文件不存在")
                return
            }
            
            val hasPermission = InstallPermissionHelper.canInstallPackages(context)
            Log.d(TAG, "安装权限检查: $hasPermission")
            
            // Without the permission the install is still attempted, under its own catch, and the
            // method returns here. The outer catch covers the file checks and the install with
            // permission.
            if (!hasPermission) {
                Log.e(TAG, "缺少安装未知应用权限，尝试直接安装触发权限申请")
                try {
                    InstallPermissionHelper.installApk(context, file)
                    Log.d(TAG, "APK 安装请求已发送，等待用户授权")
                } catch (e: Exception) {
                    Log.e(TAG, "安装 APK 失败", e)
                    downloadListener?.onDownloadFailed("安装失败: ${e.message}")
                }
                return
            }
            
            Log.d(TAG, "调用 InstallPermissionHelper 安装 APK")
            InstallPermissionHelper.installApk(context, file)
            Log.d(TAG, "APK 安装请求已发送")
        } catch (e: Exception) {
            Log.e(TAG, "安装 APK 失败", e)
            downloadListener?.onDownloadFailed("安装失败: ${e.message}")
        }
    }

    /**
     * 设置下载完成监听器
     */
    fun setDownloadListener(listener: DownloadListener?) {
        Log.d(TAG, "设置下载完成监听器: ${listener != null}")
        downloadListener = listener
    }

    /**
     * 设置下载进度监听器（可选）
     */
    fun setProgressListener(listener: ProgressListener?) {
        Log.d(TAG, "设置下载进度监听器: ${listener != null}")
        progressListener = listener
    }

    /**
     * 启动下载任务
     */
    fun startDownload(downloadUrl: String, fileName: String = "update.apk") {
        // A second call while a job is active is ignored rather than queued, even with a different
        // URL or file name.
        if (downloadJob?.isActive == true) {
            Log.w(TAG, "已有下载任务进行中，忽略重复启动")
            return
        }
        try {
            val downloadDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DOWNLOAD_DIR
            )
            if (!downloadDir.exists()) downloadDir.mkdirs()

            val target = File(downloadDir, fileName)
            val d = ApkRangeDownloader()
            downloader = d
            downloadedPath = null
            Log.d(TAG, "开始加速下载 APK: $downloadUrl -> ${target.absolutePath}")

            downloadJob = scope.launch {
                runCatching {
                    d.download(downloadUrl, target) { p ->
                        progressListener?.onProgress(p.percent)
                    }
                    // error throws IllegalStateException, so a missing or zero-length file goes to
                    // onFailure and is reported like any other download failure.
                    if (!target.exists() || target.length() <= 0L) error("下载文件无效")
                    downloadedPath = target.absolutePath
                    progressListener?.onProgress(100)
                    Log.d(TAG, "下载完成: ${target.absolutePath}, size=${target.length()}")
                    downloadListener?.onDownloadSuccess(target.absolutePath)
                }.onFailure { e ->
                    if (e is InterruptedException) {
                        Log.d(TAG, "下载已取消")
                    } else if (e.message?.contains("取消") == true) {
                        Log.d(TAG, "下载已取消")
                    } else {
                        Log.e(TAG, "下载 APK 失败", e)
                        downloadListener?.onDownloadFailed("下载失败: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "下载 APK 失败", e)
            downloadListener?.onDownloadFailed("下载失败: ${e.message}")
        }
    }
}
