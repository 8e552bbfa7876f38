/*
 * Shows a maintenance screen filled from StartSettings and lets the user open an external page,
 * exit the app, or fetch the bootstrap config again. A refresh calls StartupApi.getAppBootstrap on
 * the IO scheduler and handles the reply on the main thread. A successful reply is stored through
 * ConfigStore, and StartSettings.isMaintenance is then checked again to decide whether to leave
 * the screen or redraw it. Only one refresh subscription is held in disposable, and onDestroy
 * disposes it.
 */
package cn.zentetra.vod.ui.maintenance

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.session.RetrofitManager
import app.session.ToastUtils2

import api.StartupApi

import app.config.ConfigStore
import app.config.StartSettings

import cn.zentetra.vod.MainActivity
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.AppBootstrapBean
import cn.zentetra.vod.bean.BaseResult

import com.blankj.utilcode.util.AppUtils

import io.reactivex.schedulers.Schedulers

import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

class MaintenanceModeActivity : AppCompatActivity() {

    companion object {
        /**
         * Boolean intent extra read in onCreate; when true, a refresh that ends maintenance starts
         * MainActivity before this screen finishes, otherwise it only finishes.
         */
        const val EXTRA_FROM_SPLASH = "extra_from_splash"

        /**
         * JvmStatic lets Java callers call this on the class without going through Companion; it
         * reads the same flag that handleRefreshResult checks after saving.
         */
        @JvmStatic
        fun isMaintenanceActive(): Boolean {
            return StartSettings.isMaintenance()
        }
    }

    private var fromSplash: Boolean = false
    /**
     * Holds the in-flight bootstrap request; it is replaced on each refresh and disposed in
     * onDestroy.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_mode)

        fromSplash = intent.getBooleanExtra(EXTRA_FROM_SPLASH, false)

        updateMaintenanceInfo()

        findViewById<Button>(R.id.btn_open_page)
            .setOnClickListener { openMaintenancePage(it) }
        findViewById<Button>(R.id.btn_refresh)
            .setOnClickListener { onRefreshClicked(it) }
        findViewById<Button>(R.id.btn_exit)
            .setOnClickListener { onExitClicked(it) }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Runs again after each refresh that still reports maintenance, so the text follows the newly
     * saved config. A blank title or content falls back to built-in text. The maintenance link is
     * trimmed, and the third line is set to GONE, taking no space, when the link is empty.
     */
    private fun updateMaintenanceInfo() {
        val tvTitle = findViewById<TextView>(R.id.tv_maint_title)
        val tvContent = findViewById<TextView>(R.id.tv_maint_content)
        val tvExpectedEnd = findViewById<TextView>(R.id.tv_maint_expected_end)

        val title = StartSettings.getMaintenanceTitle()
        tvTitle.text = if (title.isBlank()) "系统维护中" else title

        val content = StartSettings.getMaintenanceContent()
        tvContent.text = if (content.isBlank()) "系统正在升级维护，请稍后再试。" else content

        val maintenanceLink = StartSettings.getMaintenanceLink().trim()
        if (maintenanceLink.isNotEmpty()) {
            tvExpectedEnd.visibility = View.VISIBLE
            tvExpectedEnd.text = "预计结束：$maintenanceLink"
        } else {
            tvExpectedEnd.visibility = View.GONE
        }
    }

    /**
     * The URL comes from the maintenance footer value, trimmed; an empty value shows a toast
     * instead. The catch covers startActivity failing, for example with ActivityNotFoundException
     * when no app handles the URI.
     */
    fun openMaintenancePage(view: View) {
        val url = StartSettings.getMaintenanceFooter().trim()
        if (url.isEmpty()) {
            ToastUtils2.showShort(this, "未配置维护页面链接")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtils2.showShort(this, "无法打开链接")
        }
    }

    fun onRefreshClicked(view: View) {
        fetchBootstrap()
    }

    fun onExitClicked(view: View) {
        // finishAffinity closes this activity and the activities below it in the task that share
        // its affinity.
        finishAffinity()
    }

    private fun fetchBootstrap() {
        // Disposing the previous request first means repeated taps keep only one request alive,
        // and only the newest reply is handled.
        disposable?.dispose()

        val api = RetrofitManager.createJsonService(StartupApi::class.java)
        // Version name 1.2.3 is sent as v1.2.3.
        val version = "v${AppUtils.getAppVersionName()}"
        disposable = api.getAppBootstrap(version, "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> handleRefreshResult(result) },
                { e -> handleRefreshError(e) }
            )
    }

    private fun handleRefreshResult(res: BaseResult<AppBootstrapBean>) {
        // A failed reply, or one with no data, leaves the stored config untouched and shows the
        // server msg or a fallback text.
        if (!res.isSuccess || res.data == null) {
            ToastUtils2.showShort(this, res.msg ?: "刷新失败")
            return
        }

        // Saved before the isMaintenance check below, so that check runs after the new bootstrap
        // data has been stored.
        ConfigStore.save(res.data!!)

        if (!StartSettings.isMaintenance()) {
            ToastUtils2.showShort(this, "维护已结束")
            if (fromSplash) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        } else {
            updateMaintenanceInfo()
            ToastUtils2.showShort(this, "仍在维护中")
        }
    }

    /**
     * Every error gets the same generic toast; the throwable is neither shown nor logged.
     */
    private fun handleRefreshError(e: Throwable) {
        ToastUtils2.showShort(this, "网络异常")
    }
}
