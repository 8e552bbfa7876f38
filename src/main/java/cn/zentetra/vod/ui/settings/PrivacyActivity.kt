/*
 * Shows whether camera and notification access are granted, sends the user to this app's system
 * details page to change them, and fills five fixed term rows from a list of auth terms. initView
 * binds the views and sets the first status text. initListener wires the back button and the two
 * permission rows. initData calls fetchTerms, which needs llDynamicTerms, so initView must already
 * have run. Status text is read again in onResume and when the settings page returns with
 * REQUEST_CODE_SETTINGS, so the labels follow changes the user makes outside this page.
 */
package cn.zentetra.vod.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.ApiGuard
import app.session.PrivacyTermHelper
import app.session.RetrofitManager
import app.session.ToastUtils2
import cn.zentetra.vod.App
import cn.zentetra.vod.R
import cn.zhuzhumeiju.android.R.id as AndroidIdResources
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AuthTermBean
import cn.zentetra.vod.bean.AuthTermPresets
import com.blankj.utilcode.util.BarUtils

/**
 * 隐私权限设置页
 *
 * <p>功能：
 * 1. 显示相机权限和通知权限开启状态，并提供跳转系统设置
 * 2. 从本地缓存（{@link App#authTerms}）获取动态隐私条款，为空时异步请求
 */
class PrivacyActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PrivacyActivity::class.java))
        }

        /**
         * Shared by openAppSettings, which launches settings with it, and onActivityResult, which
         * matches on it to know the settings page has returned; any other request code is ignored
         * there.
         */
        const val REQUEST_CODE_SETTINGS = 1001
        /**
         * Checked only when SDK_INT is 33 or higher; lower versions read the system notification
         * switch instead.
         */
        const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"
    }

    /**
     * All five views are assigned in initView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statusBar: View
    lateinit var ivBack: ImageView
    lateinit var tvCameraStatus: TextView
    lateinit var tvNotificationStatus: TextView
    lateinit var llDynamicTerms: LinearLayout

    // region 生命周期

    /** 本页不注册 EventBus。 */
    override fun isUseEventBus(): Boolean {
        return false
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_privacy
    }

    override fun initData() {
        super.initData()
        fetchTerms()
    }

    override fun initListener() {
        super.initListener()
        // ivBack is a lateinit set in initView, so this listener setup depends on initView having
        // run first.
        ivBack.setOnClickListener { onBackClicked(it) }
        findViewById<View>(R.id.rl_camera_permission)
            .setOnClickListener { onCameraPermissionClicked(it) }
        findViewById<View>(R.id.rl_notification_permission)
            .setOnClickListener { onNotificationPermissionClicked(it) }
    }

    override fun initView() {
        super.initView()

        // Sizes this spacer view to the system status bar height reported by BarUtils, replacing
        // whatever height the layout gave it.
        statusBar = findViewById(R.id.status_bar)
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val params = statusBar.layoutParams
        params.height = statusBarHeight
        statusBar.layoutParams = params

        // This id comes from the R class imported as AndroidIdResources, not from this app's own
        // R.
        ivBack = findViewById(AndroidIdResources.iv_back)
        tvCameraStatus = findViewById(R.id.tv_camera_status)
        tvNotificationStatus = findViewById(R.id.tv_notification_status)
        llDynamicTerms = findViewById(R.id.ll_dynamic_terms)

        // Both status labels are also refreshed in onResume, so on first display they are computed
        // twice.
        refreshCameraStatus()
        refreshNotificationStatus()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SETTINGS) {
            refreshCameraStatus()
            refreshNotificationStatus()
        }
    }

    /**
     * Catches permission changes made while the page was hidden, for example when the user toggles
     * access in system settings and then presses back.
     */
    override fun onResume() {
        super.onResume()
        refreshCameraStatus()
        refreshNotificationStatus()
    }

    // endregion

    // region 隐私条款

    /**
     * 优先使用 {@link App#authTerms} 中缓存的条款；缓存为空时请求 {@link VodApi#getAuthTermList()}，
     * 过滤后非空则写回缓存。
     */
    fun fetchTerms() {
        val cached = App.authTerms
        // A null cache and an empty cache both lead to a network request.
        if (!cached.isNullOrEmpty()) {
            showTerms(cached)
        } else {
            val api = RetrofitManager.createJsonService(VodApi::class.java)
            // When the service cannot be used, the rows are rendered from an empty list and no
            // request is made.
            if (ApiGuard.isUnavailable(api)) {
                showTerms(emptyList())
            } else {
                val observable = api.getAuthTermList()
                RequestSubscriber.subscribeForActivity(
                    this, observable,
                    object : ApiCallback<List<AuthTermBean>>() {
                        override fun onSuccess(data: List<AuthTermBean>) {
                            // Keeps only terms whose resolved title is non-empty; for example, if
                            // 3 terms arrive and one resolves to "", 2 are shown and cached.
                            val displayable = ArrayList<AuthTermBean>()
                            for (term in data) {
                                if (AuthTermPresets.resolveTitle(term).isNotEmpty()) {
                                    displayable.add(term)
                                }
                            }
                            // An all-filtered or empty response is not cached, so the next visit
                            // requests the list again.
                            if (displayable.isNotEmpty()) {
                                App.authTerms = displayable
                            }
                            showTerms(displayable)
                        }

                        override fun onError(e: ApiException) {
                            // 请求失败时展示空列表
                            showTerms(emptyList())
                        }
                    })
            }
        }
    }

    /**
     * 按条款渲染动态区域。
     */
    fun showTerms(terms: List<AuthTermBean>) {
        // buildTermEntries runs on every call, looking up all fifteen row views again each time.
        PrivacyTermHelper.refreshTermRows(this, terms, buildTermEntries(), llDynamicTerms)
    }

    /** 布局中固定条款行配置。 */
    fun buildTermEntries(): List<PrivacyTermHelper.PrivacyTermRow> {
        // Each row holds a container, a divider, a title view, a string key and a default Chinese
        // label, in that order, for PrivacyTermHelper to update.
        return listOf(
            PrivacyTermHelper.PrivacyTermRow(
                findViewById(R.id.rl_privacy_policy),
                findViewById(R.id.divider_privacy_policy),
                findViewById(R.id.tv_privacy_policy_title),
                "privacy_policy",
                "隐私政策"),
            PrivacyTermHelper.PrivacyTermRow(
                findViewById(R.id.rl_service_agreement),
                findViewById(R.id.divider_service_agreement),
                findViewById(R.id.tv_service_agreement_title),
                "service_agreement",
                "服务协议"),
            PrivacyTermHelper.PrivacyTermRow(
                findViewById(R.id.rl_user_agreement),
                findViewById(R.id.divider_user_agreement),
                findViewById(R.id.tv_user_agreement_title),
                "user_agreement",
                "用户协议"),
            PrivacyTermHelper.PrivacyTermRow(
                findViewById(R.id.rl_privacy_feedback),
                findViewById(R.id.divider_privacy_feedback),
                findViewById(R.id.tv_privacy_feedback_title),
                "privacy_feedback",
                "隐私反馈"),
            PrivacyTermHelper.PrivacyTermRow(
                findViewById(R.id.rl_service_terms),
                findViewById(R.id.divider_service_terms),
                findViewById(R.id.tv_service_terms_title),
                "service_terms",
                "服务条款")
        )
    }

    // endregion

    // region 交互逻辑

    private fun onBackClicked(v: View) {
        finish()
    }

    /** 点击相机权限行，跳转系统设置 */
    private fun onCameraPermissionClicked(v: View) {
        // Both permission rows open the same app details page; only the toast text differs.
        openAppSettings()
        ToastUtils2.showShort(this, "请在设置中开启相机权限")
    }

    /** 点击通知权限行，跳转系统设置 */
    private fun onNotificationPermissionClicked(v: View) {
        openAppSettings()
        ToastUtils2.showShort(this, "请在设置中开启通知权限")
    }

    // endregion

    // region 权限状态与跳转

    /**
     * 刷新相机权限状态文案，保持与系统授权结果即时一致。
     */
    fun refreshCameraStatus() {
        val cameraGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        tvCameraStatus.text = getString(
            if (cameraGranted) R.string.status_enabled else R.string.status_closed
        )
    }

    /**
     * 刷新通知权限状态文案。
     *
     * <p>Android 13+ 以 POST_NOTIFICATIONS 运行时授权为准；低版本则以系统通知开关为准。
     */
    fun refreshNotificationStatus() {
        // TIRAMISU is API 33, the first version where posting notifications needs a runtime grant.
        val notificationGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                POST_NOTIFICATIONS_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 33 there is no runtime grant to check, so the app-level notification
            // switch decides the label.
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        }
        tvNotificationStatus.text = getString(
            if (notificationGranted) R.string.status_enabled else R.string.status_closed
        )
    }

    /** 跳转应用系统设置页，供用户手动调整相机与通知权限 */
    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The "package" URI with this app's package name points the settings screen at this
            // app rather than a generic list.
            data = Uri.fromParts("package", packageName, null)
        }
        // Launched for a result so that onActivityResult, matching REQUEST_CODE_SETTINGS,
        // refreshes both status labels when the user comes back.
        startActivityForResult(intent, REQUEST_CODE_SETTINGS)
    }

    // endregion
}
