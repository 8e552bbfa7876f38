/*
 * Shows the account security screen: whether email and phone are bound, the device count against a
 * cached limit, and a third-party account row whose visibility follows the server response. Three
 * loaders each create a VodApi service, subscribe through RequestSubscriber tied to this activity,
 * and pass the result to a render method that writes the views found in initView. Loading runs in
 * initView and again on every onResume. The bind and OAuth loaders also run on each
 * BindStatusUpdateEvent received while the screen is registered between onStart and onStop.
 * initListener makes each row open its related screen.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.DeviceLimitCache
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2
import api.VodApi
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BindStatusBean
import cn.zentetra.vod.bean.BindStatusUpdateEvent
import cn.zentetra.vod.bean.OAuthBindStatusBean
import cn.zentetra.vod.bean.UserDeviceItemBean
import cn.zentetra.vod.ui.login.BindEmailActivity
import cn.zentetra.vod.ui.login.BindPhoneActivity
import cn.zentetra.vod.ui.login.PasswordManagementActivity
import com.blankj.utilcode.util.BarUtils
import exception.ApiException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountSecurityActivity : BaseActivity() {

    // 返回
    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView

    // 绑定邮箱
    private lateinit var tvEmailStatus: TextView
    // 绑定手机
    private lateinit var tvPhoneStatus: TextView
    // 设备管理
    private lateinit var tvDeviceCount: TextView

    // OAuth第三方账号入口（根据后台动态控制显示隐藏）
    private lateinit var rlOauthThirdParty: View
    private lateinit var dividerOauthThirdParty: View
    private lateinit var tvOauthThirdPartyStatus: TextView

    override fun getLayoutResID(): Int {
        return R.layout.activity_account_security
    }

    override fun initView() {
        super.initView()

        statusBar = findViewById(R.id.status_bar)
        // The placeholder view is sized to the status bar height, so the content below it starts
        // under the system bar.
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBar!!.layoutParams
        layoutParams.height = statusBarHeight
        statusBar!!.layoutParams = layoutParams

        ivBack = findViewById<View>(cn.zhuzhumeiju.android.R.id.iv_back) as ImageView
        tvEmailStatus = findViewById(R.id.tv_email_status)
        tvPhoneStatus = findViewById(R.id.tv_phone_status)
        tvDeviceCount = findViewById(R.id.tv_device_count)

        // 初始化OAuth第三方账号入口
        rlOauthThirdParty = findViewById(R.id.rl_oauth_third_party)
        dividerOauthThirdParty = findViewById(R.id.divider_oauth_third_party)
        tvOauthThirdPartyStatus = findViewById(R.id.tv_oauth_third_party_status)

        // 加载绑定状态
        loadBindStatus()
        // 加载OAuth绑定状态
        loadOauthStatus()
        // 加载设备列表
        loadDevices()
    }

    /**
     * The event is delivered on the main thread, so the render methods can touch views. Only the
     * bind and OAuth rows refresh here; the device count does not.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBindStatusUpdate(event: BindStatusUpdateEvent) {
        // 绑定状态更新后重新加载
        loadBindStatus()
        loadOauthStatus()
    }

    /**
     * Repeating the loads here refreshes the rows when the user returns from a bind, password or
     * device screen opened from this page.
     */
    override fun onResume() {
        super.onResume()
        // 每次页面显示时重新加载绑定状态
        loadBindStatus()
        loadOauthStatus()
        // 刷新设备数量
        loadDevices()
    }

    override fun onStart() {
        super.onStart()
        // EventBus rejects a second registration of the same subscriber, so the isRegistered check
        // keeps a repeated onStart from failing; onStop uses the matching check before
        // unregistering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * 加载绑定状态
     */
    private fun loadBindStatus() {
        RequestSubscriber.subscribeForActivity(
            this,
            ServiceLocator.createJsonService(VodApi::class.java).getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                // onNext forwards to onSuccess, so either callback path ends in renderBindStatus.
                override fun onNext(data: BindStatusBean) {
                    onSuccess(data)
                }

                override fun onSuccess(data: BindStatusBean) {
                    renderBindStatus(data)
                }

                override fun onError(e: ApiException) {
                    // Falls back to a fixed failure message when the exception has no
                    // errorMessage.
                    ToastUtils2.showShort(this@AccountSecurityActivity, e.errorMessage ?: "获取绑定状态失败")
                }
            }
        )
    }

    /**
     * 加载设备列表
     */
    private fun loadDevices() {
        RequestSubscriber.subscribeForActivity(
            this,
            ServiceLocator.createJsonService(VodApi::class.java).getDeviceList(),
            object : ApiCallback<List<UserDeviceItemBean>>() {
                override fun onNext(data: List<UserDeviceItemBean>) {
                    onSuccess(data)
                }

                override fun onSuccess(data: List<UserDeviceItemBean>) {
                    renderDeviceCount(data)
                }

                override fun onError(e: ApiException) {
                }
            }
        )
    }

    /**
     * 渲染绑定状态到UI
     */
    private fun renderBindStatus(bean: BindStatusBean) {
        // 邮箱：显示脱敏邮箱或"已绑定"
        if (bean.isEmailBound) {
            val username = bean.maskedEmail
            // When the server marks the email bound but sends no masked address, the fixed bound
            // label is shown instead of a blank row.
            tvEmailStatus.text = username.ifEmpty { "已绑定" }
            // Bound rows use app_bt9 and unbound rows use darker_gray; the phone and third-party
            // rows follow the same color rule.
            tvEmailStatus.setTextColor(resources.getColor(R.color.app_bt9))
        } else {
            tvEmailStatus.text = "未绑定"
            tvEmailStatus.setTextColor(resources.getColor(android.R.color.darker_gray))
        }

        // 手机：显示脱敏手机号或"已绑定"
        if (bean.isPhoneBound) {
            val phone = bean.maskedPhone
            tvPhoneStatus.text = phone.ifEmpty { "已绑定" }
            tvPhoneStatus.setTextColor(resources.getColor(R.color.app_bt9))
        } else {
            tvPhoneStatus.text = "未绑定"
            tvPhoneStatus.setTextColor(resources.getColor(android.R.color.darker_gray))
        }
    }

    /**
     * 渲染设备数量到UI
     */
    private fun renderDeviceCount(list: List<UserDeviceItemBean>) {
        // The limit is read from DeviceLimitCache.load, not from the device list response.
        val limit = DeviceLimitCache.load()
        // A maxDevices of zero or less drops the suffix. For example, 3 devices with maxDevices 5
        // gives "3台设备/5", while 3 devices with maxDevices 0 gives "3台设备".
        val limitText = if (limit.maxDevices > 0) "/${limit.maxDevices}" else ""
        tvDeviceCount.text = "${list.size}台设备$limitText"
    }


    /**
     * 加载OAuth绑定状态（根据后台配置动态控制入口显示/隐藏）
     */
    private fun loadOauthStatus() {
        val api = ServiceLocator.createJsonService(VodApi::class.java)
        // If ApiGuard reports the service unavailable, no request is made and the third-party row
        // keeps its current visibility.
        if (ApiGuard.isUnavailable(api)) {
            return
        }
        RequestSubscriber.subscribeForActivity(
            this,
            api.getOAuthBindStatus(),
            object : ApiCallback<OAuthBindStatusBean>() {
                override fun onSuccess(data: OAuthBindStatusBean) {
                    renderOauthStatus(data)
                }

                // A failed request hides both the row and its divider, so the row is shown only
                // after a successful response that passes renderOauthStatus.
                override fun onError(e: ApiException) {
                    // 获取失败时，隐藏第三方账号入口
                    rlOauthThirdParty.visibility = View.GONE
                    dividerOauthThirdParty.visibility = View.GONE
                }
            }
        )
    }

    /**
     * 渲染OAuth绑定状态（根据 enabled 字段控制入口显示）
     */
    private fun renderOauthStatus(bean: OAuthBindStatusBean) {
        // enabled 关闭时不显示入口
        val isEnabled = bean.enabled
        val items = bean.items
        // The row needs both the server switch on and at least one provider item. If enabled is
        // true but the list is empty, the row stays hidden.
        val hasEnabledItems = isEnabled && items.isNotEmpty()

        if (hasEnabledItems) {
            // 授权已开启且列表不为空，显示入口
            rlOauthThirdParty.visibility = View.VISIBLE
            dividerOauthThirdParty.visibility = View.VISIBLE

            // The number of items with bound set chooses both the status text and its color below.
            var bindCount = 0
            items.forEach { item ->
                if (item.bound) {
                    bindCount++
                }
            }
            // Three cases follow from the count. With 3 items, 0 bound gives "未绑定", 3 bound gives
            // "已绑定", and 2 bound gives "已绑定2项".
            if (bindCount <= 0) {
                tvOauthThirdPartyStatus.text = "未绑定"
            } else if (bindCount >= items.size) {
                tvOauthThirdPartyStatus.text = "已绑定"
            } else {
                tvOauthThirdPartyStatus.text = "已绑定${bindCount}项"
            }

            // Any single bound item is enough to use the bound color, even when the text shows a
            // partial count.
            val colorRes = if (bindCount > 0) R.color.app_bt9 else android.R.color.darker_gray
            tvOauthThirdPartyStatus.setTextColor(resources.getColor(colorRes))
        } else {
            // 授权开关关闭或列表为空，隐藏入口
            rlOauthThirdParty.visibility = View.GONE
            dividerOauthThirdParty.visibility = View.GONE
        }
    }

    /**
     * These listeners use ivBack and rlOauthThirdParty, which are assigned in initView; reading
     * those lateinit fields before then would throw. The third-party listener is attached even
     * while the row is hidden, and it only fires once the row is visible.
     */
    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { finish() }

        // 个人资料
        findViewById<View>(R.id.rl_profile).setOnClickListener {
            ProfileActivity.start(this)
        }

        // 绑定邮箱
        findViewById<View>(R.id.rl_email).setOnClickListener {
            BindEmailActivity.start(this)
        }

        // 绑定手机
        findViewById<View>(R.id.rl_phone).setOnClickListener {
            BindPhoneActivity.start(this)
        }

        // 账号密码
        findViewById<View>(R.id.rl_password).setOnClickListener {
            PasswordManagementActivity.start(this)
        }

        // 第三方账号入口
        rlOauthThirdParty.setOnClickListener {
            OAuthBindActivity.start(this)
        }

        // 设备管理
        findViewById<View>(R.id.rl_device).setOnClickListener {
            DeviceManagementActivity.start(this)
        }

        // 注销账号
        findViewById<View>(R.id.rl_delete_account).setOnClickListener {
            AccountDeletionActivity.startActivity(this)
        }

    }

    override fun isUseEventBus(): Boolean {
        return true
    }

    companion object {
        /**
         * No NEW_TASK flag is added, unlike ServiceManageActivity.start, so callers need to pass
         * an Activity context; Android rejects this start from a non-Activity context.
         */
        fun start(context: Context) {
            val intent = Intent(context, AccountSecurityActivity::class.java)
            context.startActivity(intent)
        }
    }
}
