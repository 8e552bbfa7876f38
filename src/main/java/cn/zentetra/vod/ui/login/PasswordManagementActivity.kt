/*
 * Lists the ways to change the password and shows the phone and email options only when the
 * account's bind status says they are bound. initView finds the views, sizes the status-bar
 * spacer, and requests the bind status. Success or error, the response is stored in bindStatus and
 * then applied by updateOptionVisibility. The old-password option is never hidden by this code.
 * Each option row opens its own change-password activity.
 */
package cn.zentetra.vod.ui.login

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.RetrofitManager as ServiceLocator
import api.VodApi
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BindStatusBean
import com.blankj.utilcode.util.BarUtils

/**
 * 密码管理页面
 * 显示可用的密码修改方式（取决于用户绑定状态）
 */
class PasswordManagementActivity : BaseActivity() {

    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var llChangeByOld: LinearLayout
    private lateinit var llChangeByPhone: LinearLayout
    private lateinit var llChangeByEmail: LinearLayout

    /**
     * This stays null until a response arrives and becomes null again on error, and
     * updateOptionVisibility treats both cases the same way.
     */
    private var bindStatus: BindStatusBean? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PasswordManagementActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * These listeners use lateinit views assigned in initView, and reading one before that
     * assignment throws UninitializedPropertyAccessException.
     */
    override fun initListener() {
        super.initListener()

        ivBack.setOnClickListener { onBackClicked(it) }
        llChangeByOld.setOnClickListener { onChangeByOldClicked(it) }
        llChangeByPhone.setOnClickListener { onChangeByPhoneClicked(it) }
        llChangeByEmail.setOnClickListener { onChangeByEmailClicked(it) }
    }

    override fun initView() {
        super.initView()

        statusBar = findViewById(R.id.status_bar)

        // 设置状态栏高度
        val statusBarHeight = BarUtils.getStatusBarHeight()
        // The spacer takes the measured status bar height, so the page content starts below the
        // status bar.
        statusBar.layoutParams = statusBar.layoutParams.apply {
            height = statusBarHeight
        }

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        llChangeByOld = findViewById(R.id.ll_change_by_old_password)
        llChangeByPhone = findViewById(R.id.ll_change_by_phone)
        llChangeByEmail = findViewById(R.id.ll_change_by_email)

        // The phone and email rows keep their layout-defined visibility until this request
        // completes.
        loadBindStatus()
    }

    override fun isUseEventBus(): Boolean = false

    override fun getLayoutResID(): Int {
        return R.layout.activity_password_management
    }

    private fun loadBindStatus() {
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        // Either callback ends in updateOptionVisibility, so the rows always reflect the latest
        // response, including a failed one.
        RequestSubscriber.subscribeForActivity(
            this,
            vodApi.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    bindStatus = data
                    updateOptionVisibility()
                }

                override fun onError(e: ApiException) {
                    bindStatus = null
                    updateOptionVisibility()
                }
            }
        )
    }

    private fun updateOptionVisibility() {
        val status = bindStatus
        if (status == null) {
            // 接口加载失败时默认隐藏手机/邮箱选项
            llChangeByPhone.visibility = View.GONE
            llChangeByEmail.visibility = View.GONE
            return
        }

        // 手机绑定
        llChangeByPhone.visibility = if (status.isPhoneBound) View.VISIBLE else View.GONE
        // 邮箱绑定
        llChangeByEmail.visibility = if (status.isEmailBound) View.VISIBLE else View.GONE
    }

    // ============ 事件处理 ============

    private fun onBackClicked(view: View) {
        // Finishing returns the user to the screen that opened this one.
        finish()
    }

    private fun onChangeByOldClicked(view: View) {
        // The new screen opens on top of this one, so backing out of it returns here.
        ChangePasswordByOldActivity.start(this)
    }

    private fun onChangeByPhoneClicked(view: View) {
        // This row is reachable only when the last response reported isPhoneBound as true.
        ChangePasswordByPhoneActivity.start(this)
    }

    private fun onChangeByEmailClicked(view: View) {
        // This row is reachable only when the last response reported isEmailBound as true.
        ChangePasswordByEmailActivity.start(this)
    }
}
