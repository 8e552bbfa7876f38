/*
 * Shows and edits the playback and download preferences that live in SharedPreferences through
 * SPUtils. initView binds the views, loads the stored switch values with listenersEnabled cleared,
 * and fills the summary rows; onResume fills those rows again after the user returns from a
 * sub-page. A change to the mobile-download switch goes through a confirmation dialog. On confirm,
 * the flag is saved, and when the device is not on Wi-Fi the download engine's tasks are paused or
 * resumed in a main-thread coroutine, after which DownloadViewModel is asked to refresh. A
 * cancelled dialog puts the switch back without re-entering its listener, and a language change
 * event rebuilds the screen.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.config.StartSettings
import app.core.AppContainer
import app.session.CastNetworkHelper
import app.session.ToastUtils2
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LanguageChangeEvent
import cn.zentetra.vod.ui.down.DownloadConcurrentCountActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPUtils
import download.presentation.viewmodel.DownloadViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 播放与下载设置页面
 * 用于管理应用的播放和下载相关设置，包括移动网络下载/播放权限、下载路径和播放器类型
 */
class PlayDownloadActivity : BaseActivity() {

    // 状态栏占位视图，用于动态设置状态栏高度
    private lateinit var statusBar: View

    // 返回按钮，点击后关闭当前页面
    private lateinit var ivBack: ImageView

    // 移动网络播放开关，控制是否在移动网络下允许播放视频
    private lateinit var switchMobilePlay: Switch

    // 移动网络下载开关，控制是否在移动网络下允许下载视频
    private lateinit var switchMobileDownload: Switch

    // 下载路径显示文本，用于展示当前设置的下载存储路径
    private lateinit var tvDownloadPath: TextView

    // 最大并发下载数显示文本，用于展示当前设置的最大并发下载数量
    private lateinit var tvDownloadConcurrentCount: TextView

    // 播放器类型显示文本，用于展示当前使用的播放器类型
    private lateinit var tvPlayerMode: TextView

    // 下载功能不可用提示文案
    private var tvDownloadOpsNotice: TextView? = null

    /**
     * 根据下载功能是否可用，启用/禁用与下载相关的设置项
     */
    private fun updateMobileDownloadControls() {
        // StartSettings.isDownloadEnabled() is the only input, and both the path row and the
        // concurrency row follow it together; this runs from initView and again from every
        // onResume, so the rows track changes made elsewhere.
        val downloadEnabled = StartSettings.isDownloadEnabled()
        tvDownloadOpsNotice?.visibility = if (downloadEnabled) View.GONE else View.VISIBLE
        val pathRow = findViewById<View>(R.id.rl_download_path)
        val concurrentRow = findViewById<View>(R.id.rl_download_concurrent_count)
        // For example, when downloads are unavailable the rows are disabled, made unclickable and
        // dimmed to 0.45 opacity while the notice becomes visible; when available they return to
        // full opacity and the notice is GONE.
        val alpha = if (downloadEnabled) 1f else 0.45f
        concurrentRow.apply {
            isEnabled = downloadEnabled
            isClickable = downloadEnabled
            this.alpha = alpha
        }
        pathRow.apply {
            isEnabled = downloadEnabled
            isClickable = downloadEnabled
            this.alpha = alpha
        }
    }


    // SharedPreferences 的 key 常量及相关静态方法
    companion object {
        // 移动网络下载权限设置的存储 key
        const val KEY_ALLOW_MOBILE_DOWNLOAD = "allow_mobile_download"
        // 移动网络播放权限设置的存储 key
        const val KEY_ALLOW_MOBILE_PLAY = "allow_mobile_play"

        /**
         * 获取移动网络下载是否允许的设置值
         * @return true 表示允许在移动网络下下载，false 表示禁止
         */
        fun isMobileDownloadAllowed(): Boolean {
            // The default is false, so a key that was never written reads as not allowed.
            return SPUtils.getInstance().getBoolean(KEY_ALLOW_MOBILE_DOWNLOAD, false)
        }

        /**
         * 获取移动网络播放是否允许的设置值
         * @return true 表示允许在移动网络下播放，false 表示禁止
         */
        fun isMobilePlayAllowed(): Boolean {
            // The same default applies: without a stored value, mobile playback reads as not
            // allowed.
            return SPUtils.getInstance().getBoolean(KEY_ALLOW_MOBILE_PLAY, false)
        }

        /**
         * 启动当前 Activity 的静态方法
         * @param context 上下文对象，用于启动 Activity
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PlayDownloadActivity::class.java))
        }
    }

    /**
     * 更新最大并发下载数的显示文本
     * 从 SharedPreferences 中读取存储的并发数，默认为 1
     */
    private fun updateConcurrentCountText() {
        // The key is a string literal rather than a companion constant, and it defaults to 1, so
        // with nothing stored the row shows the format string filled with 1.
        val count = SPUtils.getInstance().getInt("download_max_concurrent", 1)
        tvDownloadConcurrentCount.text = getString(R.string.download_count_item_fmt, count)
    }

    /**
     * 更新下载路径显示文本
     * 从 DownloadPathActivity 获取当前路径的显示文本
     */
    private fun updateDownloadPathText() {
        // The label text comes from DownloadPathActivity's static helper; onResume calls this
        // again so a path chosen on that page shows on return.
        tvDownloadPath.text = DownloadPathActivity.getStorageLabel(this)
    }

    /**
     * 更新播放器类型显示文本
     * 从 PlayerSettingsActivity 获取当前播放器类型的显示文本
     */
    private fun updatePlayerModeText() {
        // The label comes from PlayerSettingsActivity's static helper and is refreshed in onResume
        // after the user comes back from that page.
        tvPlayerMode.text = PlayerSettingsActivity.getPlayerModeLabel(this)
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_play_download
    }

    /**
     * 初始化各控件的点击监听器
     * 处理返回按钮、开关、列表项点击等交互事件
     */
    override fun initListener() {
        // The base listeners are set up first, and then every row handler below is attached to
        // views already bound in initView.
        super.initListener()

        // 返回按钮点击事件
        ivBack.setOnClickListener {
            finish()
        }

        // 移动网络播放开关状态变化
        switchMobilePlay.setOnCheckedChangeListener { _, isChecked ->
            if (!listenersEnabled) return@setOnCheckedChangeListener
            // The play flag is saved directly with no dialog; when initView sets the switch from
            // storage, listenersEnabled is false, so that load is neither saved again nor
            // announced with a toast.
            SPUtils.getInstance().put(KEY_ALLOW_MOBILE_PLAY, isChecked)
            ToastUtils2.showShort(this, "非WIFI网络播放${if (isChecked) "已开启" else "已关闭"}")
        }

        // 移动网络下载开关状态变化
        switchMobileDownload.setOnCheckedChangeListener { _, isChecked ->
            if (!listenersEnabled) return@setOnCheckedChangeListener
            // Unlike the play switch, nothing is saved here; setAllowMobileDownload saves the flag
            // only after the user confirms the dialog.
            setAllowMobileDownload(isChecked)
        }

        // Tapping the row flips the switch, which fires the checked-change listener above, so the
        // row and the switch share one path.
        findViewById<View>(R.id.rl_allow_mobile_play).setOnClickListener {
            switchMobilePlay.isChecked = !switchMobilePlay.isChecked
        }

        // The row toggles the download switch, so a row tap also opens the confirmation dialog
        // through setAllowMobileDownload.
        findViewById<View>(R.id.rl_allow_mobile_download).setOnClickListener {
            switchMobileDownload.isChecked = !switchMobileDownload.isChecked
        }

        // 最大并发下载数点击事件，跳转到 DownloadConcurrentCountActivity 进行设置
        findViewById<View>(R.id.rl_download_concurrent_count).setOnClickListener {
            // The activity is started without a result; the new count appears because onResume
            // calls updateConcurrentCountText.
            val intent = Intent(this, DownloadConcurrentCountActivity::class.java)
            startActivity(intent)
        }

        // 播放器设置项点击事件，跳转到播放器设置页面
        findViewById<View>(R.id.rl_player_settings).setOnClickListener {
            PlayerSettingsActivity.start(this)
        }

        // 下载路径设置项点击事件，跳转到下载路径设置页面
        findViewById<View>(R.id.rl_download_path).setOnClickListener {
            // The path label is refreshed by onResume when this page returns to the foreground.
            DownloadPathActivity.start(this)
        }

    }

    /**
     * 处理移动网络下载设置变化
     * @param isChecked 开关的新状态，true 表示用户尝试开启移动网络下载，false 表示用户尝试关闭
     */
    private fun setAllowMobileDownload(isChecked: Boolean) {
        val tag = "移动网络下载设置"
        Log.d(tag, "开关状态变化: ${isChecked}")
        // Example: turning the switch on while on mobile data and confirming stores true and
        // resumes paused tasks; confirming on Wi-Fi only stores true. On cancel, listenersEnabled
        // is cleared around the reset so that setting isChecked back does not call this method
        // again and open another dialog.
        if (isChecked) {
            // 用户尝试开启移动网络下载 - 显示确认对话框
            CastNetworkHelper.showMobileDataEnableDialog(this,
                onConfirm = {
                    // 用户确认：允许移动网络下载
                    SPUtils.getInstance().put(KEY_ALLOW_MOBILE_DOWNLOAD, true)
                    ToastUtils2.showShort(this, "非WIFI网络下载已开启")
                    // 检测当前网络类型，决定是否需要恢复下载
                    val isCurrentlyMobile = !CastNetworkHelper.isWifiConnected(this)
                    Log.d(tag, "用户确认开启，当前是否为移动网络：${isCurrentlyMobile}")
                    if (isCurrentlyMobile) {
                        // 当前是移动网络，恢复所有暂停的下载任务
                        Log.d(tag, "当前为移动网络环境，恢复下载任务")
                        // Resuming happens only when the device is not on Wi-Fi at the moment of
                        // confirmation.
                        resumeDownloadTasksInMobileNetwork()
                    } else {
                        // 当前是WIFI或其他网络，不需要操作
                        Log.d(tag, "当前为WIFI网络环境，无需操作")
                    }
                },
                onCancel = {
                    // 用户取消：保持关闭并重置开关
                    listenersEnabled = false
                    switchMobileDownload.isChecked = false
                    listenersEnabled = true
                    Log.d(tag, "用户取消开启")
                })
        } else {
            // 用户尝试关闭移动网络下载 - 显示提示对话框
            CastNetworkHelper.showMobileDataDisableDialog(this,
                onConfirm = {
                    // 用户确认：关闭移动网络下载
                    SPUtils.getInstance().put(KEY_ALLOW_MOBILE_DOWNLOAD, false)
                    ToastUtils2.showShort(this, "非WIFI网络下载已关闭")
                    // 检测当前网络类型，决定是否需要暂停下载
                    val isCurrentlyMobile = !CastNetworkHelper.isWifiConnected(this)
                    Log.d(tag, "用户确认关闭，当前是否为移动网络：${isCurrentlyMobile}")
                    if (isCurrentlyMobile) {
                        // 当前是移动网络，暂停所有正在进行或排队的下载任务
                        Log.d(tag, "当前为移动网络环境，暂停下载任务")
                        // Pausing is likewise limited to the case where the device is not on Wi-Fi
                        // when the user confirms.
                        pauseDownloadTasksInMobileNetwork()
                    } else {
                        // 当前是WIFI或其他网络，不需要操作
                        Log.d(tag, "当前为WIFI网络环境，无需操作")
                    }
                },
                onCancel = {
                    // 用户取消：保持开启并重置开关
                    listenersEnabled = false
                    switchMobileDownload.isChecked = true
                    listenersEnabled = true
                    Log.d(tag, "用户取消关闭")
                })
        }
    }

    /**
     * 暂停所有下载中、准备中或排队中的下载任务
     * 当用户在移动网络下确认关闭移动网络下载时调用
     */
    private fun pauseDownloadTasksInMobileNetwork() {
        val tag = "移动网络下载暂停"
        // The network state is read again here only for logging; the decision to pause was already
        // made by the caller.
        Log.d(tag, "开始暂停下载任务，当前是否为移动网络：${!CastNetworkHelper.isWifiConnected(this)}")
        // The engine is fetched before the coroutine starts, and the coroutine captures it for
        // both the task query and the pause calls.
        val downloadEngine = AppContainer.getInstance().getDownloadEngine()

        // 获取当前全部下载任务并处理
        CoroutineScope(Dispatchers.Main).launch {
            // The outer try wraps the whole fetch-and-pause sequence, so a failure in the task
            // query ends in the error toast instead of propagating out of the coroutine.
            try {
                // first() takes one snapshot of the task list and stops collecting, so a task
                // added after this point is not paused.
                val allTasks = downloadEngine.getAllTasksFlow().first()
                Log.d(tag, "获取到总任务数量：${allTasks.size}")

                // 记录所有任务的状态（用于调试）
                allTasks.forEach { task ->
                    Log.d(tag, "任务[${task.id}]: 标题=${task.title}, 状态=${task.state}")
                }

                // 找出所有正在进行的下载任务（下载中、准备中、排队中）
                val tasksToPause = allTasks.filter { task ->
                    task.state is cn.zentetra.vod.download.model.DownloadState.Downloading ||
                    task.state is cn.zentetra.vod.download.model.DownloadState.Preparing ||
                    task.state is cn.zentetra.vod.download.model.DownloadState.Queued
                }

                // Example: out of five tasks, two Downloading, one Queued and two Paused, three
                // are selected and the two Paused ones are left as they are.
                Log.d(tag, "找到需要暂停的任务数量：${tasksToPause.size}")

                // The count includes only pauseTask calls that returned without throwing; each
                // call has its own try, so one failing task does not stop the remaining ones.
                var pausedCount = 0
                tasksToPause.forEach { task ->
                    try {
                        Log.d(tag, "正在暂停任务[${task.id}]: ${task.title}, 当前状态=${task.state}")
                        // 暂停任务
                        downloadEngine.pauseTask(task.id)
                        Log.d(tag, "成功暂停任务[${task.id}]")
                        pausedCount++
                    } catch (e: Exception) {
                        Log.e(tag, "暂停任务[${task.id}]失败: ${e.message}", e)
                    }
                }

                Log.d(tag, "共暂停 $pausedCount 个任务")

                // 显示提示信息
                if (pausedCount > 0) {
                    // The toast reports the count that succeeded, and the other branch covers both
                    // "nothing to pause" and "every pause failed".
                    ToastUtils2.showShort(this@PlayDownloadActivity, "已暂停 $pausedCount 个移动网络下载任务")
                } else {
                    ToastUtils2.showShort(this@PlayDownloadActivity, "没有需要暂停的下载任务")
                }

                // 刷新下载中的任务
                downloadViewModel.refreshDownloadingTasks()
            } catch (e: Exception) {
                // On this path, the toast and the refresh call that follows the loop are skipped.
                Log.e(tag, "暂停下载任务失败", e)
                ToastUtils2.showShort(this@PlayDownloadActivity, "暂停下载任务失败: ${e.message}")
            }
        }
    }

    /**
     * 恢复所有已暂停的下载任务
     * 当用户在移动网络下确认开启移动网络下载时调用
     */
    private fun resumeDownloadTasksInMobileNetwork() {
        val tag = "移动网络下载恢复"
        Log.d(tag, "开始恢复下载任务，当前是否为移动网络：${!CastNetworkHelper.isWifiConnected(this)}")
        val downloadEngine = AppContainer.getInstance().getDownloadEngine()

        // 获取当前全部下载任务并处理
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // As in the pause path, only the snapshot taken at this moment is processed.
                val allTasks = downloadEngine.getAllTasksFlow().first()
                Log.d(tag, "获取到总任务数量：${allTasks.size}")

                // 记录所有任务的状态（用于调试）
                allTasks.forEach { task ->
                    Log.d(tag, "任务[${task.id}]: 标题=${task.title}, 状态=${task.state}")
                }

                // 找出所有暂停的任务
                val tasksToResume = allTasks.filter { task ->
                    task.state is cn.zentetra.vod.download.model.DownloadState.Paused
                }

                // Only tasks in the Paused state are selected; Downloading, Queued and every other
                // state are left as they are.
                Log.d(tag, "找到需要恢复的任务数量：${tasksToResume.size}")

                var resumedCount = 0
                tasksToResume.forEach { task ->
                    try {
                        Log.d(tag, "正在恢复任务[${task.id}]: ${task.title}")
                        // 恢复任务
                        downloadEngine.resumeTask(task.id)
                        Log.d(tag, "成功恢复任务[${task.id}]")
                        // Counted only when resumeTask returns normally; a task that throws is
                        // logged and skipped, and the loop continues.
                        resumedCount++
                    } catch (e: Exception) {
                        Log.e(tag, "恢复任务[${task.id}]失败: ${e.message}", e)
                    }
                }

                Log.d(tag, "共恢复 $resumedCount 个任务")

                // 显示提示信息
                if (resumedCount > 0) {
                    ToastUtils2.showShort(this@PlayDownloadActivity, "已恢复 $resumedCount 个移动网络下载任务")
                } else {
                    ToastUtils2.showShort(this@PlayDownloadActivity, "没有需要恢复的下载任务")
                }

                // 刷新下载中的任务
                downloadViewModel.refreshDownloadingTasks()
            } catch (e: Exception) {
                Log.e(tag, "恢复下载任务失败", e)
                ToastUtils2.showShort(this@PlayDownloadActivity, "恢复下载任务失败: ${e.message}")
            }
        }
    }

    // 标记监听器是否启用，用于在程序代码中设置开关状态时避免触发监听器
    private var listenersEnabled = true

    // Activity 请求码，用于从其他 Activity 返回时识别
    private val requestCode = 1001

    /**
     * Assigned in initView; the coroutines that call refreshDownloadingTasks start from listeners
     * attached after initView has run.
     */
    private lateinit var downloadViewModel: DownloadViewModel

    /**
     * 初始化视图
     * 获取所有控件引用，设置初始状态，加载保存的设置值
     */
    override fun initView() {
        super.initView()
        // The factory comes from AppContainer, and DownloadViewModel is created through it with
        // this activity as its owner.
        val factory: ViewModelProvider.Factory = AppContainer.getInstance().getViewModelFactory()
        downloadViewModel = ViewModelProvider(this, factory)[DownloadViewModel::class.java]
        // 获取状态栏占位视图
        statusBar = findViewById(R.id.status_bar)

        // 获取状态栏高度并设置给占位视图
        val statusBarHeight = BarUtils.getStatusBarHeight()
        // The status bar placeholder's height is set to the system status bar height, and
        // assigning layoutParams back applies the new value.
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams

        // 获取返回按钮引用
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)

        // 获取移动网络播放开关引用
        switchMobilePlay = findViewById(R.id.switch_mobile_play)

        // 获取移动网络下载开关引用
        switchMobileDownload = findViewById(R.id.switch_mobile_download)

        // 获取下载路径显示文本引用
        tvDownloadPath = findViewById(R.id.tv_download_path)

        // 获取最大并发下载数显示文本引用
        tvDownloadConcurrentCount = findViewById(R.id.tv_download_concurrent_count)

        // 获取播放器类型显示文本引用
        tvPlayerMode = findViewById(R.id.tv_player_mode)
        // This field is nullable and is read only through a safe call in
        // updateMobileDownloadControls.
        tvDownloadOpsNotice = findViewById(R.id.tv_download_ops_notice)

        // 初始化下载路径显示
        updateDownloadPathText()

        // 初始化并发数显示
        updateConcurrentCountText()

        // 初始化播放器类型显示
        updatePlayerModeText()

        // 临时禁用监听器，避免初始化时触发开关事件
        listenersEnabled = false
        // The stored values load while listenersEnabled is false, so no save, toast or download
        // dialog fires during setup.
        switchMobilePlay.isChecked =
            SPUtils.getInstance()
                .getBoolean(KEY_ALLOW_MOBILE_PLAY, false)
        switchMobileDownload.isChecked =
            SPUtils.getInstance()
                .getBoolean(KEY_ALLOW_MOBILE_DOWNLOAD, false)
        // From here on, switch changes count as user actions and reach the listeners.
        listenersEnabled = true

        // 依据下载功能是否可用刷新下载相关禁用态
        updateMobileDownloadControls()
    }

    /**
     * 重写使用 EventBus 方法，返回 true 表示需要监听事件总线
     */
    override fun isUseEventBus(): Boolean {
        return true
    }

    /**
     * Only a result carrying this screen's request code and RESULT_OK updates the path label here;
     * onResume refreshes it in any case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // 请求码匹配且结果成功时刷新下载路径显示
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            updateDownloadPathText()
        }
    }

    /**
     * 处理语言变更事件，通过 EventBus 接收语言切换通知
     * @param event 语言变更事件对象
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLanguageChangeEvent(event: LanguageChangeEvent) {
        // recreate rebuilds the activity, so its views and strings load again in the new language;
        // ThreadMode.MAIN delivers the event on the main thread.
        recreate()
    }

    /**
     * Every summary row and the download availability state are re-read each time the screen
     * returns, while the two switches keep the values loaded in initView.
     */
    override fun onResume() {
        super.onResume()
        updateDownloadPathText()
        updateConcurrentCountText()
        updatePlayerModeText()
        updateMobileDownloadControls()
    }
}
