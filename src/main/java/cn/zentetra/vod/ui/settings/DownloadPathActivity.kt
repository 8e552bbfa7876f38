/*
 * Lets the user pick where downloads go: either the app-specific download folder or a writable
 * removable volume found under /storage. The choice is kept as a string preference. The companion
 * functions are the shared side: they read that preference, re-test whether a volume is present on
 * every call, and turn the choice into a concrete path, label or capacity text. Callers therefore
 * get the internal folder whenever the stored choice is external but no volume is found. initView
 * builds the screen and initListener wires the rows and buttons; each accepted click saves the
 * preference and sets an OK result carrying the chosen value.
 */
package cn.zentetra.vod.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import app.config.ThemeUtils
import app.session.ToastUtils2

import cn.zentetra.vod.App
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPUtils

import java.io.File

/**
 * 下载路径设置Activity
 * 允许用户选择和管理应用内下载内容的存储位置
 */
class DownloadPathActivity : BaseActivity() {

    /**
     * Bound in initView; reading any of these lateinit views before that call throws.
     */
    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var rbInternalStorage: RadioButton
    private lateinit var rbExternalStorage: RadioButton
    private lateinit var tvInternalPath: TextView
    private lateinit var tvExternalPath: TextView
    private lateinit var tvAvailableInternal: TextView
    private lateinit var tvAvailableExternal: TextView
    private lateinit var rgStorageOptions: RadioGroup
    private lateinit var llInternalStorage: LinearLayout
    private lateinit var llExternalStorage: LinearLayout

    /** 当前主题色 */
    private var themeColor: Int = 0

    companion object {
        /**
         * Preference key, also reused as the extra name in the result intent; the stored value is
         * one of the two constants below, with internal as the default when nothing is saved.
         */
        const val KEY_DOWNLOAD_PATH = "download_path"
        const val VALUE_INTERNAL = "internal"
        const val VALUE_EXTERNAL = "external"

        /**
         * 静态方法，用于启动此Activity
         * @param context 上下文
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DownloadPathActivity::class.java))
        }

        // 应用私有的下载目录，不可用时退回到内部files目录
        fun getAppDownloadDir(context: Context): String {
            // getExternalFilesDir returns null when shared storage is not available, and then a
            // downloads subfolder of the internal files dir is used; that fallback path is only
            // built here, not created.
            return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
                ?: "${context.filesDir.absolutePath}/downloads"
        }

        // 获取当前配置的下载路径
        fun getDownloadPath(context: Context): String {
            val downloadPathSetting = SPUtils.getInstance().getString(KEY_DOWNLOAD_PATH, VALUE_INTERNAL)

            // External wins only if the stored value is external and a volume is detected right
            // now; for example, a stored "external" with the card removed yields the app download
            // dir, while the stored value stays unchanged.
            return if (downloadPathSetting == VALUE_EXTERNAL && isExternalStorageAvailable()) {
                getExternalStoragePath()
            } else {
                getAppDownloadDir(context)
            }
        }

        // 获取存储标签
        fun getStorageLabel(context: Context): String {
            val downloadPathSetting = SPUtils.getInstance().getString(KEY_DOWNLOAD_PATH, VALUE_INTERNAL)

            // Uses the same condition as getDownloadPath, so the label always matches the path
            // that function returns.
            return if (downloadPathSetting == VALUE_EXTERNAL && isExternalStorageAvailable()) {
                context.getString(R.string.sd_card_storage)
            } else {
                context.getString(R.string.internal_storage)
            }
        }

        // 获取存储空间信息
        fun getStorageInfo(path: String): String {
            // Any failure returns a fixed fallback text instead of throwing, so the caller can put
            // the result straight into a TextView.
            return try {
                val file = File(path)
                // 确保文件夹存在，如果不存在则尝试创建
                if (!file.exists()) {
                    // mkdirs reports failure by returning false rather than throwing, so a
                    // directory that cannot be created still falls through to the size queries
                    // below.
                    try {
                        file.mkdirs()
                    } catch (e: Exception) {
                        // 异常情况下记录错误
                        Log.e("DownloadPathActivity", "创建目录失败: $path", e)
                    }
                }

                // 获取可用空间和总空间
                val availableSpace = file.freeSpace / (1024f * 1024f * 1024f) // 转换为GB
                // Byte counts are divided by 1024³ into floats, so a volume with 68,719,476,736
                // total bytes gives 64.0; freeSpace counts all free bytes, not only those this app
                // may use. The format string receives total first, then free.
                val totalSpace = file.totalSpace / (1024f * 1024f * 1024f) // 转换为GB

                // 格式化空间信息
                App.getInstance().getString(R.string.storage_capacity_info_fmt, totalSpace, availableSpace)
            } catch (e: Exception) {
                Log.e("DownloadPathActivity", "获取存储空间信息失败: $path", e)
                "未知"
            }
        }

        // 获取外置存储路径
        fun getExternalStoragePath(): String {
            // 遍历/storage目录查找外置SD卡
            val storageDir = File("/storage")
            // 尝试找到除emulated和self之外的第一个可用存储卷（SD卡）
            val externalStorage: File? = storageDir.listFiles()?.firstOrNull {
                // Same filter as isExternalStorageAvailable, so a volume counted as present there
                // is one that can be picked here; the first match in listFiles order wins, and
                // that order is not defined.
                it.isDirectory && it.canWrite() && it.name != "emulated" && it.name != "self"
            }

            // 如果找到SD卡，返回Download目录路径
            return if (externalStorage != null) {
                "$externalStorage/Download"
            } else {
                // 备用方案：尝试使用getExternalFilesDirs获取第二个存储卷
                try {
                    val paths = App.getInstance().getExternalFilesDirs(null)
                    // Index 0 is the primary volume; a null entry at index 1 means the second
                    // volume is currently unavailable.
                    if (paths != null && paths.size > 1 && paths[1] != null) {
                        paths[1].absolutePath
                    } else {
                        // 最后的备用方案
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                    }
                } catch (e: Exception) {
                    Log.e("DownloadPathActivity", "获取外置存储路径失败", e)
                    // Same public Downloads path as the inner fallback, returned when the volume
                    // query throws.
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                }
            }
        }

        // 检查外置存储卡是否可用
        fun isExternalStorageAvailable(): Boolean {
            // 尝试遍历/storage目录找到外置存储卡
            val storageDir = File("/storage")
            var hasExternalStorage = false
            // 检查是否存在除emulated和self之外的可用存储卷（SD卡）
            storageDir.listFiles()?.forEach {
                // A volume counts only if it is a writable directory other than the emulated or
                // self entry; once the flag is set it stays true.
                if (it.isDirectory && it.canWrite() && it.name != "emulated" && it.name != "self") {
                    hasExternalStorage = true
                    return@forEach
                }
            }

            if (hasExternalStorage) {
                return true
            }

            // 备用方案：使用StorageManager检查存储卷
            return try {
                // getVolumeList is reached by reflection, and any exception from the lookup or the
                // call makes the function return false; more than one returned volume is treated
                // as a second volume being present.
                val volumes = StorageManager::class.java.getMethod("getVolumeList")
                    .invoke(App.getInstance().getSystemService(Context.STORAGE_SERVICE)) as Array<*>
                volumes.size > 1 // 如果有多于一个存储卷，说明SD卡插入
            } catch (e: Exception) {
                Log.e("DownloadPathActivity", "检查外置存储卡失败", e)
                // 无法确认存在外置存储卡，视为不可用
                false
            }
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_download_path
    
    override fun isUseEventBus(): Boolean = false

    override fun initView() {
        super.initView()

        // 设置状态栏高度
        statusBar = findViewById(R.id.status_bar)
        // Sizes the placeholder view to the status bar height so the content starts below the bar.
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val params = statusBar.layoutParams
        params.height = statusBarHeight
        statusBar.layoutParams = params

        // 初始化控件
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        rbInternalStorage = findViewById(R.id.rb_internal_storage)
        rbExternalStorage = findViewById(R.id.rb_external_storage)
        tvInternalPath = findViewById(R.id.tv_internal_path)
        tvExternalPath = findViewById(R.id.tv_external_path)
        tvAvailableInternal = findViewById(R.id.tv_available_internal)
        tvAvailableExternal = findViewById(R.id.tv_available_external)
        rgStorageOptions = findViewById(R.id.rg_storage_options)
        llInternalStorage = findViewById(R.id.ll_internal_storage)
        llExternalStorage = findViewById(R.id.ll_external_storage)

        // 应用主题色
        themeColor = ThemeUtils.getThemeColor(this)
        // Must run after themeColor is read, because the tint list captures the color value at
        // that moment.
        applyButtonTint()

        // 获取并显示实际路径和存储信息
        // 内部存储路径
        val internalPath = getAppDownloadDir(this)
        tvInternalPath.text = internalPath

        // 获取内部存储空间信息 - 使用内部存储路径
        val internalAvailableSpaceText = getStorageInfo(internalPath)
        tvAvailableInternal.text = internalAvailableSpaceText

        // 检查外置存储卡是否可用
        val externalAvailable = isExternalStorageAvailable()
        Log.d("DownloadPathActivity", "外置存储可用性: $externalAvailable")
        
        // Only with a detected volume does the external row show a path and capacity; otherwise
        // the radio is disabled and the block below just logs what /storage and
        // getExternalFilesDirs report.
        if (externalAvailable) {
            // 获取外置存储路径
            val externalPath = getExternalStoragePath()
            Log.d("DownloadPathActivity", "外置存储路径: $externalPath")
            tvExternalPath.text = externalPath

            // 获取外置存储空间信息
            val externalAvailableSpaceText = getStorageInfo(externalPath)
            tvAvailableExternal.text = externalAvailableSpaceText
            
            // 确保SD卡选项可用
            rbExternalStorage.isEnabled = true
        } else {
            tvExternalPath.text = "外置存储不可用"
            tvAvailableExternal.text = ""
            // 禁用SD卡选项
            rbExternalStorage.isEnabled = false
            
            // 尝试直接检查存储目录是否存在但不可写
            val storageDir = File("/storage")
            // Diagnostic only: these results are logged and do not change the UI.
            var files: Array<File>? = null
            files = storageDir.listFiles()
            Log.d("DownloadPathActivity", "存储目录文件数: ${files?.size ?: 0}")
            files?.forEach { f -> 
                Log.d("DownloadPathActivity", "存储文件: ${f.name}, 可写: ${f.canWrite()}, 是目录: ${f.isDirectory}")
            }
            
            // 尝试使用Android API获取外部存储卷
            try {
                val externalFilesDirs = getExternalFilesDirs(null)
                Log.d("DownloadPathActivity", "外部存储卷数量: ${externalFilesDirs?.size ?: 0}")
                externalFilesDirs?.forEachIndexed { index, file ->
                    Log.d("DownloadPathActivity", "外部存储卷[$index]: ${file?.absolutePath}, 存在: ${file?.exists()}")
                }
            } catch (e: Exception) {
                Log.e("DownloadPathActivity", "获取外部存储卷失败", e)
            }
        }

        // 读取已保存的下载路径设置
        val savedPath =
            SPUtils.getInstance().getString(KEY_DOWNLOAD_PATH, VALUE_INTERNAL)
        // Both buttons are set from the stored value; the external one is checked only if a volume
        // is detected now, so a stored external choice without a volume leaves it unchecked.
        rbInternalStorage.isChecked = savedPath == VALUE_INTERNAL
        // 确保如果外置存储不可用，即使保存的是外置存储选项，也只能选择内置存储
        rbExternalStorage.isChecked = savedPath == VALUE_EXTERNAL && isExternalStorageAvailable()

        // 清除背景样式
        clearBackgrounds()
    }

    override fun initListener() {
        super.initListener()

        // 返回按钮点击事件
        ivBack?.setOnClickListener { onBackClick(it) }

        // 布局点击事件
        llInternalStorage?.setOnClickListener { onInternalLayoutClick(it) }
        // Whole rows are clickable as well as the buttons, and both routes save the same values.
        llExternalStorage?.setOnClickListener { onExternalLayoutClick(it) }

        // RadioButton点击事件
        rbInternalStorage?.setOnClickListener { onInternalRadioClick(it) }
        rbExternalStorage?.setOnClickListener { onExternalRadioClick(it) }
    }

    /**
     * The tapped RadioButton has already checked itself, so only the other one needs clearing; the
     * buttons are managed one by one here, with no group listener.
     */
    private fun onInternalRadioClick(view: View) {
        rbExternalStorage.isChecked = false
        clearBackgrounds()
        saveDownloadPath(VALUE_INTERNAL)
    }

    /**
     * Availability is tested again at click time, since a volume detected when the screen opened
     * may be gone now; if it is gone, the selection snaps back to internal and nothing is saved.
     */
    private fun onExternalRadioClick(view: View) {
        if (isExternalStorageAvailable()) {
            rbInternalStorage.isChecked = false
            clearBackgrounds()
            saveDownloadPath(VALUE_EXTERNAL)
        } else {
            ToastUtils2.showShort(this, "外置存储不可用")
            rbExternalStorage.isChecked = false
            rbInternalStorage.isChecked = true
            clearBackgrounds()
        }
    }

    fun onBackClick(view: View) {
        finish()
    }

    /**
     * A row tap does not toggle any button by itself, so both buttons are set explicitly before
     * saving.
     */
    fun onInternalLayoutClick(view: View) {
        rbInternalStorage.isChecked = true
        rbExternalStorage.isChecked = false
        clearBackgrounds()
        saveDownloadPath(VALUE_INTERNAL)
    }

    fun onExternalLayoutClick(view: View) {
        if (isExternalStorageAvailable()) {
            rbInternalStorage.isChecked = false
            rbExternalStorage.isChecked = true
            clearBackgrounds()
            saveDownloadPath(VALUE_EXTERNAL)
        } else {
            ToastUtils2.showShort(this, "外置存储不可用")
            rbInternalStorage.isChecked = true
            rbExternalStorage.isChecked = false
            clearBackgrounds()
        }
    }

    /**
     * ColorStateList picks the first state set that matches, so order decides the color. A checked
     * button gets the theme color even while disabled, an unchecked disabled one gets dark gray,
     * and the empty set catches every other case as light gray.
     */
    private fun applyButtonTint() {
        // RadioButton 圆点 tint：选中用主题色，禁用深灰，其余浅灰
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        )
        val checkableColors = intArrayOf(
            themeColor,
            Color.parseColor("#555555"),
            Color.parseColor("#888888")
        )
        val csl = ColorStateList(states, checkableColors)
        rbInternalStorage.buttonTintList = csl
        rbExternalStorage.buttonTintList = csl
    }

    /**
     * Each save replaces the activity result, so the value returned to the caller is the last one
     * saved before finish.
     */
    private fun saveDownloadPath(pathValue: String) {
        // 保存设置
        SPUtils.getInstance().put(KEY_DOWNLOAD_PATH, pathValue)
        // The toast names the choice from the passed value only; it does not check whether that
        // storage is usable.
        ToastUtils2.showShort(this, "下载路径已设置为" + (if (pathValue == VALUE_INTERNAL) "内部存储" else "SD卡存储"))

        // 通知设置更改
        val resultIntent = Intent()
        resultIntent.putExtra(KEY_DOWNLOAD_PATH, pathValue)
        setResult(Activity.RESULT_OK, resultIntent)

        // 日志记录
        Log.d("DownloadPathActivity", "保存下载路径: $pathValue")
    }

    /**
     * Called after every selection change; it removes whatever background the rows have, including
     * any set by the layout.
     */
    private fun clearBackgrounds() {
        llInternalStorage.background = null
        llExternalStorage.background = null
    }

}
