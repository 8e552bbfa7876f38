/*
 * Runs a throttled server check that can send the user to the maintenance screen. checkMaintenance
 * starts at most one request at a time, and at most one per CHECK_INTERVAL. The request runs on
 * the RxJava io scheduler and its result is delivered on the main thread to handleResult or
 * handleError. Both handlers clear isChecking. A successful result is saved to ConfigStore before
 * the maintenance state is queried, and the screen is replaced when maintenance is active.
 * cancelCheck disposes the pending request and resets the in-flight flag.
 */
package app.config

import android.app.Activity
import android.content.Intent
import api.StartupApi
import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import cn.zentetra.vod.bean.AppBootstrapBean
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.ui.maintenance.MaintenanceModeActivity
import com.blankj.utilcode.util.AppUtils

/**
 * 维护模式检查器
 * 负责检查服务器维护状态，处于维护模式时跳转到维护页面
 */
object MaintenanceChecker {

    /** 检查间隔时间（毫秒） */
    const val CHECK_INTERVAL = 45000L

    /** 上次检查时间 */
    @JvmField
    @Volatile
    var lastCheckTime: Long = 0

    /** 是否正在检查 */
    @JvmField
    @Volatile
    var isChecking: Boolean = false

    /** 检查订阅 */
    @JvmField
    var disposable: io.reactivex.disposables.Disposable? = null

    /** 开始维护模式检查 */
    @JvmStatic
    fun checkMaintenance(activity: Activity) {
        if (activity.isFinishing || isChecking) return

        val now = System.currentTimeMillis()
        // Example: a last check at 100000 ms and now at 130000 ms gives 30000 < 45000, so nothing
        // happens. lastCheckTime is set only after the service passes ApiGuard, so an unavailable
        // service does not start the interval.
        if (now - lastCheckTime < CHECK_INTERVAL) return

        isChecking = true
        val service = ServiceLocator.createJsonService(StartupApi::class.java)
        if (ApiGuard.isUnavailable(service)) {
            isChecking = false
            return
        }

        lastCheckTime = now
        // Disposes any earlier subscription so that only the newest request can deliver a result.
        disposable?.dispose()
        disposable = service
            .getAppBootstrap("v${AppUtils.getAppVersionName()}", "android")
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                { res -> handleResult(activity, res) },
                { e -> handleError(e) }
            )
    }

    /** 处理 API 调用结果 */
    private fun handleResult(activity: Activity, res: BaseResult<AppBootstrapBean>) {
        // The flag is cleared before the early returns, so every path lets the next check run.
        isChecking = false
        if (activity.isFinishing) return
        // Null data or an unsuccessful result ends the check quietly, and nothing is saved.
        val bean = res.data ?: return
        if (!res.isSuccess) return

        ConfigStore.saveBootstrap(bean)

        if (MaintenanceModeActivity.isMaintenanceActive()
            && activity !is MaintenanceModeActivity
        ) {
            val intent = Intent(activity, MaintenanceModeActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK makes the maintenance screen the only activity
                // in its task, so Back cannot return to the old screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.startActivity(intent)
        }
    }

    /** 处理 API 调用错误 */
    private fun handleError(e: Throwable) {
        // The error is dropped. lastCheckTime was already set, so a retry waits for the full
        // interval.
        isChecking = false
    }

    /** 取消维护检查 */
    @JvmStatic
    fun cancelCheck() {
        disposable?.dispose()
        disposable = null
        isChecking = false
    }
}
