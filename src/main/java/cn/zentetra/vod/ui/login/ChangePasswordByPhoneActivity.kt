/*
 * Lets a signed-in user reset their password using the phone number bound to the account. On start
 * it fetches the bind status, and the screen closes if that fetch fails or no phone is bound.
 * Sending a code and submitting the reset each pass a captcha check through captchaUtils first,
 * and the resulting ticket is added to the request by putCaptchaParams. A successful reset clears
 * the session and restarts the app at the login screen. The shared bindStatus field must be loaded
 * before either request can use the phone number, so sendSmsCode fetches it itself when it is
 * still missing.
 */
package cn.zentetra.vod.ui.login

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.login.ThemeStyler
import app.login.addCaptchaFields
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.RetrofitManager
import app.session.UserSession
import api.VodApi
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BindStatusBean
import cn.zentetra.vod.bean.LogoutBean
import cn.zentetra.vod.bean.SendCodeData
import cn.zentetra.vod.utils.StartupManager
import cn.zentetra.vod.utils.UnifiedCaptchaUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import exception.ApiException

class ChangePasswordByPhoneActivity : BaseActivity() {
    
    private lateinit var statusBarView: View
    private lateinit var backButton: ImageView
    private lateinit var smsCodeInput: EditText
    private lateinit var newPasswordInput: EditText
    private lateinit var confirmPasswordInput: EditText
    private lateinit var sendCodeView: TextView
    private lateinit var changeButton: Button
    private lateinit var phoneInfoView: TextView

    private var ticket: String = ""

    /**
     * Created in initView and released in onDestroy; it also receives every activity result
     * forwarded from onActivityResult.
     */
    private lateinit var captchaUtils: UnifiedCaptchaUtils

    /**
     * Null until getBindStatus answers; getPhone and showPhoneInfo read the phone numbers from it.
     */
    private var bindStatus: BindStatusBean? = null
    
    companion object {
        fun start(context: Context) {
            context.startActivity(
                Intent(context, ChangePasswordByPhoneActivity::class.java)
            )
        }
    }
    
    override fun getLayoutResID(): Int = R.layout.activity_change_password_by_phone

    override fun initView() {
        super.initView()
        statusBarView = this.findViewById(R.id.status_bar)
        // Sizes the placeholder view to the real status bar height, so the content below starts
        // under the bar.
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBarView.layoutParams
        layoutParams.height = statusBarHeight
        statusBarView.layoutParams = layoutParams
        backButton = this.findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        smsCodeInput = this.findViewById(R.id.et_sms_code)
        newPasswordInput = this.findViewById(R.id.et_new_password)
        confirmPasswordInput = this.findViewById(R.id.et_confirm_password)
        sendCodeView = this.findViewById(R.id.tv_send_code)
        changeButton = this.findViewById(R.id.btn_change)
        phoneInfoView = this.findViewById(R.id.tv_phone_info)
        captchaUtils = UnifiedCaptchaUtils(this)
        ThemeStyler.applyRoundedButtonStyle(changeButton)
        ThemeStyler.applyFilledButtonStyle(sendCodeView)
        // Started during setup, so the phone number can be known before the user taps send or
        // submit.
        loadBindStatus()
    }
    
    override fun initListener() {
        super.initListener()
        backButton.setOnClickListener { handleBackClick(it) }
        sendCodeView.setOnClickListener { handleSendCodeClick(it) }
        changeButton.setOnClickListener { handleChangeClick(it) }
    }

    override fun isUseEventBus(): Boolean {
        return false
    }

    private fun handleBackClick(view: View) {
        finish()
    }

    private fun handleSendCodeClick(view: View) {
        requestSmsCaptcha()
    }
    private fun handleChangeClick(view: View) {
        submitPasswordChange()
    }

    /** 提交修改：校验输入 -> 人机验证 -> resetPassword */
    private fun submitPasswordChange() {
        // All three inputs are trimmed, so surrounding spaces never count toward the length checks
        // or the equality check.
        val smsCode = smsCodeInput.text.toString().trim()
        val newPassword = newPasswordInput.text.toString().trim()
        val confirmPassword = confirmPasswordInput.text.toString().trim()

        // Checks run top to bottom and the first failure shows its message and returns. For
        // example, code "12345" stops at the format check even when both passwords are empty. The
        // code must be exactly 6 characters and the new password at least 6.
        when {
            smsCode.isEmpty() -> { ToastUtils.showShort("请输入验证码"); return }
            smsCode.length != 6 -> { ToastUtils.showShort("验证码格式不正确"); return }
            newPassword.isEmpty() -> { ToastUtils.showShort("请输入新密码"); return }
            newPassword.length < 6 -> { ToastUtils.showShort("新密码长度不能少于6位"); return }
            confirmPassword.isEmpty() -> { ToastUtils.showShort("请确认新密码"); return }
            newPassword != confirmPassword -> { ToastUtils.showShort("两次输入的密码不一致"); return }
        }

        // The captcha callback may arrive off the main thread, so the request is started via
        // runOnUiThread, with retried false so one retry stays available.
        captchaUtils.verifyCaptcha(
            scene = "change_password",
            onSuccess = { captchaTicket ->
                runOnUiThread { changePassword(smsCode, newPassword, captchaTicket, false) }
            },
            onFailed = { ToastUtils.showShort("验证失败，请重试") }
        )
    }

    private fun logout() {
        // 清除用户会话
        UserSession.logout()
        // Clears both the session and the stored logged-in flag before the logout event is posted,
        // so subscribers see the user as logged out.
        StartupManager.getInstance(this).clearUserLoggedIn()

        // 发送登出事件
        EventBus.getDefault().post(LogoutBean())

        // 跳转到登录页
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the task, leaving the login screen as
        // the only one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /** 加载绑定状态 */
    private fun loadBindStatus() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // subscribeForActivity ties the call to this activity. On error the screen closes, because
        // neither request can be built without the bound phone.
        RequestSubscriber.subscribeForActivity(this, api.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    bindStatus = data
                    showPhoneInfo()
                }
                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.message ?: "获取绑定状态失败")
                    finish()
                }
            })
    }

    /** 提交修改：resetPassword */
    private fun changePassword(smsCode: String, newPassword: String,
                       captcha: String, retried: Boolean) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        val phone = getPhone()
        // The phone is empty when bindStatus has not loaded or holds no phone; nothing is sent
        // then.
        if (phone.isEmpty()) { ToastUtils.showShort("未获取到绑定手机号"); return }

        // The country code is fixed to +86 and the account type to mobile; the captcha fields are
        // appended to this same map.
        val params = mutableMapOf<String, Any>(
            "accountType" to "mobile",
            "mobile" to phone,
            "countryCode" to "+86",
            "code" to smsCode,
            "newPassword" to newPassword)
        putCaptchaParams(params, captcha)

        RequestSubscriber.subscribeForActivity(this, api.resetPassword(params),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    runOnUiThread {
                        ToastUtils.showShort("密码重置成功，请重新登录")
                        // Logout runs 400 ms after the toast, and is skipped if the activity is
                        // already finishing by then.
                        window?.decorView?.postDelayed({ if (!isFinishing) logout() }, 400)
                    }
                }
                override fun onError(e: ApiException) {
                    val msg = e.message.orEmpty()
                    // 提示需要人机验证时：重新验证并重试一次
                    if (!retried && (msg.contains("人机验证") || msg.contains("极验"))) {
                        captchaUtils.verifyCaptcha(
                            scene = "change_password",
                            onSuccess = { fresh ->
                                runOnUiThread {
                                    ticket = fresh
                                    // Passing true sends a second captcha-type error to the plain
                                    // error toast, so each submit retries at most once.
                                    changePassword(smsCode, newPassword, fresh, true)
                                }
                            },
                            onFailed = { ToastUtils.showShort("验证失败，请重试") })
                    } else {
                        // An empty server message falls back to the generic failure text.
                        ToastUtils.showShort(msg.ifEmpty { "修改失败" })
                    }
                }
            })
    }

    /** 发送短信验证码 */
    private fun sendSmsCode(captcha: String) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        val phone = getPhone()
        if (phone.isEmpty()) {
            // 状态未到先拉一次再发
            RequestSubscriber.subscribeForActivity(this, api.getBindStatus(),
                object : ApiCallback<BindStatusBean>() {
                    override fun onSuccess(data: BindStatusBean) {
                        bindStatus = data
                        // sendSmsCode is called again only when a phone is now present, which
                        // bounds this to one extra status fetch per tap.
                        if (getPhone().isEmpty()) {
                            ToastUtils.showShort("未获取到绑定手机号，请重新登录后重试")
                        } else sendSmsCode(captcha)
                    }
                    override fun onError(e: ApiException) { ToastUtils.showShort(e.message ?: "未获取到绑定手机号，请稍后重试") }
                })
            return
        }

        // The code is requested for the reset_password scene, using the same fixed +86 country
        // code that changePassword sends.
        val params = mutableMapOf<String, Any>(
            "mobile" to phone,
            "countryCode" to "+86",
            "bizScene" to "reset_password")
        putCaptchaParams(params, captcha)

        ticket = captcha  // 记下本次 captcha
        RequestSubscriber.subscribeForActivity(this, api.sendMobileCode(params),
            object : ApiCallback<SendCodeData>() {
                override fun onSuccess(data: SendCodeData) {
                    ToastUtils.showShort("验证码已发送")
                    // The countdown starts only after the server accepts the request, so a failed
                    // send leaves the button usable.
                    startCountdown()
                }
                override fun onError(e: ApiException) { ToastUtils.showShort(e.message ?: "发送失败") }
            })
    }

    /** 绑定手机号（去首尾空格），未加载时为空串 */
    private fun getPhone(): String = bindStatus?.phone?.trim().orEmpty()

    /** 获取验证码：先人机验证，再发送短信 */
    private fun requestSmsCaptcha() {
        // Uses the sms scene, while submitting uses the change_password scene.
        captchaUtils.verifyCaptcha(
            scene = "sms",
            onSuccess = { captchaTicket ->
                runOnUiThread {
                    ToastUtils.showShort("验证通过，正在发送验证码")
                    sendSmsCode(captchaTicket)
                }
            },
            onFailed = { ToastUtils.showShort("验证失败，请重试") })
    }

    /** 根据 ticket 内容决定参数格式：JSON 走 geetest，普通 ticket 走 captchaTicket；空白 ticket 不加参数 */
    private fun putCaptchaParams(params: MutableMap<String, Any>, captcha: String) {
        // A blank ticket adds no captcha fields. A ticket starting with "{" is read as JSON: each
        // non-empty geetest field is copied, and captchaProvider is set to "geetest3" (a built-in,
        // Tencent, Geetest 4 or Aliyun answer is then written by addCaptchaFields). If the JSON
        // does not parse, or the ticket has no "{" prefix, the whole string is sent as
        // captchaTicket.
        if (captcha.isBlank()) return
        if (captcha.startsWith("{")) {
            try {
                val json = org.json.JSONObject(captcha)
                json.optString("geetestChallenge").let { if (it.isNotEmpty()) params["geetestChallenge"] = it }
                json.optString("geetestValidate").let { if (it.isNotEmpty()) params["geetestValidate"] = it }
                json.optString("geetestSeccode").let { if (it.isNotEmpty()) params["geetestSeccode"] = it }
                params["captchaProvider"] = "geetest3"
                addCaptchaFields(params, captcha)
            } catch (e: Exception) {
                params["captchaTicket"] = captcha
            }
        } else {
            params["captchaTicket"] = captcha
        }
    }

    private fun startCountdown() {
        // Integer division truncates the time left. For example, 59990 ms left shows "59s". The
        // label shows "60s" at once, before the first tick.
        var countdown = 60
        // Disabling the view blocks further send requests until onFinish re-enables it after 60
        // seconds.
        sendCodeView.isEnabled = false
        sendCodeView.text = "${countdown}s"

        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdown = (millisUntilFinished / 1000).toInt()
                sendCodeView.text = "${countdown}s"
            }

            override fun onFinish() {
                sendCodeView.isEnabled = true
                sendCodeView.text = "获取验证码"
            }
        }.start()
    }
    
    private fun showPhoneInfo() {
        val status = bindStatus ?: return
        // The screen closes when the account has no bound phone or no masked number to show, since
        // every request here needs that phone.
        if (!status.isPhoneBound || status.maskedPhone.isEmpty()) {
            ToastUtils.showShort("您尚未绑定手机号，无法通过手机号修改密码")
            finish()
            return
        }
        // Only the masked number is displayed; the full number from getPhone is used only in
        // request parameters.
        phoneInfoView.text = getString(R.string.verify_code_sent_to_fmt, status.maskedPhone)
        phoneInfoView.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded after the base handling, so a captcha flow that returns through
        // an activity result can finish.
        captchaUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the captcha helper after the base teardown.
        captchaUtils.release()
    }
}
