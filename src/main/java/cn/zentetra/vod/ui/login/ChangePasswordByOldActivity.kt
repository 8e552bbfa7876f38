/*
 * Lets a signed-in user change their password by entering the current one and the new one twice.
 * initView binds the views and stretches a placeholder view to the system status bar height, and
 * initListener wires the back and submit buttons. changePassword validates the inputs locally,
 * then sends a single request. On success logout clears the session and the startup login flag,
 * posts a LogoutBean event and reopens the login screen in a fresh task; on failure only the
 * server message is shown.
 */
package cn.zentetra.vod.ui.login

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import api.VodApi
import app.net.callback.ApiCallback
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LogoutBean
import cn.zentetra.vod.utils.StartupManager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.StringUtils
import exception.ApiException
import app.login.ThemeStyler
import app.net.RequestSubscriber
import org.greenrobot.eventbus.EventBus
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2
import app.session.UserSession

class ChangePasswordByOldActivity : BaseActivity() {
    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnChange: Button

    override fun getLayoutResID() = R.layout.activity_change_password_by_old

    override fun isUseEventBus() = false

    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        // 设置状态栏高度为系统状态栏高度
        val statusBarHeight = BarUtils.getStatusBarHeight()
        // Reading the params, changing the height and assigning them back makes the view lay out
        // again with the new height; editing the height field alone would not request a layout.
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        etOldPassword = findViewById(R.id.et_old_password)
        etNewPassword = findViewById(R.id.et_new_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        btnChange = findViewById(R.id.btn_change)

        ThemeStyler.applyRoundedButtonStyle(btnChange)
    }

    override fun initListener() {
        super.initListener()

        ivBack.setOnClickListener { finish() }
        btnChange.setOnClickListener { changePassword() }
    }

    /**
     * 修改密码
     */
    private fun changePassword() {
        // Each field is trimmed, so surrounding spaces are neither counted nor sent; a new
        // password of "  abc12 " becomes "abc12", which has 5 characters and fails the 6-character
        // rule.
        val oldPwd = etOldPassword.text.trim().toString()
        val newPwd = etNewPassword.text.trim().toString()
        val confirmPwd = etConfirmPassword.text.trim().toString()

        // 校验
        if (StringUtils.isEmpty(oldPwd)) {
            ToastUtils2.showShort(this, "请输入当前密码")
            return
        }
        if (StringUtils.isEmpty(newPwd)) {
            ToastUtils2.showShort(this, "请输入新密码")
            return
        }
        if (newPwd.length < 6) {
            ToastUtils2.showShort(this, "新密码长度不能少于6位")
            return
        }
        if (StringUtils.isEmpty(confirmPwd)) {
            ToastUtils2.showShort(this, "请确认新密码")
            return
        }
        if (newPwd != confirmPwd) {
            ToastUtils2.showShort(this, "两次输入的密码不一致")
            return
        }
        // The comparison uses the trimmed values, so " old1234" and "old1234" count as the same
        // password.
        if (oldPwd == newPwd) {
            ToastUtils2.showShort(this, "新密码不能与原密码相同")
            return
        }

        // 调用修改密码接口
        RequestSubscriber.subscribeForActivity(
            this,
            ServiceLocator.createJsonService(VodApi::class.java).changePassword(
                mapOf(
                    "oldPassword" to oldPwd,
                    "newPassword" to newPwd
                )
            ),
            object : ApiCallback<Any?>() {
                // onNext forwards to onSuccess, so either callback leads to the same toast and
                // logout.
                override fun onNext(data: Any) {
                    onSuccess(data)
                }
                override fun onSuccess(data: Any?) {
                    ToastUtils2.showShort(this@ChangePasswordByOldActivity, "密码修改成功，请重新登录")
                    logout()
                }

                override fun onError(e: ApiException) {
                    // A fixed message is used when the exception carries no text.
                    ToastUtils2.showShort(this@ChangePasswordByOldActivity, e.errorMessage ?: "修改失败")
                }
            }
        )
    }

    /**
     * Once the password changes, the current session is dropped: tokens are cleared, the startup
     * flag for a logged-in user is reset, EventBus listeners are told, and NEW_TASK with
     * CLEAR_TASK removes every activity in the task before LoginActivity opens, so Back cannot
     * return to screens of the old session.
     */
    private fun logout() {
        UserSession.logout()


        StartupManager.getInstance(this).clearUserLoggedIn()

        EventBus.getDefault().post(LogoutBean())

        val intent = Intent(this, LoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * Opens the screen with no extras; all input comes from the user.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ChangePasswordByOldActivity::class.java))
        }
    }
}
