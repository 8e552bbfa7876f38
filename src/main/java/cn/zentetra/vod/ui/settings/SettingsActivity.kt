/*
 * Shows the settings screen: app version, language, theme, cache size and a logout button whose
 * colour follows the theme, with each row opening another screen or running an action. Views are
 * bound once in initView, and initListener wires the clicks. onResume refreshes the language,
 * theme and logout rows each time the screen returns to the front. The cache code has three parts
 * that share one rule: calculateCacheSize totals several cache directories, clearCache empties
 * them through clearDirectory and then measures again, and both use isDownloadDir and isVideoFile
 * to leave download and video content alone. Update checks run through the API with an IO-to-main
 * transform and report back by toast or dialog.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt

import app.config.ThemeManager
import app.config.ThemeUtils
import app.net.callback.ApiCallback
import app.schedule.IoToMainSource
import app.session.ApiGuard
import app.session.LanguageManager
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AppUpdateBean
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.LanguageChangeEvent
import cn.zentetra.vod.bean.LogoutBean
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.user.BackgroundSettingsActivity
import cn.zentetra.vod.ui.widget.AppUpdateDialog
import cn.zentetra.vod.utils.StartupManager

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide

import exception.ApiException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File

class SettingsActivity : BaseActivity() {

    /**
     * Every lateinit view is bound in initView, so initListener, onResume and the other helpers
     * are only usable after initView has run; earlier use throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ivBack: ImageView
    lateinit var tvCacheSize: TextView
    lateinit var tvVersion: TextView
    lateinit var tvCurrentLanguage: TextView
    lateinit var tvCurrentTheme: TextView
    lateinit var btnLogout: Button
    lateinit var statusBar: View

    override fun isUseEventBus(): Boolean = true

    override fun getLayoutResID(): Int = R.layout.activity_settings

    override fun initView() {
        super.initView()

        // 初始化状态栏
        statusBar = findViewById(R.id.status_bar)
        // The placeholder view is sized to the system status bar height, so the content below it
        // starts under the bar rather than beneath it.
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        tvCacheSize = findViewById(R.id.tv_cache_size)
        tvVersion = findViewById(R.id.tv_version)
        tvCurrentLanguage = findViewById(R.id.tv_current_language)
        tvCurrentTheme = findViewById(R.id.tv_current_theme)
        btnLogout = findViewById(R.id.btn_logout)

        // 设置版本信息
        val versionName = AppUtils.getAppVersionName()
        // Shown with a "v" prefix, the same form that checkForUpdates sends to the server.
        tvVersion.text = "v$versionName"

        // 设置缓存大小
        val cacheSize = calculateCacheSize()
        tvCacheSize.text = cacheSize

        // 设置当前语言信息
        tvCurrentLanguage.text = LanguageManager.getLanguageName(this)

        // 设置当前主题信息
        tvCurrentTheme.text = ThemeManager.getThemeName(this)

        // 应用退出登录按钮样式
        applyLogoutButtonStyle()

        // 初始化退出登录按钮显示状态
        updateLogoutVisibility()
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { onBackClick(it) }
        // The row ids are looked up here and not kept as fields; each row only forwards to its
        // handler below.
        findViewById<View>(R.id.rl_account_security).setOnClickListener { onAccountSecurityClick(it) }
        findViewById<View>(R.id.rl_background_settings).setOnClickListener { onBackgroundSettingsClick(it) }
        findViewById<View>(R.id.rl_theme_settings).setOnClickListener { onThemeSettingsClick(it) }
        findViewById<View>(R.id.rl_language_settings).setOnClickListener { onLanguageSettingsClick(it) }
        findViewById<View>(R.id.rl_play_download).setOnClickListener { onPlayDownloadClick(it) }
        findViewById<View>(R.id.rl_network_diagnosis).setOnClickListener { onNetworkDiagnosisClick(it) }
        findViewById<View>(R.id.rl_privacy).setOnClickListener { onPrivacyClick(it) }
        findViewById<View>(R.id.rl_clear_cache).setOnClickListener { onClearCacheClick(it) }
        findViewById<View>(R.id.rl_check_update).setOnClickListener { onCheckUpdateClick(it) }

        btnLogout.setOnClickListener { onLogoutClick(it) }
    }

    fun onBackClick(view: View) {
        finish()
    }

    fun onAccountSecurityClick(view: View) {
        // Account screens need a session, so a user with none is sent to the login screen instead.
        if (UserSession.hasSession()) {
            AccountSecurityActivity.start(this)
        } else {
            LoginActivity.start()
        }
    }

    fun onLogoutClick(view: View) {
        // 清除用户登录信息
        UserSession.logout()

        // 清除用户登录状态
        StartupManager.getInstance(this).clearUserLoggedIn()

        // 发送退出登录事件
        EventBus.getDefault().post(LogoutBean())

        // 关闭当前页面
        finish()
    }

    fun onBackgroundSettingsClick(view: View) {
        // Same session gate as account security: with no session the user goes to login.
        if (UserSession.hasSession()) {
            BackgroundSettingsActivity.start(this)
        } else {
            LoginActivity.start()
        }
    }

    fun onThemeSettingsClick(view: View) {
        ThemeSettingsActivity.start(this)
    }

    fun onLanguageSettingsClick(view: View) {
        LanguageSettingsActivity.start(this)
    }



    fun onPlayDownloadClick(view: View) {
        PlayDownloadActivity.start(this)
    }

    fun onNetworkDiagnosisClick(view: View) {
        NetworkDiagnosisActivity.start(this)
    }

    fun onPrivacyClick(view: View) {
        PrivacyActivity.start(this)
    }

    fun onClearCacheClick(view: View) {
        clearCache()
    }

    fun onCheckUpdateClick(view: View) {
        checkForUpdates()
    }

    /**
     * Builds a rounded background from the theme colour, with a tint list that darkens it while
     * pressed. At density 3.0 the 24dp radius becomes 72px.
     */
    fun applyLogoutButtonStyle() {
        var themeColor = ThemeUtils.getThemeColor(this)
        // The pressed colour is the theme colour moved 12% toward black; see blendColors for the
        // worked numbers.
        var pressColor = blendColors(themeColor, Color.BLACK, 0.12f)

        val drawable = GradientDrawable().apply {
            cornerRadius = dpToPx(24f)
            setColor(themeColor)
        }
        btnLogout.background = drawable
        // The tint list has two states: pressed gives pressColor, and the empty state array
        // matches every other state, giving themeColor. Order matters, because the first matching
        // state wins.
        btnLogout.backgroundTintList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(pressColor, themeColor)
        )
        btnLogout.setTextColor(Color.WHITE)
        btnLogout.setPadding(btnLogout.paddingLeft, btnLogout.paddingTop, btnLogout.paddingRight, btnLogout.paddingBottom)
    }

    fun dpToPx(value: Float): Float {
        // Multiplies by the display density, so 24f at density 2.75 gives 66f px.
        return value * this.resources.displayMetrics.density
    }

    /**
     * Linearly interpolates each ARGB channel, where ratio 0 gives color1 and 1 gives color2, then
     * truncates to Int. Example: 0xFF2196F3 blended with black at 0.12 gives alpha 255, red
     * 33×0.88=29.04→29, green 150×0.88=132, blue 243×0.88=213.84→213.
     */
    fun blendColors(@ColorInt color1: Int, @ColorInt color2: Int, ratio: Float): Int {
        val inverseRatio = 1.0f - ratio
        val a = Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio
        val r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio
        val g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio
        val b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio
        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }


    fun calculateCacheSize(): String {
        try {
            val cacheDir = cacheDir
            val externalCacheDir = externalCacheDir
            // Glide's disk cache directory is resolved under the external cache when there is one,
            // otherwise under the internal cache; every sub-directory below uses the same fallback
            // root.
            val glideCacheDir = File(externalCacheDir ?: cacheDir, "image_manager_disk_cache")

            // 计算各个缓存目录的大小
            var totalSize = 0L

            // 应用内部缓存目录
            if (cacheDir.exists()) {
                // FileUtils.getLength sums the whole tree, including any sub-directories checked
                // separately below.
                totalSize += FileUtils.getLength(cacheDir)
            }

            // 应用外部缓存目录
            if (externalCacheDir != null && externalCacheDir.exists()) {
                totalSize += FileUtils.getLength(externalCacheDir)
            }

            // Glide磁盘缓存目录
            if (glideCacheDir.exists()) {
                totalSize += FileUtils.getLength(glideCacheDir)
            }

            // 检查其他可能的缓存目录（但不包括视频文件）
            val otherCacheDirs = listOf(
                File(externalCacheDir ?: cacheDir, "downloads"), // 下载文件，单独计算
                File(externalCacheDir ?: cacheDir, "video_cache"), // 视频缓存，单独计算
                File(externalCacheDir ?: cacheDir, "m3u8_cache"), // M3U8缓存，单独计算
                File(externalCacheDir ?: cacheDir, "temp"),
                File(externalCacheDir ?: cacheDir, "tmp"),
                File(externalCacheDir ?: cacheDir, "cache"),
                File(externalCacheDir ?: cacheDir, "logs")
            )

            // Each sub-directory is counted only if it exists. downloads, video_cache and
            // m3u8_cache go through the filtered helpers that skip video content, and the others
            // are summed in full.
            for (dir in otherCacheDirs) {
                if (dir.exists()) {
                    when {
                        dir.name == "downloads" -> totalSize += getDownloadCacheSize(dir)
                        dir.name == "video_cache" -> totalSize += getVideoCacheSize(dir)
                        dir.name == "m3u8_cache" -> totalSize += getM3u8CacheSize(dir)
                        else -> totalSize += FileUtils.getLength(dir)
                    }
                }
            }

            return formatSize(totalSize)
        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "计算缓存大小失败", e)
            // On any exception the displayed size falls back to this fixed text, which is not in
            // formatSize's form (zero would format as "0B").
            return "0MB"
        }
    }

    /**
     * 计算下载缓存大小，但排除视频文件
     */
    fun getDownloadCacheSize(downloadDir: File): Long {
        // getDownloadCacheSize, getM3u8CacheSize and getVideoCacheSize share the same logic. A
        // missing or non-directory path returns 0, a null listFiles result adds nothing, and an
        // exception keeps whatever total was reached so far.
        var totalSize = 0L
        try {
            if (!downloadDir.exists() || !downloadDir.isDirectory) return 0L

            downloadDir.listFiles()?.forEach { file ->
                when {
                    file.isDirectory -> {
                        // 跳过下载目录
                        if (!isDownloadDir(file)) {
                            totalSize += FileUtils.getLength(file)
                        }
                    }
                    else -> {
                        // 跳过视频文件
                        if (!isVideoFile(file)) {
                            // Plain files use File.length; only directories need
                            // FileUtils.getLength to sum their contents.
                            totalSize += file.length()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "计算下载缓存大小失败", e)
        }
        return totalSize
    }

    /**
     * 计算M3U8缓存大小，但排除视频文件
     */
    fun getM3u8CacheSize(m3u8Dir: File): Long {
        var totalSize = 0L
        try {
            if (!m3u8Dir.exists() || !m3u8Dir.isDirectory) return 0L

            m3u8Dir.listFiles()?.forEach { file ->
                when {
                    file.isDirectory -> {
                        // 跳过下载目录
                        if (!isDownloadDir(file)) {
                            totalSize += FileUtils.getLength(file)
                        }
                    }
                    else -> {
                        // 跳过视频文件
                        if (!isVideoFile(file)) {
                            totalSize += file.length()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "计算M3U8缓存大小失败", e)
        }
        return totalSize
    }

    /**
     * 计算视频缓存大小，但排除视频文件
     */
    fun getVideoCacheSize(videoDir: File): Long {
        var totalSize = 0L
        try {
            if (!videoDir.exists() || !videoDir.isDirectory) return 0L

            videoDir.listFiles()?.forEach { file ->
                when {
                    file.isDirectory -> {
                        // 跳过下载目录
                        if (!isDownloadDir(file)) {
                            totalSize += FileUtils.getLength(file)
                        }
                    }
                    else -> {
                        // 跳过视频文件
                        if (!isVideoFile(file)) {
                            totalSize += file.length()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "计算视频缓存大小失败", e)
        }
        return totalSize
    }


    /**
     * 检查应用版本更新
     */
    fun checkForUpdates() {
        // 显示检查中提示
        val checkingMsg = getString(R.string.checking_for_updates)
        // The checking toast appears before the guard check, so a blocked request still shows it
        // and then returns with no further message.
        ToastUtils2.showShort(this, checkingMsg)

        // 创建API实例
        val api = RetrofitManager.createJsonService(VodApi::class.java)

        // 检查是否需要阻止API请求
        if (ApiGuard.isBlocked(api)) {
            return
        }

        // 获取当前版本名称
        val currentVersion = AppUtils.getAppVersionName()
        val apiVerStr = "v$currentVersion"
        // Sent as the second argument of checkAppVersion alongside the "v"-prefixed version name.
        val systemType = "1"

        // 准备请求
        val observable = api.checkAppVersion(apiVerStr, systemType)

        // 发起请求
        observable.compose(IoToMainSource<BaseResult<AppUpdateBean>>())
            .subscribe(object : ApiCallback<BaseResult<AppUpdateBean>>(true) {
                override fun onSuccess(data: BaseResult<AppUpdateBean>) {
                    // Three outcomes: data present with isHasUpdate opens AppUpdateDialog, data
                    // present without it shows the already-latest toast, and a null data field is
                    // handled like a failed check.
                    if (data.data != null) {
                        val updateBean = data.data
                        if (updateBean.isHasUpdate) {
                            // 有新版本，显示更新弹窗
                            LogUtils.d("SettingsActivity", "发现新版本: ${updateBean.version}")
                            AppUpdateDialog(this@SettingsActivity, updateBean).show()
                        } else {
                            // 已是最新版本，显示提示信息
                            LogUtils.d("SettingsActivity", "已是最新版本")
                            val latestMsg = getString(R.string.already_latest_version)
                            ToastUtils2.showShort(this@SettingsActivity, latestMsg)
                        }
                    } else {
                        // 更新数据为空，显示错误信息
                        val errorMsg = getString(R.string.check_update_failed)
                        ToastUtils2.showShort(this@SettingsActivity, errorMsg)
                    }
                }

                // Network and API failures get the same toast as a null payload; only the log line
                // carries the message.
                override fun onError(e: ApiException) {
                    LogUtils.d("SettingsActivity", "版本检查失败: ${e.message}")
                    val errorMsg = getString(R.string.check_update_failed)
                    ToastUtils2.showShort(this@SettingsActivity, errorMsg)
                }
            })
    }

    /**
     * All work runs synchronously on the main thread: clearing the disk cache utility, deleting
     * files, clearing Glide memory and measuring sizes again.
     */
    fun clearCache() {
        ToastUtils2.showShort(this, "正在清除缓存...")

        try {
            val cacheDiskUtils = CacheDiskUtils.getInstance()
            // The bytes removed by CacheDiskUtils.clear are not added to totalClearedSize, so the
            // reported amount covers only the directories handled below.
            cacheDiskUtils.clear()

            // 累计清除的大小，用于统计
            var totalClearedSize = 0L

            // 清除应用内部缓存（不包括视频文件）
            val internalCacheDir = cacheDir
            if (internalCacheDir.exists()) {
                // Clearing a whole cache root removes its Glide and temporary sub-directories too,
                // unless isDownloadDir protects them.
                totalClearedSize += clearDirectory(internalCacheDir)
            }

            // 清除外部缓存（不包括视频文件）
            val externalCacheDir = externalCacheDir
            if (externalCacheDir != null && externalCacheDir.exists()) {
                totalClearedSize += clearDirectory(externalCacheDir)
            }

            // 清除Glide缓存
            val glideCacheDir = File(externalCacheDir ?: internalCacheDir, "image_manager_disk_cache")
            // This directory sits directly under a root that was just cleared, so it usually no
            // longer exists and this branch adds nothing.
            if (glideCacheDir.exists()) {
                totalClearedSize += clearDirectory(glideCacheDir)
            }

            // 清除其他可能的缓存目录（但不包括视频文件）
            val otherCacheDirs = listOf(
                // 不清除下载目录，只清除临时缓存目录
                File(externalCacheDir ?: internalCacheDir, "temp"),
                File(externalCacheDir ?: internalCacheDir, "tmp"),
                File(externalCacheDir ?: internalCacheDir, "cache"),
                File(externalCacheDir ?: internalCacheDir, "logs")
            )

            for (dir in otherCacheDirs) {
                if (dir.exists()) {
                    totalClearedSize += clearDirectory(dir)
                }
            }

            // 清除Glide内存缓存
            try {
                // Glide memory clearing has its own try/catch, so a failure here is only logged
                // and does not stop the size refresh or the success toast.
                Glide.get(this).clearMemory()
            } catch (e: Exception) {
                LogUtils.e("SettingsActivity", "清除Glide内存缓存失败", e)
            }

            // 重新计算缓存大小
            val newCacheSize = calculateCacheSize()
            tvCacheSize.text = newCacheSize

            // 显示清除结果
            val clearedSizeText = formatSize(totalClearedSize)
            // The cleared amount is formatted with formatSize and passed as the format argument of
            // the success string.
            val successMsg = getString(R.string.clear_cache_success, clearedSizeText)
            ToastUtils2.showShort(this, successMsg)

            LogUtils.d("SettingsActivity", "缓存清除完成，清除大小: $clearedSizeText")

        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "清除缓存失败", e)
            val errorMsg = getString(R.string.clear_cache_failed)
            ToastUtils2.showShort(this, errorMsg)
        }
    }

    /**
     * 清除目录内容
     * @param dir 要清除的目录
     * @return 清除的文件大小（字节）
     */
    fun clearDirectory(dir: File): Long {
        // Deletes the direct children of dir, leaving dir itself in place, and returns the bytes
        // it tried to remove. Each size is read before the delete call and the delete result is
        // not checked, so a failed delete is still counted. An exception stops the loop and
        // returns the partial sum.
        var clearedSize = 0L
        try {
            if (dir.exists() && dir.isDirectory) {
                dir.listFiles()?.forEach { file ->
                    when {
                        file.isDirectory -> {
                            // 递归清除子目录，但跳过视频目录
                            if (!isDownloadDir(file)) {
                                // A sub-directory is removed as a whole once isDownloadDir passes
                                // it, so no per-file video check is made inside it.
                                clearedSize += FileUtils.getLength(file)
                                deleteRecursively(file)
                            }
                        }
                        else -> {
                            // 跳过视频文件
                            if (!isVideoFile(file)) {
                                clearedSize += file.length()
                                file.delete()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "清除目录失败: ${dir.absolutePath}", e)
        }
        return clearedSize
    }

    /**
     * 检查是否是下载目录
     */
    fun isDownloadDir(dir: File): Boolean {
        // Matching is case-insensitive, because the name and path are lowercased first. A
        // directory counts as a download directory when its name contains any keyword, for example
        // "video_thumbs" matching "video", or its path contains one of the slash-wrapped segments,
        // or its parent's name contains "downloads" or "m3u8_downloads".
        val dirName = dir.name.lowercase()
        val path = dir.absolutePath.lowercase()

        // 检查目录名是否包含视频相关关键字
        val videoKeywords = listOf(
            "m3u8_downloads",
            "downloads",
            "videos",
            "movie",
            "video",
            "download",
            "cache_download",
            "temp_download"
        )

        // 如果目录名包含视频关键字，则认为是视频目录
        if (videoKeywords.any { dirName.contains(it) }) {
            return true
        }

        // 检查路径是否包含视频相关路径
        val videoPaths = listOf(
            "/downloads/",
            "/videos/",
            "/movie/",
            "/video/",
            "/m3u8_downloads/",
            "/download/"
        )

        // 如果路径包含视频相关路径，则认为是视频目录
        if (videoPaths.any { path.contains(it) }) {
            return true
        }

        // 检查是否是M3U8相关目录
        val parentDir = dir.parentFile
        if (parentDir != null) {
            val parentName = parentDir.name.lowercase()
            if (parentName.contains("m3u8_downloads") || parentName.contains("downloads")) {
                return true
            }
        }

        return false
    }

    /**
     * 检查是否是视频文件
     */
    fun isVideoFile(file: File): Boolean {
        // Any one check is enough to treat the file as video, and it is then kept by the clear and
        // left out of the size. Checks run in order: extension, name keyword, path segment, parent
        // name, then the HLS segment patterns. Example: "episode1.txt" has no video extension but
        // contains "episode", so it is treated as video.
        val fileName = file.name.lowercase()
        // 完整路径
        val path = file.absolutePath.lowercase()

        // 视频文件扩展名
        val videoExtensions = listOf(
            // 常见视频格式
            "mp4", "avi", "mkv", "mov", "wmv", "flv", "webm",
            "m4v", "3gp", "ts", "m3u8", "m4s", "mpd",
            // 其他可能的格式
            "fmp4", "vtt", "srt", "ass"  // 字幕也算视频相关
        )

        // 视频文件名关键字
        val videoNameKeywords = listOf(
            "download", "movie", "video", "film", "episode", "season",
            "m3u8_downloads", "downloads", "videos", "movie", "video",
            "index", "playlist", "segment", "chunk"
        )

        // 视频路径关键字
        val videoPathKeywords = listOf(
            "/downloads/", "/videos/", "/movie/", "/video/",
            "/m3u8_downloads/", "/download/"
        )

        return when {
            // 检查扩展名
            videoExtensions.any { fileName.endsWith(".$it") } -> true

            // 检查文件名包含视频关键字
            videoNameKeywords.any { fileName.contains(it) } -> true

            // 检查路径包含视频关键字
            videoPathKeywords.any { path.contains(it) } -> true

            // 检查是否在视频目录中
            file.parentFile?.name?.lowercase()?.let { name ->
                name.contains("m3u8_downloads") ||
                name.contains("downloads")
            } == true -> true

            // 检查文件名模式（如包含数字.ts等HLS文件）
            "\\d+\\.ts$".toRegex().matches(fileName) ||
            "\\d+\\.m4s$".toRegex().matches(fileName) ||
            "segment_\\d+\\.ts$".toRegex().matches(fileName) ||
            "chunk_\\d+\\.ts$".toRegex().matches(fileName) -> true

            else -> false
        }
    }

    /**
     * 递归删除目录
     */
    fun deleteRecursively(dir: File): Boolean {
        // Deletes children depth-first and then the directory itself. The Boolean returned
        // reflects only the final delete of dir, so failures on children are not reported apart
        // from making that last delete fail on a non-empty directory. An exception is logged and
        // gives false.
        return try {
            if (dir.isDirectory) {
                dir.listFiles()?.forEach { child ->
                    if (child.isDirectory) {
                        deleteRecursively(child)
                    } else {
                        child.delete()
                    }
                }
            }
            dir.delete()
        } catch (e: Exception) {
            LogUtils.e("SettingsActivity", "删除目录失败: ${dir.absolutePath}", e)
            false
        }
    }

    /**
     * Chooses the largest unit the size reaches and formats it to one decimal place: 1536 gives
     * "1.5KB", 1023 gives "1023B", and 3×1024×1024 gives "3.0MB". String.format uses the default
     * locale, so the decimal separator follows it.
     */
    fun formatSize(size: Long): String {
        return when {
            size >= 1024 * 1024 * 1024 -> String.format("%.1fGB", size / (1024.0f * 1024 * 1024))
            size >= 1024 * 1024 -> String.format("%.1fMB", size / (1024.0f * 1024))
            size >= 1024 -> String.format("%.1fKB", size / 1024.0f)
            else -> "${size}B"
        }
    }

    /**
     * Refreshes the rows that other screens can change, so returning from the language, theme or
     * account screens shows current values.
     */
    override fun onResume() {
        super.onResume()
        // 更新当前语言显示
        tvCurrentLanguage.text = LanguageManager.getLanguageName(this)
        // 更新当前主题显示
        tvCurrentTheme.text = ThemeManager.getThemeName(this)

        // 更新退出登录按钮显示状态
        updateLogoutVisibility()
    }

    /**
     * 语言切换事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLanguageChangeEvent(event: LanguageChangeEvent) {
        // 语言已经切换，重新创建Activity以应用新语言
        recreate()
    }

    /**
     * 更新退出登录按钮显示状态
     */
    fun updateLogoutVisibility() {
        // Visibility comes entirely from UserSession.hasSession at the moment of the call; GONE
        // also removes the button's space from the layout.
        if (UserSession.hasSession()) {
            btnLogout.visibility = View.VISIBLE
        } else {
            btnLogout.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Starts the activity from the given context with a plain explicit intent and no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
