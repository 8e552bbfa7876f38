/*
 * Lets a user with a bound email reset their password. On start it fetches the bind status and
 * closes unless an email is bound, then shows the masked address. The send-code button runs a
 * captcha, sends an email code with the captcha answer and starts a 60-second cooldown. Submitting
 * checks the fields locally, runs a second captcha and posts a reset request, and a
 * captcha-related server error triggers one fresh captcha and a single retry. On success the
 * session is cleared and the app restarts at the login screen; both requests read the address from
 * bindStatus, so they depend on the bind-status response having arrived.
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
import exception.ApiException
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
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ChangePasswordByEmailActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var etEmailCode: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var tvSendCode: TextView
    private lateinit var btnChange: Button
    private lateinit var statusBar: View
    private lateinit var unifiedCaptchaUtils: UnifiedCaptchaUtils
    private lateinit var tvEmailInfo: TextView

    /**
     * Set by loadBindStatus or by the refetch in sendEmailCode; while null, getBoundEmail yields
     * an empty string and no email request is sent.
     */
    private var bindStatus: BindStatusBean? = null
    /**
     * Records the most recent ticket passed to sendEmailCode or to a reset retry.
     */
    private var captchaTicket: String = ""

    override fun getLayoutResID(): Int {
        return R.layout.activity_change_password_by_email
    }

    override fun isUseEventBus(): Boolean {
        return false
    }

    companion object {
        /**
         * Starts the screen with a plain intent and no extras; everything shown comes from the
         * bind-status request.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    ChangePasswordByEmailActivity::class.java
                )
            )
        }
    }

    override fun initListener() {
        super.initListener()

        ivBack.setOnClickListener { finish() }

        tvSendCode.setOnClickListener {
            requestEmailCodeWithCaptcha()
        }

        btnChange.setOnClickListener {
            submitChangePassword()
        }
    }

    override fun initView() {
        super.initView()

        // Sizes the placeholder view to the system status bar height so the content starts below
        // the bar.
        statusBar = findViewById(R.id.status_bar)
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        etEmailCode = findViewById(R.id.et_email_code)
        etNewPassword = findViewById(R.id.et_new_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        tvSendCode = findViewById(R.id.tv_send_code)
        btnChange = findViewById(R.id.btn_change)
        tvEmailInfo = findViewById(R.id.tv_email_info)
        // The captcha helper is tied to this activity: onActivityResult forwards results to it and
        // onDestroy releases it.
        unifiedCaptchaUtils = UnifiedCaptchaUtils(this)

        ThemeStyler.applyRoundedButtonStyle(btnChange)
        ThemeStyler.applyFilledButtonStyle(tvSendCode)

        // If this request fails, or the response shows no bound email, the screen closes itself.
        loadBindStatus()
    }

    /**
     * Checks stop at the first failure with a toast: code present and exactly 6 characters, new
     * password present and at least 6, confirmation present and equal. For example, code "12345"
     * stops at the length check before the passwords are read. Values are trimmed first, so "
     * abc123 " counts as 6 characters.
     */
    private fun submitChangePassword() {
        val code = etEmailCode.text.trim().toString()
        val newPassword = etNewPassword.text.trim().toString()
        val confirmPassword = etConfirmPassword.text.trim().toString()

        if (StringUtils.isEmpty(code)) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (code.length != 6) {
            ToastUtils.showShort("验证码格式不正确")
            return
        }
        if (StringUtils.isEmpty(newPassword)) {
            ToastUtils.showShort("请输入新密码")
            return
        }
        if (newPassword.length < 6) {
            ToastUtils.showShort("新密码长度不能少于6位")
            return
        }
        if (StringUtils.isEmpty(confirmPassword)) {
            ToastUtils.showShort("请确认新密码")
            return
        }
        if (newPassword != confirmPassword) {
            ToastUtils.showShort("两次输入的密码不一致")
            return
        }

        // 先完成人机验证，然后调用修改密码接口
        unifiedCaptchaUtils.verifyCaptcha("change_password", { ticket ->
            runOnUiThread {
                // isRetry is false here, so one captcha-related failure may still lead to a second
                // attempt.
                changePassword(code, newPassword, ticket, false)
            }
        }, {
            ToastUtils.showShort("验证失败，请重试")
        })
    }

    /**
     * 修改密码成功后统一登出并跳转登录
     */
    private fun logoutAndRestart() {
        // Clears the in-memory session and the stored logged-in flag, and posts LogoutBean so
        // other subscribers can react before the task is replaced.
        UserSession.logout()
        StartupManager.getInstance(this).clearUserLoggedIn()
        EventBus.getDefault().post(LogoutBean())
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot return to
        // screens opened while logged in.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun loadBindStatus() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)

        RequestSubscriber.subscribeForActivity(
            this,
            api.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    bindStatus = data
                    showEmailInfo()
                }

                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "获取绑定状态失败")
                    finish()
                }
            }
        )
    }

    /**
     * A ticket beginning with "{" is parsed as JSON. The three challenge fields are copied only
     * when non-empty, a fixed provider label is set and addCaptchaFields adds further fields from
     * the same ticket. If parsing throws, or the ticket is not JSON, the raw string goes under
     * captchaTicket. A blank ticket adds nothing.
     */
    private fun putCaptchaParams(map: MutableMap<String, Any>, ticket: String) {
        if (ticket.isBlank()) return
        // Geetest 3.0 JSON: challenge/validate/seccode; the other captchas' answers via addCaptchaFields
        if (ticket.startsWith("{")) {
            try {
                val json = JSONObject(ticket)
                json.optString("geetestChallenge").takeIf { it.isNotEmpty() }?.let { map["geetestChallenge"] = it }
                json.optString("geetestValidate").takeIf { it.isNotEmpty() }?.let { map["geetestValidate"] = it }
                json.optString("geetestSeccode").takeIf { it.isNotEmpty() }?.let { map["geetestSeccode"] = it }
                map["captchaProvider"] = "geetest3"
                addCaptchaFields(map, ticket)
                return
            } catch (_: Exception) { }
        }
        map["captchaTicket"] = ticket
    }

    private fun changePassword(code: String, newPassword: String, ticket: String, isRetry: Boolean) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)

        // The reset request needs the bound address, so nothing is sent without it.
        val email = getBoundEmail()
        if (email.isEmpty()) {
            ToastUtils.showShort("未获取到绑定邮箱")
            return
        }

        val params: MutableMap<String, Any> = mutableMapOf(
            "accountType" to "email",
            "email" to email,
            "code" to code,
            "newPassword" to newPassword
        )
        putCaptchaParams(params, ticket)

        RequestSubscriber.subscribeForActivity(
            this,
            api.resetPassword(params),
            object : ApiCallback<Any?>() {
                override fun onError(e: ApiException) {
                    val msg = e.errorMessage ?: ""
                    // Retries only once: the nested call passes isRetry true, so a second captcha
                    // error falls through to the toast. The match relies on substrings of the
                    // server's error message.
                    if (!isRetry && (msg.contains("人机验证") || msg.contains("极验"))) {
                        unifiedCaptchaUtils.verifyCaptcha("change_password", { freshTicket ->
                            runOnUiThread {
                                captchaTicket = freshTicket
                                changePassword(code, newPassword, freshTicket, true)
                            }
                        }, {
                            ToastUtils.showShort("验证失败，请重试")
                        })
                        return
                    }
                    ToastUtils.showShort(msg.ifEmpty { "修改失败" })
                }

                override fun onSuccess(data: Any?) {
                    runOnUiThread {
                        ToastUtils.showShort("密码重置成功，请重新登录")
                        // The 400 ms delay gives the toast time to appear before the task is
                        // cleared. The isFinishing check skips the restart if the activity is
                        // already closing.
                        window?.decorView?.postDelayed({
                            if (!isFinishing) logoutAndRestart()
                        }, 400)
                    }
                }
            }
        )
    }

    private fun sendEmailCode(ticket: String) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)

        // If the bind status has not arrived or lacked an email, it is fetched again and this
        // method re-enters with the same ticket. It re-enters only when the fresh status has an
        // email, so it cannot loop.
        val email = getBoundEmail()
        if (email.isEmpty()) {
            RequestSubscriber.subscribeForActivity(
                this,
                api.getBindStatus(),
                object : ApiCallback<BindStatusBean>() {
                    override fun onSuccess(data: BindStatusBean) {
                        bindStatus = data
                        if (getBoundEmail().isEmpty()) {
                            ToastUtils.showShort("未获取到绑定邮箱，请重新登录后重试")
                            return
                        }
                        sendEmailCode(ticket)
                    }

                    override fun onError(e: ApiException) {
                        ToastUtils.showShort(e.errorMessage ?: "未获取到绑定邮箱，请稍后重试")
                    }
                }
            )
            return
        }

        val params: MutableMap<String, Any> = mutableMapOf(
            "email" to email,
            "bizScene" to "reset_password"
        )
        putCaptchaParams(params, ticket)
        // Stored before the request, so it is set even when sending fails.
        captchaTicket = ticket

        RequestSubscriber.subscribeForActivity(
            this,
            api.sendEmailCode(params),
            object : ApiCallback<SendCodeData>() {
                override fun onError(e: ApiException) {
                    ToastUtils.showShort(e.errorMessage ?: "发送失败")
                }

                override fun onSuccess(data: SendCodeData) {
                    ToastUtils.showShort("验证码已发送")
                    startCountdown()
                }
            }
        )
    }

    private fun getBoundEmail(): String {
        // Uses the trimmed legacyEmailValue; a null bean or a null value both give "".
        return bindStatus?.legacyEmailValue?.trim().orEmpty()
    }

    private fun requestEmailCodeWithCaptcha() {
        // The email-code flow uses the captcha scene "sms", while the reset uses
        // "change_password".
        unifiedCaptchaUtils.verifyCaptcha("sms", { ticket ->
            runOnUiThread {
                ToastUtils.showShort("验证通过，正在发送验证码")
                sendEmailCode(ticket)
            }
        }, {
            ToastUtils.showShort("验证失败，请重试")
        })
    }

    private fun startCountdown() {
        tvSendCode.isEnabled = false
        tvSendCode.text = "60s"
        // 60000 ms with 1000 ms ticks; the label shows whole seconds left, so 59999 ms shows
        // "59s". The button stays disabled until onFinish restores it.
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvSendCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                tvSendCode.isEnabled = true
                tvSendCode.text = "获取验证码"
            }
        }.start()
    }

    private fun showEmailInfo() {
        val bean = bindStatus ?: return
        // Needs both the bound flag and a non-empty masked address; otherwise the screen shows a
        // toast and closes.
        if (bean.isEmailBound && bean.maskedEmail.isNotEmpty()) {
            tvEmailInfo.text = getString(R.string.verify_code_sent_to_fmt, bean.maskedEmail)
            tvEmailInfo.visibility = View.VISIBLE
        } else {
            ToastUtils.showShort("您尚未绑定邮箱，无法通过邮箱修改密码")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Captcha flows that open another activity deliver their results back through here.
        unifiedCaptchaUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released after super.onDestroy so the helper frees its resources when the screen goes
        // away.
        unifiedCaptchaUtils.release()
    }
}
