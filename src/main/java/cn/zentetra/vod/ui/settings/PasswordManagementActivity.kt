/*
 * Shows the password-change screen, with one row each for changing by old password, by phone and
 * by email, and each row opens its matching change-password activity. During initView it requests
 * the account's bind status from VodApi. Both the success and error callbacks store the result in
 * bindStatus and then call updateLayoutVisibility, which shows or hides only the phone and email
 * rows. The old-password row is never hidden.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import api.VodApi
import app.net.callback.ApiCallback
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BindStatusBean
import cn.zentetra.vod.ui.login.ChangePasswordByEmailActivity
import cn.zentetra.vod.ui.login.ChangePasswordByOldActivity
import cn.zentetra.vod.ui.login.ChangePasswordByPhoneActivity
import com.blankj.utilcode.util.BarUtils
import exception.ApiException
import app.net.RequestSubscriber
import app.session.RetrofitManager

class PasswordManagementActivity : BaseActivity() {
    
    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var llChangeByOld: LinearLayout
    private lateinit var llChangeByPhone: LinearLayout
    private lateinit var llChangeByEmail: LinearLayout
    
    /**
     * This is null until the request returns, and it is set back to null on error.
     * updateLayoutVisibility reads it to decide which rows to show.
     */
    private var bindStatus: BindStatusBean? = null
    
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PasswordManagementActivity::class.java)
            context.startActivity(intent)
        }
    }
    
    override fun getLayoutResID(): Int {
        return R.layout.activity_password_management
    }
    
    override fun isUseEventBus(): Boolean {
        return false
    }
    
    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        
        // 将状态栏占位视图的高度设为系统状态栏高度
        val statusBarHeight = BarUtils.getStatusBarHeight()
        // The params are read, edited and assigned back, because assigning layoutParams is what
        // makes the view lay out again at the new height.
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams
        
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        llChangeByOld = findViewById(R.id.ll_change_by_old_password)
        llChangeByPhone = findViewById(R.id.ll_change_by_phone)
        llChangeByEmail = findViewById(R.id.ll_change_by_email)
        
        // 获取绑定状态
        loadBindStatus()
    }
    
    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { onBackClick(it) }
        llChangeByOld.setOnClickListener { onChangeByOldClick(it) }
        llChangeByPhone.setOnClickListener { onChangeByPhoneClick(it) }
        llChangeByEmail.setOnClickListener { onChangeByEmailClick(it) }
    }
    
    private fun onBackClick(view: View) {
        finish()
    }
    
    private fun onChangeByOldClick(view: View) {
        ChangePasswordByOldActivity.start(this)
    }
    
    private fun onChangeByPhoneClick(view: View) {
        ChangePasswordByPhoneActivity.start(this)
    }
    
    private fun onChangeByEmailClick(view: View) {
        ChangePasswordByEmailActivity.start(this)
    }
    
    /**
     * 加载绑定状态
     */
    private fun loadBindStatus() {
        // The result arrives only through the callback object below. Both branches end in
        // updateLayoutVisibility, so the rows follow the latest outcome, whether it succeeded or
        // failed.
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(this, api.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    this@PasswordManagementActivity.bindStatus = data
                    updateLayoutVisibility()
                }
                
                override fun onError(e: ApiException) {
                    // 如果获取失败，默认隐藏这两个布局
                    this@PasswordManagementActivity.bindStatus = null
                    updateLayoutVisibility()
                }
            })
    }
    
    /**
     * 根据绑定状态更新布局显示
     */
    private fun updateLayoutVisibility() {
        // Example: if isPhoneBound is true and isEmailBound is false, the phone row is VISIBLE and
        // the email row is GONE. A failed request leaves both GONE.
        if (bindStatus != null) {
            // 根据手机号绑定状态决定是否显示手机号修改布局
            llChangeByPhone.visibility = if (bindStatus!!.isPhoneBound) View.VISIBLE else View.GONE
            
            // 根据邮箱绑定状态决定是否显示邮箱修改布局
            llChangeByEmail.visibility = if (bindStatus!!.isEmailBound) View.VISIBLE else View.GONE
        } else {
            // 如果 BindStatusBean 为 null，默认隐藏这两个布局
            llChangeByPhone.visibility = View.GONE
            llChangeByEmail.visibility = View.GONE
        }
    }
}
