/*
 * Shows a dialog that runs an ApkDownloadManager download, mirrors its progress, and then offers
 * to install or retry. The manager is created in onCreate, so startDownload only takes effect once
 * the dialog has been shown; before that, the null-safe calls on the manager do nothing. Progress
 * and result callbacks are posted to a main-looper Handler before they touch views. The
 * isDownloading and isDownloadCompleted flags block repeated starts and duplicate results. After
 * success or failure the same two buttons are relabelled and rebound, and closing the dialog
 * releases the manager unless the background button was pressed.
 */
package cn.zentetra.vod.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import cn.zentetra.vod.R
import cn.zentetra.vod.utils.ApkDownloadManager
import com.blankj.utilcode.util.ScreenUtils

/**
 * APK下载进度对话框
 * 显示下载进度和状态，处理下载完成后的安装逻辑
 */
class DownloadProgressDialog(
    context: Context,
    private val version: String,
    private val onCancelListener: (() -> Unit)? = null,
    private val onBackgroundListener: (() -> Unit)? = null
) : Dialog(context, R.style.DefaultDialogStyle) {
    
    /**
     * Stays null until initViews runs from onCreate.
     */
    private var downloadManager: ApkDownloadManager? = null
    private var isDownloading = false
    /**
     * Set by the first success or failure callback and left set, so later results are dropped and
     * startDownload refuses to run again until retry clears it.
     */
    private var isDownloadCompleted = false
    /**
     * Only the background button sets this. It stops dismiss and onDetachedFromWindow from
     * releasing the manager, so the download can continue after the dialog closes.
     */
    private var keepDownloadingInBackground = false
    private var lastDownloadUrl: String? = null
    /**
     * Bound to the main looper, so listener callbacks update views on the UI thread whatever
     * thread they arrive on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    init {
        setContentView(R.layout.dialog_download_progress)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置对话框属性
        setCanceledOnTouchOutside(false)
        // Together with the line above, back presses and outside taps cannot close the dialog;
        // only the buttons do.
        setCancelable(false)
        
        window!!.let { window ->
            val layoutParams = window.attributes
            layoutParams?.apply {
                gravity = Gravity.CENTER
                // On a 1080-pixel-wide screen this gives 918 pixels.
                width = (ScreenUtils.getScreenWidth() * 0.85).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
        
        initViews()
        setupClickListeners()
    }
    
    /**
     * 初始化视图
     */
    private fun initViews() {
        // 设置版本信息
        findViewById<TextView>(R.id.tvDownloadVersion)?.text = version
        
        // 初始化下载管理器
        downloadManager = ApkDownloadManager.create(context)
    }
    
    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 取消按钮
        findViewById<TextView>(R.id.tvCancel)?.setOnClickListener {
            cancelDownload()
            onCancelListener?.invoke()
            dismiss()
        }
        
        // 后台下载按钮
        findViewById<TextView>(R.id.tvBackground)?.setOnClickListener {
            keepDownloadingInBackground = true
            onBackgroundListener?.invoke()
            dismiss()
        }
    }
    
    /**
     * 开始下载
     */
    fun startDownload(downloadUrl: String) {
        // Calls made while a download is running, or after it has succeeded or failed, are
        // ignored. Only the retry button after a failure resets isDownloadCompleted.
        if (isDownloading || isDownloadCompleted) return
        
        // Kept so the retry button can restart the same download.
        lastDownloadUrl = downloadUrl
        isDownloading = true
        isDownloadCompleted = false
        
        // 更新UI
        findViewById<TextView>(R.id.tvStatus)?.text = "正在连接服务器..."
        
        // 设置回调监听器
        Log.d("DownloadProgressDialog", "开始设置回调监听器")
        downloadManager?.setProgressListener(object : ApkDownloadManager.ProgressListener {
            override fun onProgress(progress: Int) {
                Log.d("DownloadProgressDialog", "收到进度更新: $progress")
                mainHandler.post {
                    updateProgress(progress)
                }
            }
        })

        downloadManager?.setDownloadListener(object : ApkDownloadManager.DownloadListener {
            override fun onDownloadSuccess(filePath: String) {
                Log.d("DownloadProgressDialog", "收到下载成功回调: $filePath")
                // Checked on the callback thread before posting, so a second success or failure is
                // dropped without queuing another UI update.
                if (isDownloadCompleted) {
                    Log.d("DownloadProgressDialog", "下载已完成，忽略重复回调")
                    return
                }
                isDownloadCompleted = true
                Log.d("DownloadProgressDialog", "准备调用mainHandler.post")
                mainHandler.post {
                    Log.d("DownloadProgressDialog", "mainHandler.post执行中")
                    handleDownloadSuccess(filePath)
                }
                Log.d("DownloadProgressDialog", "mainHandler.post已提交")
            }
            
            override fun onDownloadFailed(error: String) {
                Log.d("DownloadProgressDialog", "收到下载失败回调: $error")
                if (isDownloadCompleted) {
                    Log.d("DownloadProgressDialog", "下载已完成，忽略重复回调")
                    return
                }
                isDownloadCompleted = true
                mainHandler.post {
                    handleDownloadFailed(error)
                }
            }
        })
        Log.d("DownloadProgressDialog", "回调监听器设置完成")
        
        // 开始下载
        downloadManager?.startDownload(downloadUrl, "update_${version.replace(".", "_")}.apk")
    }
    
    /**
     * 更新进度
     */
    private fun updateProgress(progress: Int) {
        findViewById<ProgressBar>(R.id.progressBar)?.progress = progress
        
        // 超过100时不改动状态文字
        val statusText = when {
            progress == 0 -> "准备下载..."
            progress < 100 -> "正在下载... $progress%"
            progress == 100 -> "下载完成，请安装..."
            else -> null
        }
        
        if (statusText != null) {
            findViewById<TextView>(R.id.tvStatus)?.text = statusText
        }
        
        if (progress == 100) {
            findViewById<ProgressBar>(R.id.progressBar)?.progress = 100
        }
    }
    
    /**
     * 处理下载成功
     */
    private fun handleDownloadSuccess(filePath: String) {
        Log.d("DownloadProgressDialog", "下载成功，文件路径: $filePath")
        // Forces the bar to full even if the last progress callback was below 100. The status set
        // just after overwrites the text that updateProgress wrote.
        updateProgress(100)
        
        // 更新UI为完成状态
        findViewById<TextView>(R.id.tvStatus)?.text = "下载完成，点击安装"
        
        // 按钮布局：左=取消，右=立即安装
        findViewById<TextView>(R.id.tvCancel)?.text = "取消"
        
        // 右按钮（tvBackground）显示"立即安装"
        val installBtn = findViewById<TextView>(R.id.tvBackground)
        installBtn?.text = "立即安装"
        
        // 立即安装按钮点击事件
        installBtn?.setOnClickListener {
            Log.d("DownloadProgressDialog", "用户点击立即安装")
            findViewById<TextView>(R.id.tvStatus)?.text = "正在安装..."
            downloadManager?.installApk(filePath)
        }
    }
    
    /**
     * 打开安装权限设置页面
     */
    private fun openInstallPermissionSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:" + context.packageName)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 无法打开时，尝试打开安全设置
            try {
                val fallbackIntent = Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e("DownloadProgressDialog", "无法打开设置页面", e2)
            }
        }
    }
    
    /**
     * 处理下载失败
     */
    private fun handleDownloadFailed(error: String) {
        findViewById<TextView>(R.id.tvStatus)?.text = "下载失败: $error"
        isDownloading = false
        isDownloadCompleted = true
        
        // 判断是否为权限问题
        val isPermissionError = error.contains("安装未知应用权限")
        
        if (isPermissionError) {
            // 权限问题：显示"点击立即安装"按钮
            findViewById<TextView>(R.id.tvStatus)?.text = "需要安装权限，点击立即安装"
            findViewById<TextView>(R.id.tvCancel)?.text = "取消"
            findViewById<TextView>(R.id.tvBackground)?.text = "立即安装"
            
            // 立即安装按钮重新尝试安装
            findViewById<TextView>(R.id.tvBackground)?.setOnClickListener {
                Log.d("DownloadProgressDialog", "用户点击立即安装（权限问题）")
                findViewById<TextView>(R.id.tvStatus)?.text = "正在尝试安装..."
                // Uses the manager's downloadedPath, or an empty string when it has none, rather
                // than a path passed in by a callback.
                downloadManager?.installApk(getDownloadedFilePath())
            }
        } else {
            // 其他错误：只显示"重试"和"关闭"
            findViewById<TextView>(R.id.tvCancel)?.text = "重试"
            // Clearing isDownloadCompleted first is required, or startDownload would return at its
            // guard. setupClickListeners rebinds this button to its cancel behaviour before the
            // restart.
            findViewById<TextView>(R.id.tvCancel)?.setOnClickListener {
                isDownloadCompleted = false
                findViewById<TextView>(R.id.tvCancel)?.text = "取消"
                setupClickListeners()
                lastDownloadUrl?.let { startDownload(it) }
            }
            findViewById<TextView>(R.id.tvBackground)?.text = "关闭"
        }
    }
    
    /**
     * 取消下载
     */
    private fun cancelDownload() {
        // Only a running download is cancelled. After a failure isDownloading is already false, so
        // nothing is sent to the manager.
        if (isDownloading) {
            downloadManager?.cancelDownload()
            isDownloading = false
        }
    }
    
    /**
     * 获取下载的文件路径，没有时返回空字符串
     */
    private fun getDownloadedFilePath(): String {
        return downloadManager?.downloadedPath ?: ""
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 只有在不需要继续下载时才释放资源
        if (!keepDownloadingInBackground) {
            // Uses the same background check as dismiss; both can run for one closing, so release
            // can be reached twice.
            downloadManager?.release()
        }
    }
    
    override fun dismiss() {
        // Runs the base dismissal first, then releases the manager unless the download was sent to
        // the background.
        super.dismiss()
        // 只有在不需要继续下载时才释放资源
        if (!keepDownloadingInBackground) {
            downloadManager?.release()
        }
    }
}
